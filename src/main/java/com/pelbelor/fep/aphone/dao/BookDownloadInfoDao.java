/*
 * Looks up and writes book download records keyed by five values: grade, volume, book type,
 * exercise type and business id. markDownloadFlags combines that lookup with an insert-or-update.
 * The overrides of saveOrUpdate and deleteAll print database errors instead of throwing them.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;

public class BookDownloadInfoDao extends BaseDao<BookDownloadInfoEntity> {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static BookDownloadInfoDao instance;

    private BookDownloadInfoDao() {
        super(BookDownloadInfoEntity.class);
    }

    public static BookDownloadInfoDao getInstance() {
        if (instance == null) instance = new BookDownloadInfoDao();
        return instance;
    }

    public BookDownloadInfoEntity findDownloadInfo(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        BookDownloadInfoEntity info = null;
        try {
            // All five keys must match; with no match, or on a DbException, null is returned.
            info = findFirst(Selector.from(classT).where("grade_id", "=", grade_id).and("volume", "=", volume).and("book_type", "=", book_type).and("exercise_type", "=", exercise_type).and("business_id", "=", business_id));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    public void saveOrUpdate(Object id) {
        try {
            super.saveOrUpdate(id);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        try {
            super.deleteAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 标记更新状态和下载状态
     *
     * @param grade_id
     * @param volume
     * @param book_type
     * @param exercise_type
     * @param business_id
     */
    public void markDownloadFlags(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        // When no record exists yet, a new one is built with the five keys so that the save below
        // inserts it; otherwise the found record is updated.
        BookDownloadInfoEntity info = BookDownloadInfoDao.getInstance().findDownloadInfo(grade_id, volume, book_type, exercise_type, business_id);
        if (info == null) {
            info = new BookDownloadInfoEntity();
            info.grade_id = grade_id;
            info.volume = volume;
            info.book_type = book_type;
            info.exercise_type = exercise_type;
            info.business_id = business_id;
        }
        // Both flags are set to 1 whether the record is new or already existed.
        info.if_update = 1;
        info.if_download = 1;

        BookDownloadInfoDao.getInstance().saveOrUpdate(info);
    }
}
