/*
 * Singleton DAO for LessonEntity rows. The bulk queries are scoped by the current user id plus
 * grade, volume, book type and business; getLesson is scoped by lesson id and user. Saving
 * replaces the scoped rows and stamps these key fields onto each lesson, so getLessons and
 * countLessons find exactly the lessons saved last. Database errors are printed and turned into
 * empty, zero or null results.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 口语关卡的本地缓存，按用户、年级、册别、教材类型和业务保存
 */
public class LessonDao extends BaseDao<LessonEntity> {
    private static LessonDao instance;

    private LessonDao() {
        super(LessonEntity.class);
    }

    public static LessonDao getInstance() {
        // Created on the first call and reused after that.
        if (instance == null) {
            instance = new LessonDao();
        }
        return instance;
    }

    /**
     * 替换该教材下已缓存的关卡
     */
    public void saveLessons(List<LessonEntity> lessons, int gradeId, int volume, int bookType, int businessId) {
        try {
            // The old rows for this scope are deleted first, then each lesson is stamped with the
            // same key fields that where() filters on, so the saved rows match the later queries.
            delete(where(gradeId, volume, bookType, businessId));
            for (LessonEntity lesson : lessons) {
                lesson.uid = OwnApplicationLike.getUserId();
                lesson.grade_id = gradeId;
                lesson.volume = volume;
                lesson.book_type = bookType;
                lesson.business_id = businessId;
            }
            saveAll(lessons);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<LessonEntity> getLessons(int gradeId, int volume, int bookType, int businessId) {
        List<LessonEntity> lessons = null;
        try {
            // Ordered by _id ascending, which is the order the rows were inserted, and so the
            // order of the list passed to saveLessons.
            lessons = findAll(Selector.from(classT).where(where(gradeId, volume, bookType, businessId)).orderBy("_id", false));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Never null: a failed query gives an empty list.
        return lessons == null ? new ArrayList<LessonEntity>() : lessons;
    }

    public long countLessons(int gradeId, int volume, int bookType, int businessId) {
        try {
            return count(Selector.from(classT).where(where(gradeId, volume, bookType, businessId)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // 0 when the count query fails.
        return 0;
    }

    public LessonEntity getLesson(int lessonId) {
        try {
            // Matches on lesson id and the current user only. Returns null when there is no match
            // or the query fails.
            return findFirst(Selector.from(classT).where(WhereBuilder.b("lesson_id", "=", lessonId)
                    .and("uid", "=", OwnApplicationLike.getUserId())));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the base update so that a DbException is printed instead of passed to the caller.
     */
    @Override
    public void update(Object lesson) {
        try {
            super.update(lesson);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private WhereBuilder where(int gradeId, int volume, int bookType, int businessId) {
        // The single filter used by saveLessons, getLessons and countLessons, so all three always
        // cover the same rows.
        return WhereBuilder.b("uid", "=", OwnApplicationLike.getUserId()).and("grade_id", "=", gradeId)
                .and("volume", "=", volume).and("book_type", "=", bookType).and("business_id", "=", businessId);
    }
}
