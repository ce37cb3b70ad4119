// Small replacement of xUtils 2 (not served by any registry here): the CRUD base of the app's DAOs, one entity table each.
package com.lidroid.xutils.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DAOImpl<T> implements DbUtils.DbUpgradeListener {
    protected Class<T> classT;
    private final DbUtils db;
    private boolean allowTransaction;

    /** dbName: a file name under the app's database folder, or an absolute path */
    public DAOImpl(Context context, Class<T> classT, String dbName) {
        this.classT = classT;
        this.db = DbUtils.getInstance(context, dbName);
        db.checkVersion(getVersion(), this);
    }

    /** the schema version; a database of another version goes through onUpdate first */
    public int getVersion() {
        return 1;
    }

    @Override
    public void onUpdate(DbUtils dbUtils, int oldVersion, int newVersion) {
    }

    /** whether the list operations run in one transaction */
    public void setConfigAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public void save(Object entity) throws DbException {
        db.save(entity);
    }

    public void saveAll(final List<T> entities) throws DbException {
        db.runInTransaction(allowTransaction, () -> {
            for (T entity : entities) {
                db.save(entity);
            }
        });
    }

    public void saveOrUpdate(Object entity) throws DbException {
        db.saveOrUpdate(entity);
    }

    public void saveOrUpdateAll(final List<T> entities) throws DbException {
        db.runInTransaction(allowTransaction, () -> {
            for (T entity : entities) {
                db.saveOrUpdate(entity);
            }
        });
    }

    public void update(Object entity) throws DbException {
        db.update(entity);
    }

    public void delete(Object entity) throws DbException {
        db.delete(entity);
    }

    public void delete(WhereBuilder whereBuilder) throws DbException {
        db.delete(classT, whereBuilder);
    }

    public void deleteAll() throws DbException {
        db.delete(classT, null);
    }

    public void deleteAll(final List<T> entities) throws DbException {
        db.runInTransaction(allowTransaction, () -> {
            for (T entity : entities) {
                db.delete(entity);
            }
        });
    }

    public List<T> findAll() throws DbException {
        return findAll(Selector.from(classT));
    }

    public List<T> findAll(Selector selector) throws DbException {
        return db.findAll(selector, false);
    }

    public T findFirst(Selector selector) throws DbException {
        List<T> rows = db.findAll(selector, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public T findById(Object id) throws DbException {
        return db.findById(classT, id);
    }

    public long count(Selector selector) throws DbException {
        return db.count(selector);
    }
}
