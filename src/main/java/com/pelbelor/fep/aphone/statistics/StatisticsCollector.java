/*
 * Collects usage statistics as a tree of sessions, pages and click events, saves each level
 * through its own DAO into a local SQLite store, and later uploads finished sessions in batches. A
 * lazily created singleton holds the current session, the current page and an in-memory list of
 * pending events. rotateSession, closePage, recordEvent and endSession change that shared state,
 * and flushEvents writes the pending events to the database once the list reaches a threshold.
 * uploadOnStartup, gated by IntervalUtil, reads stored sessions with their pages and events, nests
 * them with attachChildren and sends them; after a successful response those rows are deleted and
 * the next batch is fetched.
 */
package com.pelbelor.fep.aphone.statistics;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.util.IntervalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * 功能点击数据收集类
 */
public class StatisticsCollector {
    /**
     * Created lazily by getInstance; the static entry points all read and change this one object.
     */
    private static StatisticsCollector instance;
    /**
     * Cap on sessions per upload query; uploadSession compares the uploaded count with it to
     * decide whether another batch may remain.
     */
    private static int maxBatchSize = 10; // 批量上传的一批数据最大大小

    /**
     * Events held in memory before being written; flushEvents copies and clears it, and
     * recordEvent reads its last entry's a_t to drop repeats within the same second.
     */
    private ArrayList<StatisticsEventEn> pendingEvents;
    /**
     * Session being recorded; createSession both assigns this field and saves the session.
     */
    private StatisticsSessionEn currentSession;
    /**
     * Page currently open; closePage sets it back to null, and recordEvent ignores clicks while it
     * is null.
     */
    private StatisticsPageEn currentPage;

    private StatisticsCollector() {
    }

    private static StatisticsCollector getInstance() {
        if (instance == null) {
            instance = new StatisticsCollector();
        }
        return instance;
    }

    /**
     * Creates and saves a session on first use, so callers such as recordEvent get a session even
     * before rotateSession runs.
     */
    private StatisticsSessionEn getCurrentSession() {
        if (currentSession == null) {
            currentSession = createSession();
        }
        return currentSession;
    }

    /**
     * Unlike getCurrentSession, this creates an unsaved page with no session or start time;
     * recordEvent calls it only after checking that currentPage is non-null, so there it just
     * returns the existing page.
     */
    private StatisticsPageEn getCurrentPage() {
        if (currentPage == null) {
            currentPage = new StatisticsPageEn();
        }
        return currentPage;
    }

    /**获取事件缓存列表*/
    private ArrayList<StatisticsEventEn> getPendingEvents() {
        if (pendingEvents == null) {
            pendingEvents = new ArrayList<>();
        }
        return pendingEvents;
    }

    /**统计数据的抽象过程：线程选择*/
    private static void runOnWorkerThread(Runnable runnable) {
        // Compares the calling thread with the main looper's thread, so database and network work
        // leaves the UI thread but runs inline when already on a worker.
        boolean isUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUIThread) {
            Logger.error("k_u","主线程，创建异步线程");
            // Each call from the UI thread starts a new Thread, with no pool and no ordering
            // between them.
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**开始统计，创建一个新的学习行为*/
    private static void rotateSession() {
        StatisticsCollector collector = getInstance();
        // Keeps the open session when the app returns within 10 seconds of its end time; e.g. with
        // e_t=1000, now=1008 keeps it and now=1011 replaces it.
        if (collector.currentSession == null) {
            collector.currentSession = collector.createSession();
        } else {
            // 判断是否需要创建新的一个session
            StatisticsSessionEn session = collector.currentSession;
            // 若距上一个session结束已超过10秒
            if (nowSeconds() - session.e_t > 10) {
                // 创建新的session（存入session的db）
                collector.currentSession = collector.createSession();
            }
            // 若session的结束时间和开始时间相差不到10秒,就删除掉（过滤掉低于10秒的点击的情况）
            if (session.e_t - session.s_t < 10) {
                // Works on the old session reference, so a short session (e.g. s_t=1000, e_t=1007)
                // is deleted from the database even when currentSession has just been replaced.
                try {
                    StatisticsSessionDao.getInstance().delete(session);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 功能点击结束后的session、page更新、缓存保存
     */
    private static void endSession() {
        StatisticsCollector collector = getInstance();
        // Stamps the end time and user id, then saves; uploadStoredData treats a session as
        // finished only once e_t and u_id are positive.
        if (collector.currentSession != null) {
            // 本次应用活动结束（记录点击结束时间，用户id）
            collector.currentSession.e_t = nowSeconds();
            // With no user logged in, u_id keeps its previous value (0 for a fresh session), which
            // keeps the session out of uploads.
            if (OwnApplicationLike.getUserInfo() != null) {
                collector.currentSession.u_id = OwnApplicationLike.getUserId();
            }
            // 保存此次点击的session信息（包括开始，结束时间）
            StatisticsSessionDao.getInstance().saveOrUpdate(collector.currentSession);

            //保存最后的一个page的结束时间
            if (collector.currentPage != null) {
                collector.currentPage.e_t = nowSeconds();
                StatisticsPageDao.getInstance().saveOrUpdate(collector.currentPage);
            }
        }
        // A threshold of 0 forces every buffered event to be written, whatever the count.
        collector.flushEvents(0);
    }

    /**
     * 退出页面
     *
     * @param pageIdentifier 页面
     */
    private static void closePage(Activity pageIdentifier) {
        StatisticsCollector collector = getInstance();
        if (collector.currentPage != null) {

            collector.currentPage.e_t = nowSeconds();
            // Pages open 5 seconds or less are deleted; e.g. s_t=100 and e_t=105 give 5, which is
            // not above 5, so the row is removed.
            if ((collector.currentPage.e_t - collector.currentPage.s_t) > 5)
                StatisticsPageDao.getInstance().saveOrUpdate(collector.currentPage);
            else //停留页面时间不超过5秒，删除
                StatisticsPageDao.getInstance().delete(collector.currentPage);

            // After this, recordEvent drops clicks until another page is set.
            collector.currentPage = null;
        }
    }

    /**
     * 记录控件的点击
     */
    private static void recordEvent(int eventTime, int aWidgetIdentifier) {

        StatisticsCollector collector = getInstance();
        // a_t of the last buffered event, or 0 when the buffer is empty (e.g. right after a
        // flush), in which case the same-second check never fires.
        int action_time = 0;
        if(collector.getPendingEvents().size() > 0){
            action_time = collector.getPendingEvents().get(collector.getPendingEvents().size()-1).a_t;
        }
        //没有当前页面，或与上一次事件在同一秒内，忽略
        if (collector.currentPage == null || nowSeconds() - action_time == 0) {
            return;
        }
        Logger.error("k_u","事件收集成功");

        StatisticsEventEn event = new StatisticsEventEn();
        event.session_id = collector.getCurrentSession().session_id;
        event.page_id = collector.getCurrentPage().page_id;
        event.e_t = eventTime;
        event.e_id = aWidgetIdentifier;
        event.a_t = nowSeconds();
        collector.getPendingEvents().add(event);
        // Events are written only once 200 have accumulated; smaller buffers wait for endSession.
        collector.flushEvents(200);
    }

    /**
     * 记录控件的点击
     */
    private static void recordEventWithoutPage(int eventTime, int aWidgetIdentifier) {
        // Unlike recordEvent, this has no same-second filter and leaves currentPage untouched.
        StatisticsCollector collector = getInstance();
        // One-off page with p_t -1 so the click still has a page row; setting s_t 6 seconds back
        // gives a span above closePage's 5-second minimum and positive times for the upload
        // filter.
        StatisticsPageEn page = new StatisticsPageEn();
        page.session_id = collector.getCurrentSession().session_id;
        page.s_t = nowSeconds()-6;
        page.e_t = nowSeconds();
        page.p_t = -1;
        StatisticsPageDao.getInstance().saveOrUpdate(page);


        Logger.error("k_u","无页面事件收集成功");

        StatisticsEventEn event = new StatisticsEventEn();
        event.session_id = collector.getCurrentSession().session_id;
        event.page_id = page.page_id;
        event.e_t = eventTime;
        event.e_id = aWidgetIdentifier;
        event.a_t = nowSeconds();
        collector.getPendingEvents().add(event);
        collector.flushEvents(200);
    }

    /**
     * 当前时间距1970年1月1日0时0分0秒的秒数
     */
    private static int nowSeconds() {
        // The int cast truncates to whole seconds, the unit of every session and page s_t/e_t and
        // event a_t here.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** 拼接一条数据的完整的数结构（即session包含page，page包含event） */
    private static List<StatisticsSessionEn> attachChildren(List<StatisticsSessionEn> sessions, List<StatisticsPageEn> pages, List<StatisticsEventEn> events) {
        // Each session gets a fresh page_data list; matched pages and events are removed from the
        // input lists as they are attached, so each lands under at most one session.
        for (StatisticsSessionEn session : sessions) {
            session.page_data = new ArrayList<StatisticsPageEn>();
            attachPages(session, pages, events);
        }
        return sessions;
    }

    /** 拼接同一个session下的数据结构，即page包含event */
    private static void attachPages(StatisticsSessionEn session, List<StatisticsPageEn> pages, List<StatisticsEventEn> events) {
        for (Iterator<StatisticsPageEn> i = pages.iterator(); i.hasNext(); ) {
            StatisticsPageEn page = i.next();
            // study_data is reset on every page still in the list, matched or not; pages taken by
            // an earlier session were already removed, so their events stay.
            page.study_data = new ArrayList<StatisticsEventEn>();
            // Matches on session_id only; pages whose session is not in the batch stay in the list
            // and are not sent.
            if (page.session_id == session.session_id) {
                session.page_data.add(page);
                attachEvents(page, events);
                i.remove();
            }
        }
    }

    /** 拼接event内容到page里面 */
    private static void attachEvents(StatisticsPageEn page, List<StatisticsEventEn> events) {
        for (Iterator<StatisticsEventEn> j = events.iterator(); j.hasNext(); ) {
            StatisticsEventEn event = j.next();
            // Both ids must match, so an event whose page_id has no page in this batch is left
            // out.
            if (event.session_id == page.session_id && event.page_id == page.page_id) {
                page.study_data.add(event);
                j.remove();
            }
        }
    }

    private static void uploadOnStartup() {
        // IntervalUtil decides whether enough time has passed for this key; marking it before the
        // upload allows one attempt per interval, even if this one fails.
        if (IntervalUtil.isApiExpired(-11522747)) {
            IntervalUtil.markApiCalled(-11522747);
            final StatisticsCollector collector = getInstance();
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    collector.uploadStoredData();
                }
            });
        }
    }

    /** 创建一个新的session */
    private StatisticsSessionEn createSession() {
        // Starts with s_t=now and e_t=0; saving at once puts the open session in the table, where
        // the e_t > 0 upload filter skips it until endSession stamps it.
        StatisticsSessionEn session = new StatisticsSessionEn();
        session.s_t = nowSeconds();
        if (OwnApplicationLike.getUserInfo() != null)
            session.u_id = OwnApplicationLike.getUserId();
        currentSession = session;
        StatisticsSessionDao.getInstance().saveOrUpdate(currentSession);
        return session;
    }

    /** 将一定数量的事件进行update */
    private void flushEvents(int listSize) {
        if (getPendingEvents().size() >= listSize) {
            // Copies and clears on the calling thread, so new events go into an empty buffer while
            // the worker saves this snapshot in one transaction.
            final ArrayList<StatisticsEventEn> batch = new ArrayList<StatisticsEventEn>(getPendingEvents());
            getPendingEvents().clear();
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    StatisticsEventDao.getInstance().saveOrUpdateAll(batch);
                }
            });
        }
    }

    private void uploadStoredData() {
        // Picks up to maxBatchSize finished sessions (started, ended, with a user) and skips the
        // current one; getCurrentSession creates a session if none exists.
        Selector selector = com.lidroid.xutils.db.sqlite.Selector.from(StatisticsSessionEn.class).where("s_t", ">", 0).and("session_id", "!=", getCurrentSession().session_id)
                .and("e_t", ">", 0).and("u_id", ">", 0).limit(maxBatchSize);
        List<StatisticsSessionEn> sessions = StatisticsSessionDao.getInstance().findAll(selector);
        if (sessions != null && sessions.size()>0) {
            int[] sessionIds = new int[sessions.size()];
            for (int i = 0; i < sessions.size(); i++) {
                sessionIds[i] = sessions.get(i).session_id;
            }

            // Pages and events are filtered with "in" over the selected ids, so only children of
            // this batch are sent and later deleted.
            Selector selector2 = com.lidroid.xutils.db.sqlite.Selector.from(StatisticsPageEn.class).where("s_t", ">", 0).and("e_t", ">", 0).and("session_id", "in", sessionIds);
            List<StatisticsPageEn> pages = StatisticsPageDao.getInstance().findAll(selector2);
            List<StatisticsEventEn> events = null;
            // Events are queried only when pages exist; otherwise events stays null and the
            // sessions go up with empty page lists.
            if (pages != null && pages.size()>0) {
                Selector selectorEvent = Selector.from(StatisticsEventEn.class).where("e_id", ">", 0).and("e_t", ">", 0).and("session_id", "in", sessionIds);
                events = StatisticsEventDao.getInstance().findAll(selectorEvent);
            }
            uploadSession(sessions, pages, events);
        } else {
            //找到数据为空，则将之前的数据清除，始终将当前数据保留
                try {
                    // With nothing uploadable, or a failed query returning null, every row outside
                    // the current session is deleted, including unfinished or user-less sessions
                    // and their pages and events.
                    StatisticsSessionDao.getInstance().delete(WhereBuilder.b("session_id", "!=", getCurrentSession().session_id));
                    StatisticsPageDao.getInstance().delete(WhereBuilder.b("session_id", "!=", getCurrentSession().session_id));
                    StatisticsEventDao.getInstance().delete(WhereBuilder.b("session_id", "!=", getCurrentSession().session_id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    private void uploadSession(List<StatisticsSessionEn> s, List<StatisticsPageEn> p, List<StatisticsEventEn> e) {
        // Nulls become empty lists so attachChildren can iterate without checks.
        if (s == null) {
            s = new ArrayList<StatisticsSessionEn>();
        }
        if (p == null) {
            p = new ArrayList<StatisticsPageEn>();
        }
        if (e == null) {
            e = new ArrayList<StatisticsEventEn>();
        }

        // Ids are taken before attaching and sending, so the callback deletes exactly this batch.
        final int[] sessionIds = new int[s.size()];
        for (int i = 0; i < s.size(); i++) {
            sessionIds[i] = s.get(i).session_id;
        }
        // 拼接session，page，event数据
        List<StatisticsSessionEn> _s = attachChildren(s, p, e);
        // 包装上传的参数
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("session_data", _s);
        params.put("op_path", "config.behaviorlog.submitbehaviordata");
        // 声明返回参数类型
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        // 上传该批数据，成功后删除已上传的数据
        RequestSender.send(new GenericRequest(typeToken).buildRequest(params),  new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    StatisticsCollector.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // runOnWorkerThread keeps these deletes off the main thread,
                                // whichever thread delivers the callback.
                                StatisticsSessionDao.getInstance().delete(WhereBuilder.b("session_id", "in", sessionIds));
                                StatisticsPageDao.getInstance().delete(WhereBuilder.b("session_id", "in", sessionIds));
                                StatisticsEventDao.getInstance().delete(WhereBuilder.b("session_id", "in", sessionIds));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A full batch (e.g. 10 of 10) means more rows may remain, so the next
                            // batch is fetched; a shorter batch ends the loop.
                            if (sessionIds.length == maxBatchSize) {
                                uploadStoredData();
                            }
                        }
                    });
                }
            }

            // Failures do nothing; the rows stay stored for a later uploadOnStartup.
            @Override
            public void onFailure(Request request, String msg) {
            }
        });
    }

}
