/*
 * Finds and deletes book version records using the five-key match shared with the other book DAOs:
 * grade, volume, book type, exercise type and business id. Errors are printed and show up as null
 * or no change.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;

public class BookVersionDao extends BaseDao<BookVersionEntity> {

    private static BookVersionDao instance;

    private BookVersionDao() {
        super(BookVersionEntity.class);
    }

    public static BookVersionDao getInstance() {
        if (instance == null) instance = new BookVersionDao();
        return instance;
    }

    public BookVersionEntity findVersion(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        BookVersionEntity versionEn = null;
        try {
            // Returns the first record matching all five keys, or null when none matches or the
            // query fails.
            versionEn = findFirst(Selector.from(classT).where("grade_id", "=", grade_id).and("volume", "=", volume).and("book_type", "=", book_type).and("exercise_type", "=", exercise_type).and("business_id", "=", business_id));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return versionEn;
    }

    public void deleteVersion(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        try {
            // Deletes every record matching the same five keys findVersion uses, so once this
            // succeeds, findVersion with these keys returns null.
            super.delete(WhereBuilder.b("grade_id", "=", grade_id).and("volume", "=", volume).and("book_type", "=", book_type).and("exercise_type", "=", exercise_type).and("business_id","=",business_id));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        // Clears the whole table; a DbException is printed, not thrown.
        try {
            super.deleteAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
