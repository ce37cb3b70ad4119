/*
 * Caches content rows identified by the combination of grade, volume, book_type, exercise_type and
 * business_id, through one shared instance created on first use. findByKeys and deleteByKeys build
 * the same five-way equality filter, so rows stored under one combination can be fetched or
 * removed together. Database errors are printed and swallowed; reads then return null and writes
 * do nothing.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.ContentEntity;

import java.util.List;

public class ContentDao extends BaseDao<ContentEntity> {

    private static ContentDao instance = null;

    private ContentDao() {
        super(ContentEntity.class);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ContentDao getInstance() {
        if (instance == null) {
            instance = new ContentDao();
        }
        return instance;
    }

    @Override
    public void saveOrUpdateAll(List<ContentEntity> list) {
        // Turns on the BaseDao transaction option before the batch save. The option stays on for
        // this shared instance after the call returns.
        setConfigAllowTransaction(true);
        try {
            super.saveOrUpdateAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        try {
            super.deleteAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * All five conditions are combined with AND, so a row must match every key. Returns null if
     * the query throws.
     */
    public List<ContentEntity> findByKeys(int grade, int volume, int book_type, int exercise_type, int business_id) {
        List<ContentEntity> contentEntities = null;
        try {
            contentEntities = super.findAll(Selector.from(ContentEntity.class).where(
                    WhereBuilder.b("grade", "=", grade)
                            .and("volume", "=", volume)
                            .and("book_type", "=", book_type)
                            .and("exercise_type", "=", exercise_type)
                            .and("business_id", "=", business_id)
            ));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return contentEntities;
    }

    /**
     * Removes every row matching the same five-key filter that findByKeys uses; errors are printed
     * and ignored.
     */
    public void deleteByKeys(int grade, int volume, int book_type, int exercise_type, int business_id) {
        try {
            delete(
                    WhereBuilder.b("grade", "=", grade)
                            .and("volume", "=", volume)
                            .and("book_type", "=", book_type)
                            .and("exercise_type", "=", exercise_type)
                            .and("business_id", "=", business_id)
            );
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
