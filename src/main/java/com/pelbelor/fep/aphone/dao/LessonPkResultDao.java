/*
 * Keeps PK results in the local database until the server accepts them, then uploads them one at a
 * time. uploadPending loads every stored result and passes the list to submitNext. submitNext
 * sends the first entry, and from the request callback removes it from the list and recurses until
 * the list is empty. The static syncing flag is set before the first send and cleared only when
 * the list empties, so calls made while a pass runs do nothing.
 */
package com.pelbelor.fep.aphone.dao;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;

import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.NetworkUtils;

public class LessonPkResultDao extends BaseDao<LessonPKResultEntity> {
    private static LessonPkResultDao instance;
    /**
     * True from the start of an upload pass until submitNext finds the list empty.
     */
    private static boolean syncing = false;//标志是否正在同步数据同步中

    private LessonPkResultDao() {
        super(LessonPKResultEntity.class);
    }

    public static LessonPkResultDao getInstance() {
        if (instance == null) {
            instance = new LessonPkResultDao();
        }

        return instance;
    }

    public static void uploadPending() {
        Context oauthApplicationContext = OwnApplicationLike.getOauthApplicationContext();
        // Skips the pass when one is already running or no network is available.
        if (!syncing && NetworkUtils.isNetworkAvailable(oauthApplicationContext)) {
            try {
                List<LessonPKResultEntity> list = getInstance().findAll();
                // Sets the flag only when there is work, so an empty table leaves syncing false.
                if (list != null && list.size() > 0) {
                    syncing = true;
                    submitNext(list);
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    private static void submitNext(final List<LessonPKResultEntity> list) {
        if (list.size() == 0) {
            syncing = false;
        } else {
            // Sends only the head; the next send starts from inside this callback, so results go
            // out strictly one after another.
            final LessonPKResultEntity result = list.get(0);
            RequestSender.send(RequestFactory.create(ApiRegistry.SUBMIT_PK_RESULT_REQUEST, result), new RequestCallback() {
                @Override
                public void onSuccess(Request request, Response response) {
                    if (response.isSuccess()) {
                        // An accepted result is removed from the table so later passes do not send
                        // it again.
                        getInstance().delete(result);

                        list.remove(result);
                        submitNext(list);
                    } else {
                        // An unsuccessful response is handled like a transport failure and counts
                        // toward the retry limit.
                        onFailure(request, "");
                    }
                }

                @Override
                public void onFailure(Request request, String message) {
                    // give up on a result after 10 failed submissions
                    result.submit_retry_count++;
                    // The count is saved with the row, so it grows across passes; when a failure
                    // takes it from 9 to 10 the row is deleted instead of saved.
                    if (result.submit_retry_count >= 10) {
                        getInstance().delete(result);
                    } else {
                        getInstance().saveOrUpdate(result);
                    }

                    // The result leaves the in-memory list either way, so one pass tries each
                    // stored result at most once.
                    list.remove(result);
                    submitNext(list);
                }
            });
        }
    }

    @Override
    public void saveOrUpdate(Object entity) {
        try {
            super.saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delete(Object o) {
        try {
            super.delete(o);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
