/*
 * Exercises the message, lesson sentence, book page, page data and paper dao classes through
 * getInstance(). User 7 is logged in before each test. Each test saves rows built by the static
 * helpers, then reads, updates or deletes them. The assertions show which rows a call filters by
 * user and key, and in what order it returns them. The last test writes an old database file by
 * hand at version 8. It then checks through a new MessageDao that old rows survive and that the
 * remark and jump_op columns round-trip.
 */
package com.pelbelor.fep.aphone.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.oauth.TokenEntity;

/**
 * The app's dao classes (on BaseDao, under the booted OwnApplication) as their callers use them, with user 7 logged in;
 * and BaseDao's upgrade of a database left by an older version of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Before
    public void logIn() {
        // User 7 is the current user. Rows built for user 8 stand for another user's data.
        TokenEntity token = new TokenEntity();
        token.user_id = 7;
        token.access_token = "t";
        OauthApplicationLike.LoginManager.login(RuntimeEnvironment.getApplication(), true, token);
    }

    @Test
    public void messagesAreCachedPerUserMarkedReadAndReplaced() {
        MessageDao dao = MessageDao.getInstance();
        // message(id, user, type, add_time): ids 1 to 4 belong to user 7 with types 1, 5, 6 and 2;
        // id 5 belongs to user 8.
        dao.saveMessages(Arrays.asList(message(1, 7, 1, 100), message(2, 7, 5, 200), message(3, 7, 6, 300),
                message(4, 7, 2, 400), message(5, 8, 1, 500)));

        List<MessageEn> cached = dao.getCachedMessages();
        // Only user 7's messages of types 1 and 2 come back, newest add_time first. Message 4
        // (400) comes before message 1 (100); types 5 and 6 and user 8's message are left out.
        assertEquals(Arrays.asList(4, 1), messageIds(cached));
        // The type 5 message is found only by its own query.
        assertEquals(Arrays.asList(2), messageIds(dao.findMessagesOfType5()));

        // cached.get(1) is message 1, the older one.
        dao.markAsRead(cached.get(1));
        cached = dao.getCachedMessages();
        // Re-reading shows is_read set to 1 and the title unchanged, so marking a message read
        // keeps its other fields.
        assertEquals(1, cached.get(1).is_read);
        assertEquals("title 1", cached.get(1).title);

        // the user's other messages go before the new list is saved; types 5/6 and other users' stay
        dao.saveMessages(Arrays.asList(message(6, 7, 1, 600)));
        assertEquals(Arrays.asList(6), messageIds(dao.getCachedMessages()));
        // Message 3, of type 6, survived the replacement.
        assertEquals(Arrays.asList(3), messageIds(dao.findMessagesOfType6()));
    }

    @Test
    public void lessonSentencesAreRescoredAndDeletedPerLessonAndUser() {
        LessonSentenceDao dao = LessonSentenceDao.getInstance();
        // sentence(uid, sentenceId, score) builds rows that all belong to lesson 3.
        dao.saveAll(Arrays.asList(sentence(7, 31, 60), sentence(7, 32, 70), sentence(8, 31, 40)));

        // Matched by sentence id 32, the score goes from 70 to 95.
        dao.updateBySentenceId(sentence(7, 32, 95));
        // Three rows are in lesson 3, yet only user 7's two come back, sentence 31 first, then 32.
        List<LessonSentenceEntity> lesson = dao.findByLessonId(3);
        assertEquals(2, lesson.size());
        assertEquals(60, lesson.get(0).last_score);
        assertEquals(95, lesson.get(1).last_score);

        // findByLessonId sees only user 7's rows, so the empty result shows both of that user's
        // sentences are gone.
        dao.deleteByLessonAndUser(3, 7);
        assertTrue(dao.findByLessonId(3).isEmpty());
    }

    @Test
    public void bookPagesAreFoundWithTheirClickDataAndDeletedWithIt() {
        BookPageDao pages = BookPageDao.getInstance();
        // page(id, grade, natural_code): pages 10 and 11 are in grade 3, page 12 is in grade 4.
        pages.saveOrUpdateAll(Arrays.asList(page(10, 3, 2), page(11, 3, 1), page(12, 4, 1)));
        // pageData(id, pageId, sort) attaches data 1 and 2 to page 10, data 3 to page 11 and data
        // 4 to page 12.
        BookPageDataDao.getInstance().saveOrUpdateAll(Arrays.asList(pageData(1, 10, 2), pageData(2, 10, 1),
                pageData(3, 11, 0), pageData(4, 12, 0)));

        // The arguments match what page() sets: grade 3, then 1, 1, 1 and 5. Pages come back by
        // natural_code ascending, so page 11 (1) comes before page 10 (2).
        List<BookPageEntity> found = pages.findPagesWithClickData(3, 1, 1, 1, 5);
        assertEquals(11, found.get(0).id);
        assertEquals(Arrays.asList(3), pageDataIds(found.get(0).click_data));
        assertEquals(10, found.get(1).id);
        // Click data is ordered by sort: data 2 (sort 1) before data 1 (sort 2).
        assertEquals(Arrays.asList(2, 1), pageDataIds(found.get(1).click_data));
        // Page 12, in grade 4, does not match.
        assertEquals(2, found.size());

        pages.deletePagesWithData(3, 1, 1, 1, 5);
        assertNull(pages.findPageById(10));
        assertTrue(BookPageDataDao.getInstance().findDataByPageId(10).isEmpty());
        // The grade 4 page keeps its own click data.
        assertEquals(Arrays.asList(4), pageDataIds(pages.findPageById(12).click_data));
    }

    @Test
    public void aPaperIsKeptOncePerTypeAndBusiness() {
        PaperDao dao = PaperDao.getInstance();
        // PaperEntity(type, business 9, score): two unit papers and one homework paper share
        // business 9.
        dao.savePaper(new PaperEntity(ExerciseType.Unit_Paper, 9, 80));
        dao.savePaper(new PaperEntity(ExerciseType.Unit_Paper, 9, 90));
        dao.savePaper(new PaperEntity(ExerciseType.Homework_Exercise, 9, 50));

        PaperEntity paper = dao.findPaper(ExerciseType.Unit_Paper, 9);
        // The second unit paper replaced the first, so one row is kept per type and business,
        // scored 90.
        assertEquals(90, paper.score);
        assertEquals(ExerciseType.Unit_Paper, paper.paper_type);

        dao.deleteByPaper(paper);
        assertNull(dao.findPaper(ExerciseType.Unit_Paper, 9));
        // A different paper type with the same business id is untouched by the delete.
        assertEquals(50, dao.findPaper(ExerciseType.Homework_Exercise, 9).score);
    }

    @Test
    public void baseDaoUpgradesAVersion8DatabaseKeepingItsMessages() throws Exception {
        // the message table as version 8 of the app left it: neither remark nor jump_op
        File file = RuntimeEnvironment.getApplication().getDatabasePath("xxfz.db");
        // The databases folder may not exist yet in a fresh app, and openOrCreateDatabase needs
        // it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE message_version_one (id INTEGER PRIMARY KEY, user_id INTEGER, title TEXT,"
                + " content TEXT, type INTEGER, add_time INTEGER, add_time_str TEXT, is_read INTEGER, image_url TEXT,"
                + " redirect_url TEXT, tip_title TEXT)");
        // Only some columns are filled; the rest stay null.
        old.execSQL("INSERT INTO message_version_one (id, user_id, title, type, add_time) VALUES (9, 7, 'kept', 1, 50)");
        // Stored as version 8, so the next open of this file by the app's helper sees an older
        // version.
        old.setVersion(8);
        old.close();

        // A new MessageDao, not the instance from getInstance().
        MessageDao dao = new MessageDao();
        MessageEn added = message(10, 7, 11, 60);
        added.remark = "remark";
        added.jump_op = "{\"op_type\":1}";
        // The saved message fills remark and jump_op, two columns the version 8 table lacked.
        dao.saveOrUpdateAll(Collections.singletonList(added));

        List<MessageEn> cached = dao.getCachedMessages();
        // Message 10 (add_time 60) comes before 9 (50). Type 11 is listed here, while the first
        // test shows types 5 and 6 are left out.
        assertEquals(Arrays.asList(10, 9), messageIds(cached));
        assertEquals("kept", cached.get(1).title);
        assertEquals("{\"op_type\":1}", cached.get(0).jump_op);
        assertEquals("remark", cached.get(0).remark);
    }

    /**
     * The title is derived from the id, so a test can check that an update kept the other fields.
     */
    private static MessageEn message(int id, long userId, int type, int addTime) {
        MessageEn m = new MessageEn();
        m.id = id;
        m.user_id = userId;
        m.type = type;
        m.add_time = addTime;
        m.title = "title " + id;
        return m;
    }

    private static LessonSentenceEntity sentence(long uid, int sentenceId, int score) {
        LessonSentenceEntity s = new LessonSentenceEntity();
        s.uid = uid;
        s.lesson_id = 3;
        s.sentence_id = sentenceId;
        s.last_score = score;
        return s;
    }

    /**
     * volume, book_type, exercise_type and business_id are fixed, so only grade and natural_code
     * tell pages apart.
     */
    private static BookPageEntity page(int id, int gradeId, int naturalCode) {
        BookPageEntity p = new BookPageEntity();
        p.id = id;
        p.grade_id = gradeId;
        p.volume = 1;
        p.book_type = 1;
        p.exercise_type = 1;
        p.business_id = 5;
        p.natural_code = naturalCode;
        return p;
    }

    private static BookPageDataEntity pageData(int id, int pageId, int sort) {
        BookPageDataEntity d = new BookPageDataEntity();
        d.id = id;
        d.page_id = pageId;
        d.sort = sort;
        return d;
    }

    /**
     * Keeps list order, so the assertions check ordering as well as membership.
     */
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
