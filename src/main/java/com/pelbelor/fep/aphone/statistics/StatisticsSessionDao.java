/*
 * Singleton DAO for sessions that prints DbExceptions from saveOrUpdate and findAll instead of
 * throwing them. delete is not overridden, so rotateSession wraps its session delete in a try
 * block.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 学习数据session存储的Dao类
 *
 */
public class StatisticsSessionDao extends StatisticsDao<StatisticsSessionEn> {
    private static StatisticsSessionDao instance;

    private StatisticsSessionDao() {
        super(StatisticsSessionEn.class);
    }

    public static StatisticsSessionDao getInstance() {
        if (instance == null)
            instance = new StatisticsSessionDao();
        return instance;
    }

    @Override
    public void saveOrUpdate(Object entity) {
        try {
            super.saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<StatisticsSessionEn> findAll(Selector selector) {
        // null on failure; uploadStoredData treats it like an empty result and clears old rows.
        List<StatisticsSessionEn> list = null;
        try {
            list = super.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

}
