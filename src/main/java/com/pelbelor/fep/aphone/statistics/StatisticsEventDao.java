/*
 * Singleton DAO for click events that wraps the inherited save and query calls and prints
 * DbExceptions instead of throwing them, so StatisticsCollector needs no try blocks around them.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 学习数据事件存储的Dao类
 */

public class StatisticsEventDao extends StatisticsDao<StatisticsEventEn> {
    private static StatisticsEventDao instance;

    private StatisticsEventDao() {
        super(StatisticsEventEn.class);
    }

    public static StatisticsEventDao getInstance() {
        if (instance == null)
            instance = new StatisticsEventDao();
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
    public void saveOrUpdateAll(List<StatisticsEventEn> entities) {
        // Turns on transactions before a batch save, so the events buffered by flushEvents are
        // written together.
        setConfigAllowTransaction(true);
        try {
            super.saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<StatisticsEventEn> findAll(Selector selector) {
        // Returns null rather than an empty list when the query fails, so callers must check for
        // null.
        List<StatisticsEventEn> list = null;
        try {
            list = super.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }
}
