/*
 * Reads, writes and deletes dubbing entries grouped by material_id. Every method prints a
 * DbException instead of throwing it, so failures show up as a null result or no change.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;

import java.util.ArrayList;
import java.util.List;

public class DubDao extends BaseDao<DubEntity> {

    private static DubDao instance;

    /**
     * Public, so instances other than the one from getInstance can be created.
     */
    public DubDao() {
        super(DubEntity.class);
    }

    public static DubDao getInstance() {
        if (instance == null)
            instance = new DubDao();
        return instance;
    }

    public ArrayList<DubEntity> findDubs(int material_id) {
        ArrayList<DubEntity> dubs = null;
        try {
            // The cast needs findAll to return an ArrayList or null; null is also returned on a
            // DbException.
            dubs = (ArrayList<DubEntity>) findAll(Selector.from(classT).where(
                    WhereBuilder.b("material_id", "=", material_id)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return dubs;
    }

    @Override
    public void saveOrUpdateAll(List<DubEntity> entities) {
        try {
            super.saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteDubsByMaterial(int material_id) {
        try {
            // Removes every entry of one material and leaves other materials untouched.
            delete(WhereBuilder.b("material_id", "=", material_id));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        // Clears the dub entries of all materials.
        try {
            super.deleteAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
