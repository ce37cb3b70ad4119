/*
 * Keeps the gifts a user owns in the local database. Reads are limited to the logged-in user
 * through the user_id column, while the batch save replaces the whole table.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;

import java.util.List;

/** 
 * 我拥有的礼物
 */
public class MyGiftDao extends BaseDao<MyGiftEntity> {
    private static MyGiftDao instance;

    private MyGiftDao() {
        super(MyGiftEntity.class);
    }

    public static MyGiftDao getInstance() {
        if (instance == null) {
            instance = new MyGiftDao();
        }

        return instance;
    }

    /**
     * Returns only the current user's gifts, or null when the query throws.
     */
    public List<MyGiftEntity> findAllGifts() {
        List<MyGiftEntity> list = null;
        try {
            list = findAll(Selector.from(classT).where("user_id", "=", OwnApplicationLike.getUserId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * deleteAll clears every row, not only the current user's, before the new list is saved; if
     * the delete throws, the save is skipped.
     */
    @Override
    public void saveOrUpdateAll(List<MyGiftEntity> list) {
        try {
            deleteAll();
            saveAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches both id and user_id, so a gift stored for another user is not returned; gives null
     * when none is found or on error.
     */
    public MyGiftEntity findGiftById(int id) {
        MyGiftEntity ge = null;
        WhereBuilder wb = WhereBuilder.b("id", "=", id);
        wb.and("user_id", "=", OwnApplicationLike.getUserId());

        try {
            ge = findFirst(Selector.from(classT).where(wb));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return ge;
    }
}
