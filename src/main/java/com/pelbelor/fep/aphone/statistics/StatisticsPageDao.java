/*
 * Singleton DAO for pages that prints DbExceptions from save, delete and query instead of throwing
 * them. Overriding delete(Object) lets closePage remove short pages without a try block.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 学习数据存储的Dao类
 */
public class StatisticsPageDao extends StatisticsDao<StatisticsPageEn> {
    private static StatisticsPageDao instance;

    private StatisticsPageDao() {
        super(StatisticsPageEn.class);
    }

    public static StatisticsPageDao getInstance() {
        if (instance == null)
            instance = new StatisticsPageDao();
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
    public void delete(Object entity) {
        try {
            super.delete(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<StatisticsPageEn> findAll(Selector selector) {
        // null on failure; uploadSession turns it into an empty list.
        List<StatisticsPageEn> list = null;
        try {
            list = super.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }
}
