/*
 * Stores book entities whose three nested lists (pages, quiz and topic quiz) are each kept as a
 * JSON string in its own column. saveEntity serializes each non-null list into its matching *_json
 * field before the row is written. Every read method then calls restoreJsonFields to parse the
 * strings back into the lists. Database failures are printed and turned into a false result or a
 * null return; they are not thrown to the caller.
 */
package com.pelbelor.fep.aphone.dao;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookPageEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;

import java.util.List;

import zhl.common.utils.JsonHp;

public class AbcTimeBookDao extends BaseDao<ABCTimeBookEntity> {

    private static final String TAG = "ABCTimeBookDao";

    private AbcTimeBookDao() {
        super(ABCTimeBookEntity.class);
    }

    /**
     * Builds a new instance on each call; the private constructor leaves this as the only way to
     * get one.
     */
    public static AbcTimeBookDao getInstance() {
        return new AbcTimeBookDao();
    }

    /**
     * Returns true only if saveOrUpdate succeeds. A null entity is logged and gives false, and a
     * DbException is printed and gives false.
     */
    public boolean saveEntity(ABCTimeBookEntity bookEntity) {
        boolean result = false;
        if (bookEntity == null) {
            Log.e(TAG, "saveOrUpdate: the object should not be null!");
        } else {
            // Each list is serialized on its own. A null list leaves its JSON column as it was, so
            // saving without quizzes keeps whatever quiz JSON the entity already held.
            if (bookEntity.book_pages != null) {
                TypeToken<List<ABCTimeBookPageEntity>> token = new TypeToken<List<ABCTimeBookPageEntity>>() {
                };
                bookEntity.book_pages_json = JsonHp.getGson().toJson(bookEntity.book_pages, token.getType());
            }

            if (bookEntity.quiz != null) {
                // quiz and topic_quiz share the element type ABCTimeQuizEntity, so both use the
                // same token shape.
                TypeToken<List<ABCTimeQuizEntity>> token = new TypeToken<List<ABCTimeQuizEntity>>() {
                };
                bookEntity.quiz_json = JsonHp.getGson().toJson(bookEntity.quiz, token.getType());
            }

            if (bookEntity.topic_quiz != null) {
                TypeToken<List<ABCTimeQuizEntity>> token = new TypeToken<List<ABCTimeQuizEntity>>() {
                };
                bookEntity.topic_quiz_json = JsonHp.getGson().toJson(bookEntity.topic_quiz, token.getType());
            }

            try {
                super.saveOrUpdate(bookEntity);
                result = true;
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void saveOrUpdateAll(List<ABCTimeBookEntity> list) {
        if (list != null) {
            for (ABCTimeBookEntity entity : list) {
                saveEntity(entity);
            }
        }
    }

    /**
     * 还原JsonString 成 Bean
     */
    private void restoreJsonFields(ABCTimeBookEntity entity) {
        // Each column is parsed only when it is non-empty. A missing string leaves the matching
        // list field as it was on the loaded entity.
        if (!TextUtils.isEmpty(entity.book_pages_json)) {
            TypeToken<List<ABCTimeBookPageEntity>> token = new TypeToken<List<ABCTimeBookPageEntity>>() {
            };
            entity.book_pages = JsonHp.getGson().fromJson(entity.book_pages_json, token.getType());
        }

        if (!TextUtils.isEmpty(entity.quiz_json)) {
            TypeToken<List<ABCTimeQuizEntity>> token = new TypeToken<List<ABCTimeQuizEntity>>() {
            };
            entity.quiz = JsonHp.getGson().fromJson(entity.quiz_json, token.getType());
        }

        if (!TextUtils.isEmpty(entity.topic_quiz_json)) {
            TypeToken<List<ABCTimeQuizEntity>> token = new TypeToken<List<ABCTimeQuizEntity>>() {
            };
            entity.topic_quiz = JsonHp.getGson().fromJson(entity.topic_quiz_json, token.getType());
        }
    }

    /**
     * Loads by primary key and rebuilds all three lists. Gives null when nothing matches or the
     * query fails.
     */
    public ABCTimeBookEntity findBookById(int book_id) {
        ABCTimeBookEntity book = null;
        try {
            book = super.findById(book_id);
            if (book != null) {
                restoreJsonFields(book);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return book;
    }

    @Override
    public List<ABCTimeBookEntity> findAll() {
        List<ABCTimeBookEntity> books = null;
        try {
            books = super.findAll();
            if (books != null) {
                for (ABCTimeBookEntity book : books) {
                    // Null rows are skipped before parsing.
                    if (book != null) {
                        restoreJsonFields(book);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return books;
    }

    @Override
    public List<ABCTimeBookEntity> findAll(Selector selector) {
        List<ABCTimeBookEntity> abcTimeBookEntities = null;
        try {
            // Rows matching the selector come back with their lists rebuilt. On a DbException the
            // method returns null, not an empty list.
            abcTimeBookEntities = super.findAll(selector);
            if (abcTimeBookEntities != null) {
                for (ABCTimeBookEntity entity : abcTimeBookEntities) {
                    restoreJsonFields(entity);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return abcTimeBookEntities;
    }
}
