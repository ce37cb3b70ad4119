/*
 * Reads and bulk-writes book units for one grade, volume and business id, printing database errors
 * instead of throwing them.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookUnitEntity;

import java.util.ArrayList;
import java.util.List;

public class BookUnitDao extends BaseDao<BookUnitEntity> {


    private static BookUnitDao instance;

    private BookUnitDao() {
        super(BookUnitEntity.class);
    }

    public static BookUnitDao getInstance() {
        if (instance == null) instance = new BookUnitDao();
        return instance;
    }

    public ArrayList<BookUnitEntity> findUnits(int book_grade, int volume, int business_id) {
        ArrayList<BookUnitEntity> units = null;
        try {
            // Filters on book_grade rather than the grade_id the other book DAOs use. The cast
            // needs findAll to return an ArrayList or null; null also comes back on a DbException.
            units = (ArrayList<BookUnitEntity>) findAll(Selector.from(classT).where(WhereBuilder.b("book_grade", "=", book_grade).and("volume", "=", volume).and("business_id", "=", business_id)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return units;
    }

    @Override
    public void saveOrUpdateAll(List<BookUnitEntity> entities) {
        // No transaction flag is set here, unlike in the page DAOs.
        try {
            super.saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
