/*
 * Stores arbitrary objects as JSON in the CacheEn table under a string key built from a CacheKey,
 * splitting long JSON into rows of 100,000 characters that share the key. saveCache deletes the
 * old rows for the key and then writes the chunks. loadCache reads all rows for the key, joins
 * their values and parses the result with the type held by key.typeToken. It returns null when
 * nothing is stored or the query fails.
 */
package com.pelbelor.fep.aphone.dao;

import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.config.CacheKey;
import com.pelbelor.fep.aphone.entity.CacheEn;
import zhl.common.request.Response;

import java.util.List;

public class CacheDao extends BaseDao<CacheEn> {

    private static CacheDao instance;

    public CacheDao() {
        super(CacheEn.class);
    }

    /**
     * Synchronized lazy creation of the shared instance; the constructor is also public, so other
     * instances can exist.
     */
    public static synchronized CacheDao getInstance() {
        if(instance == null) instance = new CacheDao();
        return instance;
    }

    public Object loadCache(CacheKey key) {
        CacheEn cacheEn;
        try {
            // All rows for the key are read, and their values are appended in the order findAll
            // returns them to rebuild the JSON.
            List<CacheEn> list = findAll(Selector.from(classT).where("cacheKey", "=", buildCacheKey(key)));
            if (list != null && list.size() != 0) {
                StringBuffer buffer = new StringBuffer("");
                for (int i = 0; i < list.size(); i++) {
                    cacheEn = list.get(i);
                    buffer.append(cacheEn.cacheValue);
                }
                return Response.getGson().fromJson(buffer.toString(), key.typeToken.getType());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveCache(CacheKey key, Object object) {
        // Old rows are deleted first; otherwise loading would join the old chunks with the new
        // ones, and the combined text would not parse as one JSON value.
        deleteCache(key);
        String cache = new Gson().toJson(object);
        if (cache == null) cache = "";
        if (cache.length() > 100 * 1000) {
            // 内容过长,分割
            String tempCache;
            // count is the number of full 100,000-character chunks. For 250,000 characters, count
            // is 2: the loop saves two full chunks and the remaining 50,000 are saved below. At
            // exactly 200,000, the loop saves both chunks and the final save writes an empty
            // string.
            int count = cache.length() / (100 * 1000);
            for (int i = 0; i < count; i++) {
                tempCache = cache.substring(0, 100 * 1000);
                cache = cache.substring(100 * 1000);
                saveChunk(key, tempCache);
            }
        }
        saveChunk(key, cache);
    }

    private String buildCacheKey(CacheKey key) {
        // The category name and id are joined by a fixed separator. Loading, saving and deleting
        // all build the key here, so they match the same rows.
        return key.category.name() + ";;;_;;;" + key.id;
    }

    private void saveChunk(CacheKey key, String cache) {
        CacheEn cacheEn = new CacheEn(buildCacheKey(key), cache);
        try {
            save(cacheEn);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteCache( CacheKey key) {
        try {
            delete(WhereBuilder.b("cacheKey", "=", buildCacheKey(key)));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
