/*
 * Keeps the gift list. findAll returns every gift sorted by gold ascending, and saveOrUpdateAll
 * replaces the stored list as a whole instead of merging into it.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.mclass.GiftEntity;

import java.util.List;

public class GiftDao extends BaseDao<GiftEntity> {
    private static GiftDao instance;

    private GiftDao() {
        super(GiftEntity.class);
    }

    public static GiftDao getInstance() {
        if (instance == null) instance = new GiftDao();
        return instance;
    }

    @Override
    public List<GiftEntity> findAll() {
        List<GiftEntity> list = null;
        try {
            // Sorted ascending by gold because the second orderBy argument is false; returns null
            // on a DbException.
            list = findAll(Selector.from(GiftEntity.class).orderBy("gold", false));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** 覆盖 */
    @Override
    public void saveOrUpdateAll(List<GiftEntity> giftEntities) {
        try {
            // All rows are cleared before saving, so gifts missing from giftEntities are removed.
            // A DbException from either step is only printed.
            super.deleteAll();
            super.saveAll(giftEntities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
