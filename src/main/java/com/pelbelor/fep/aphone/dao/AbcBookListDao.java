/*
 * Persists book-list entities through the BaseDao database layer and keeps their nested page list
 * in a JSON text column. On save, the `book` list is serialized with Gson into `book_json_string`
 * before the row is written. Every read path parses that string back into `book`, so callers only
 * work with the list field. Database errors are caught and printed instead of thrown, so a failure
 * shows up as a false result or a null return.
 */
package com.pelbelor.fep.aphone.dao;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookPageEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcBookListEntity;

import java.util.List;

import zhl.common.utils.JsonHp;

public class AbcBookListDao extends BaseDao<AbcBookListEntity> {

    private static final String TAG = "ABCTimeBookListDao";

    private AbcBookListDao() {
        super(AbcBookListEntity.class);
    }

    /**
     * Builds a new instance on every call instead of caching one; the private constructor leaves
     * this as the only way to get one.
     */
    public static AbcBookListDao getInstance() {
        return new AbcBookListDao();
    }

    /**
     * Returns true only when saveOrUpdate completes. A null argument is logged and gives false,
     * and a DbException is printed and also gives false.
     */
    public boolean saveEntity(AbcBookListEntity bookListEntity) {
        boolean result = false;
        if (bookListEntity == null) {
            Log.e(TAG, "saveOrUpdate: the object should not be null!");
        } else {
            // When `book` is null the existing `book_json_string` is left as it is, so an entity
            // saved again without its list keeps the JSON it already carried.
            if (bookListEntity.book != null) {
                // The anonymous TypeToken subclass captures the full generic List type, so Gson
                // knows the element class.
                TypeToken<List<ABCTimeBookPageEntity>> token = new TypeToken<List<ABCTimeBookPageEntity>>() {
                };
                bookListEntity.book_json_string = JsonHp.getGson().toJson(bookListEntity.book, token.getType());
            }
            try {
                super.saveOrUpdate(bookListEntity);
                result = true;
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void saveOrUpdateAll(List<AbcBookListEntity> list) {
        if (list != null) {
            for (AbcBookListEntity entity : list) {
                saveEntity(entity);
            }
        }
    }

    /**
     * 还原JsonString 成 Bean
     */
    private void restoreBookJson(AbcBookListEntity entity) {
        // A null or empty string leaves `book` untouched instead of replacing it.
        if (!TextUtils.isEmpty(entity.book_json_string)) {
            TypeToken<List<ABCTimeBookPageEntity>> token = new TypeToken<List<ABCTimeBookPageEntity>>() {
            };
            entity.book = JsonHp.getGson().fromJson(entity.book_json_string, token.getType());
        }
    }

    /**
     * Returns null when no row has this key or the lookup throws; otherwise the page list is
     * rebuilt before the entity is returned.
     */
    public AbcBookListEntity findBookListById(int book_id) {
        AbcBookListEntity book = null;
        try {
            book = super.findById(book_id);
            if (book != null) {
                restoreBookJson(book);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return book;
    }

    @Override
    public List<AbcBookListEntity> findAll() {
        List<AbcBookListEntity> books = null;
        try {
            books = super.findAll();
            if (books != null) {
                // Null rows are skipped; every other row has its pages parsed back before the list
                // is returned.
                for (AbcBookListEntity book : books) {
                    if (book != null) {
                        restoreBookJson(book);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return books;
    }

    @Override
    public List<AbcBookListEntity> findAll(Selector selector) {
        List<AbcBookListEntity> abcBookListEntities = null;
        try {
            // On a DbException the result stays null rather than becoming an empty list.
            abcBookListEntities = super.findAll(selector);
            if (abcBookListEntities != null) {
                for (AbcBookListEntity entity : abcBookListEntities) {
                    restoreBookJson(entity);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return abcBookListEntities;
    }
}
