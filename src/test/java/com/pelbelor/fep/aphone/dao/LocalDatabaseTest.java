package com.pelbelor.fep.aphone.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.DAOImpl;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.statistics.StatisticsSessionEn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local database as the dao classes use it: their entities, and the where clauses, orders, limits
 * and upgrade SQL they build, on the xUtils replacement (the dao classes themselves wait for the
 * common library and config classes, so the same calls are made here through DAOImpl).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalDatabaseTest {

    /** BaseDao's database, version and upgrade of the message table (its cases 8 and 9). */
    static class XxfzDao<T> extends DAOImpl<T> {
        XxfzDao(Context context, Class<T> type) {
            super(context, type, "xxfz.db");
        }

        @Override
        public int getVersion() {
            return 15;
        }

        @Override
        public void onUpdate(DbUtils dbUtils, int oldVersion, int newVersion) {
            try {
                if (oldVersion <= 8) {
                    dbUtils.execNonQuery("ALTER TABLE message_version_one ADD COLUMN remark TEXT");
                }
                dbUtils.execNonQuery("ALTER TABLE message_version_one ADD COLUMN jump_op TEXT");
            } catch (DbException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void messagesAreCachedQueriedMarkedReadAndReplacedAsMessageDaoDoes() throws Exception {
        XxfzDao<MessageEn> messages = new XxfzDao<>(context, MessageEn.class);
        messages.saveOrUpdateAll(Arrays.asList(message(1, 7, 1, 100), message(2, 7, 5, 200), message(3, 7, 6, 300),
                message(4, 7, 2, 400), message(5, 8, 1, 500)));

        // getCachedMessages
        Selector sel = Selector.from(MessageEn.class).where("type", "not in", new int[]{5, 6});
        sel.and("user_id", "=", 7L);
        sel.orderBy("add_time", true);
        List<MessageEn> cached = messages.findAll(sel);
        assertEquals(Arrays.asList(4, 1), messageIds(cached));

        // markAsRead: the row is replaced, not added
        MessageEn read = cached.get(1);
        read.is_read = 1;
        messages.saveOrUpdate(read);
        assertEquals(1, messages.findById(1).is_read);
        assertEquals("title 1", messages.findById(1).title);
        assertEquals(5, messages.findAll().size());

        // saveMessages: the user's other messages are deleted first
        WhereBuilder where = WhereBuilder.b("type", "not in", new int[]{5, 6});
        where.and("user_id", "=", 7L);
        messages.delete(where);
        assertEquals(Arrays.asList(2, 3, 5), messageIds(messages.findAll()));

        try {
            messages.findAll(Selector.from(MessageEn.class).where("no_such_column", "=", 1));
            fail("a bad column must fail");
        } catch (DbException expected) {
        }
    }

    @Test
    public void sentencesGetAutoIdsAndAreUpdatedBySentenceIdAsLessonSentenceDaoDoes() throws Exception {
        XxfzDao<LessonSentenceEntity> sentences = new XxfzDao<>(context, LessonSentenceEntity.class);
        LessonSentenceEntity first = sentence(31, 60);
        LessonSentenceEntity second = sentence(32, 70);
        second.parseScore = 5;
        sentences.saveAll(Arrays.asList(first, second));
        assertTrue(first._id > 0);
        assertEquals(first._id + 1, second._id);

        // updateBySentenceId
        LessonSentenceEntity rescored = sentence(32, 95);
        LessonSentenceEntity stored = sentences.findFirst(Selector.from(LessonSentenceEntity.class)
                .where(WhereBuilder.b("sentence_id", "=", 32).and("uid", "=", 7L)));
        rescored._id = stored._id;
        sentences.update(rescored);

        // findByLessonId
        List<LessonSentenceEntity> lesson = sentences.findAll(Selector.from(LessonSentenceEntity.class)
                .where(WhereBuilder.b("lesson_id", "=", 3).and("uid", "=", 7L)));
        assertEquals(2, lesson.size());
        assertEquals(60, lesson.get(0).last_score);
        assertEquals(95, lesson.get(1).last_score);
        assertEquals("sentence 32", lesson.get(1).english_text);
        assertEquals(0, lesson.get(1).parseScore);

        // deleteByLessonAndUser
        sentences.delete(WhereBuilder.b("lesson_id", "=", 3).and("uid", "=", 7L));
        assertTrue(sentences.findAll().isEmpty());
    }

    @Test
    public void pageDataIsFoundByPagesInOrderAndDeletedAsBookPageDaosDo() throws Exception {
        XxfzDao<BookPageDataEntity> data = new XxfzDao<>(context, BookPageDataEntity.class);
        data.setConfigAllowTransaction(true);
        data.saveOrUpdateAll(Arrays.asList(pageData(1, 10, 2), pageData(2, 10, 1), pageData(3, 11, 3), pageData(4, 12, 0)));

        // findDataByPages
        List<Integer> pageIds = new ArrayList<>(Arrays.asList(10, 11));
        List<BookPageDataEntity> found = data.findAll(Selector.from(BookPageDataEntity.class)
                .where(WhereBuilder.b("page_id", "in", pageIds)).orderBy("sort", false));
        assertEquals(Arrays.asList(2, 1, 3), pageDataIds(found));
        assertEquals(0.25f, found.get(0).left, 0);

        // deletePagesWithData
        data.deleteAll(found);
        assertEquals(Arrays.asList(4), pageDataIds(data.findAll()));
        assertNull(data.findFirst(Selector.from(BookPageDataEntity.class).where("id", "=", 1)));
    }

    @Test
    public void storedSessionsAreSelectedWithLimitAndDeletedAsStatisticsCollectorDoes() throws Exception {
        DAOImpl<StatisticsSessionEn> sessions = new DAOImpl<>(context, StatisticsSessionEn.class, "statistics.db");
        List<StatisticsSessionEn> saved = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            StatisticsSessionEn session = new StatisticsSessionEn();
            session.s_t = 100 + i;
            session.e_t = 200 + i;
            session.u_id = 7;
            sessions.saveOrUpdate(session);
            saved.add(session);
        }
        int current = saved.get(3).session_id;
        assertEquals(saved.get(0).session_id + 3, current);

        // uploadStoredData
        Selector selector = Selector.from(StatisticsSessionEn.class).where("s_t", ">", 0).and("session_id", "!=", current)
                .and("e_t", ">", 0).and("u_id", ">", 0).limit(2);
        List<StatisticsSessionEn> batch = sessions.findAll(selector);
        assertEquals(2, batch.size());
        int[] sessionIds = {batch.get(0).session_id, batch.get(1).session_id};
        assertTrue(sessionIds[0] != current && sessionIds[1] != current);

        sessions.delete(WhereBuilder.b("session_id", "in", sessionIds));
        assertEquals(2, sessions.findAll().size());
        sessions.delete(WhereBuilder.b("session_id", "!=", current));
        List<StatisticsSessionEn> left = sessions.findAll();
        assertEquals(1, left.size());
        assertEquals(current, left.get(0).session_id);
        assertEquals(203, left.get(0).e_t);
    }

    @Test
    public void upgradingTheMessageTableKeepsItsRows() throws Exception {
        // a database left by version 8 of the app: the message table has neither remark nor jump_op
        new DAOImpl<MessageEn>(context, MessageEn.class, "xxfz.db") {
            @Override
            public int getVersion() {
                return 8;
            }
        };
        DbUtils old = DbUtils.getInstance(context, "xxfz.db");
        old.execNonQuery("CREATE TABLE message_version_one (id INTEGER PRIMARY KEY, user_id INTEGER, title TEXT,"
                + " content TEXT, type INTEGER, add_time INTEGER, add_time_str TEXT, is_read INTEGER, image_url TEXT,"
                + " redirect_url TEXT, tip_title TEXT)");
        old.execNonQuery("INSERT INTO message_version_one (id, user_id, title, type, add_time) VALUES (9, 7, 'kept', 1, 50)");

        XxfzDao<MessageEn> messages = new XxfzDao<>(context, MessageEn.class);
        MessageEn kept = messages.findById(9);
        assertEquals("kept", kept.title);
        assertEquals(7, kept.user_id);
        assertNull(kept.remark);

        MessageEn added = message(10, 7, 11, 60);
        added.remark = "remark";
        added.jump_op = "{\"op_type\":1}";
        messages.save(added);
        assertEquals("{\"op_type\":1}", messages.findById(10).jump_op);
        assertEquals(2, messages.findAll().size());
    }

    private static MessageEn message(int id, long userId, int type, int addTime) {
        MessageEn m = new MessageEn();
        m.id = id;
        m.user_id = userId;
        m.type = type;
        m.add_time = addTime;
        m.title = "title " + id;
        return m;
    }

    private static LessonSentenceEntity sentence(int sentenceId, int score) {
        LessonSentenceEntity s = new LessonSentenceEntity();
        s.uid = 7;
        s.lesson_id = 3;
        s.sentence_id = sentenceId;
        s.last_score = score;
        s.english_text = "sentence " + sentenceId;
        return s;
    }

    private static BookPageDataEntity pageData(int id, int pageId, int sort) {
        BookPageDataEntity d = new BookPageDataEntity();
        d.id = id;
        d.page_id = pageId;
        d.sort = sort;
        d.left = 0.25f;
        return d;
    }

    private static List<Integer> messageIds(List<MessageEn> list) {
        List<Integer> ids = new ArrayList<>();
        for (MessageEn m : list) {
            ids.add(m.id);
        }
        return ids;
    }

    private static List<Integer> pageDataIds(List<BookPageDataEntity> list) {
        List<Integer> ids = new ArrayList<>();
        for (BookPageDataEntity d : list) {
            ids.add(d.id);
        }
        return ids;
    }
}
