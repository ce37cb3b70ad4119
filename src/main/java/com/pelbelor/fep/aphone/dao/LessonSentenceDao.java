/*
 * Stores lesson sentence rows scoped to a user. Lookups by lesson or by sentence add the current
 * user id from OwnApplicationLike, while deleteByLessonAndUser takes the uid as an argument.
 * updateBySentenceId copies the primary key of the stored row onto the incoming entity so that
 * update overwrites that row. Database errors are printed and swallowed; reads then return null
 * and writes do nothing.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.util.List;

public class LessonSentenceDao extends BaseDao<LessonSentenceEntity> {

    private LessonSentenceDao() {
        super(LessonSentenceEntity.class);
    }

    private static LessonSentenceDao instance;

    /**
     * Created on the first call and shared after that.
     */
    public static LessonSentenceDao getInstance() {
        if (instance == null) {
            instance = new LessonSentenceDao();
        }
        return instance;
    }

    /**
     * Returns only the current user's rows for this lesson, or null if the query throws.
     */
    public List<LessonSentenceEntity> findByLessonId(int lesson_id) {
        List<LessonSentenceEntity> lessonSentenceEntities = null;
        try {
            lessonSentenceEntities = super.findAll(Selector.from(LessonSentenceEntity.class)
                    .where(WhereBuilder.b("lesson_id", "=", lesson_id)
                            .and("uid", "=", OwnApplicationLike.getUserId())));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return lessonSentenceEntities;
    }

    @Override
    public void saveAll(List<LessonSentenceEntity> list) {
        try {
            super.saveAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * uid is passed in here, while lookups use OwnApplicationLike.getUserId(). Passing that same
     * id removes the rows that findByLessonId returns.
     */
    public void deleteByLessonAndUser(int lesson_id, long uid) {
        try {
            delete(WhereBuilder.b("lesson_id", "=", lesson_id)
                    .and("uid", "=", uid));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll(List<LessonSentenceEntity> entities) {
        try {
            super.deleteAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updateBySentenceId(LessonSentenceEntity entity) {
        try {
            // Matches by sentence_id for the current user. Only the first match is used, so any
            // further duplicates stay unchanged.
            LessonSentenceEntity lessonSentenceEntity=findFirst(Selector.from(LessonSentenceEntity.class).where(WhereBuilder.b("sentence_id", "=", entity.sentence_id).and("uid", "=", OwnApplicationLike.getUserId())));
            // When no stored row exists nothing is written; the entity is not inserted.
            if (lessonSentenceEntity!=null){
                // Copying _id makes update target the stored row instead of the incoming entity's
                // own key.
                entity._id=lessonSentenceEntity._id;
                super.update(entity);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
