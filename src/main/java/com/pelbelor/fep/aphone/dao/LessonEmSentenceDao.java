/*
 * Keeps per-lesson, per-user sentence entities in the local database, identified by the lesson_id
 * and uid columns. Reads and deletes for one lesson and user use the same two-column condition.
 * Each write override prints a DbException instead of throwing it, so callers never see a database
 * failure.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.spoken.LessonEmSentenceEntity;

import java.util.List;

public class LessonEmSentenceDao extends BaseDao<LessonEmSentenceEntity> {
    private static LessonEmSentenceDao instance;

    private LessonEmSentenceDao() {
        super(LessonEmSentenceEntity.class);
    }

    public static LessonEmSentenceDao getInstance() {
        if (instance == null) {
            instance = new LessonEmSentenceDao();
        }
        return instance;
    }

    /**
     * Returns every row that matches both lesson_id and uid; the result stays null when the query
     * throws.
     */
    public List<LessonEmSentenceEntity> findByLessonAndUser(int lesson_id, long uid){
        List<LessonEmSentenceEntity> list = null;
        try {
            list = findAll(Selector.from(LessonEmSentenceEntity.class).where(WhereBuilder.b("lesson_id", "=", lesson_id).and("uid", "=", uid)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Declares no DbException, unlike the base method, so a failed batch is only printed.
     */
    @Override
    public void saveAll(List<LessonEmSentenceEntity> entityList) {
        try {
            super.saveAll(entityList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes exactly the rows that findByLessonAndUser returns for the same pair; errors are
     * printed only.
     */
    public void deleteByLessonAndUser(int lesson_id, long uid){
        try {
            delete(WhereBuilder.b("lesson_id", "=", lesson_id).and("uid", "=", uid));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
  	public void deleteAll(List<LessonEmSentenceEntity> entityList) {
  		try {
  			super.deleteAll(entityList);
  		} catch (DbException e) {
  			e.printStackTrace();
  		}
  	}
  	
      @Override
  	public void update(Object entity) {
  		try {
  			super.update(entity);
  		} catch (DbException e) {
  			e.printStackTrace();
  		}
  	}

}
