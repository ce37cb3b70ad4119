/*
 * Base DAO that binds each statistics entity class to one shared SQLite file opened through
 * DAOImpl with the application context. The schema is at version 1, and the upgrade hook changes
 * nothing.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.DAOImpl;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;

import zhl.common.utils.DisplayUtils;

/**
 * 统计数据存储的Dao基类
 *
 */
public class StatisticsDao<T> extends DAOImpl<T> {
    private static final String DB_NAME = "statistics.db";

    public StatisticsDao(Class<T> clazz){
        // The path is fixed at construction: under the storage directory once AppConfig is
        // initialized, otherwise the bare file name.
        super(OwnApplicationLike.getOauthApplicationContext(),clazz,  AppConfig.initialized ?
                DisplayUtils.getStoragePath() + "/zhlgjyy/db/" + DB_NAME : DB_NAME);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void onUpdate(DbUtils db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            switch (oldVersion) {
                default:
                    break;
            }
        }
    }

    private void execSql(DbUtils db,String sql){
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
