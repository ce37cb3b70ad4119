/*
 * Gives one lazily created data access object for read-text entities; all of its behaviour comes
 * from the base class.
 */
package com.pelbelor.fep.aphone.dao;

import com.pelbelor.fep.aphone.entity.ReadTextEntity;

public class ReadTextDao extends BaseDao<ReadTextEntity> {
    private static ReadTextDao instance;

    private ReadTextDao() {
        super(ReadTextEntity.class);
    }

    public static ReadTextDao getInstance() {
        if (instance == null) {
            instance = new ReadTextDao();
        }

        return instance;
    }
}
