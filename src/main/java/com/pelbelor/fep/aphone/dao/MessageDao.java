/*
 * Caches the current user's messages in the local database in three groups by type: 5, 6, and all
 * other types. Each group has a reader that returns the user's rows newest first by add_time. Each
 * group also has a replace method that deletes the group's rows before saving the new list, so
 * afterwards the group holds only the given messages. fetchMessageReadInfo asks the server for the
 * unread summary and stores it in preferences.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.util.AppPrefKeys;

import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

public class MessageDao extends BaseDao<MessageEn> {
    private static MessageDao instance;

    public MessageDao() {
        super(MessageEn.class);
    }


    /**
     * Synchronized, so concurrent first calls create one instance; the constructor is public, so
     * other instances can still be made directly.
     */
    public static synchronized MessageDao getInstance() {
        if (instance == null) {
            instance = new MessageDao();
        }

        return instance;
    }


    /**
     * Sends the request without waiting. Only a successful response with non-null data is stored
     * under KEY_ME_MESSAGE_INFO; failures and unsuccessful responses leave the stored value as it
     * was.
     */
    public static void fetchMessageReadInfo() {
        RequestSender.send(RequestFactory.create(ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    MessageEn.MsgReadInfo msgReadInfo = (MessageEn.MsgReadInfo) response.getData();
                    if(msgReadInfo != null){
                        AppPrefKeys.putObject(OwnApplicationLike.getOauthApplicationContext(), "KEY_ME_MESSAGE_INFO", msgReadInfo);
                    }
                }
            }

            @Override
            public void onFailure(Request request, String message) {

            }
        });
    }

    public List<MessageEn> getCachedMessages() {
        List<MessageEn> list = null;
        // Types 5 and 6 are left out here because each has its own reader and replace method.
        Selector sel = Selector.from(classT).where("type", "not in", new int[]{5, 6});
        sel.and("user_id", "=", OwnApplicationLike.getUserId());
        // Passing true sorts in descending order, so the newest add_time comes first.
        sel.orderBy("add_time", true);

        try {
            list = findAll(sel);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Deleting first keeps messages that are no longer in the new list from lingering; rows of
     * type 5 and 6 are not touched. If the delete fails, its error is printed and the save still
     * runs.
     */
    public void saveMessages(List<MessageEn> list) {
        deleteOtherMessages();
        try {
            saveOrUpdateAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same condition as getCachedMessages, so it removes exactly the rows that reader
     * returns.
     */
    private void deleteOtherMessages() {
        WhereBuilder where = WhereBuilder.b("type", "not in", new int[]{5, 6});
        where.and("user_id", "=", OwnApplicationLike.getUserId());
        try {
            delete(where);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public List<MessageEn> findMessagesOfType5() {
        List<MessageEn> list = null;
        Selector sel = Selector.from(classT).where("type", "=", 5);
        sel.and("user_id", "=", OwnApplicationLike.getUserId());
        sel.orderBy("add_time", true);

        try {
            list = findAll(sel);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Same delete-then-save pattern as saveMessages, limited to the current user's type 5 rows.
     */
    public void replaceMessagesOfType5(List<MessageEn> list) {
        deleteMessagesOfType5();
        try {
            saveOrUpdateAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteMessagesOfType5() {
        WhereBuilder where = WhereBuilder.b("type", "=", 5);
        where.and("user_id", "=", OwnApplicationLike.getUserId());
        try {
            delete(where);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<MessageEn> findMessagesOfType6() {
        List<MessageEn> list = null;
        Selector sel = Selector.from(classT).where("type", "=", 6);
        sel.and("user_id", "=", OwnApplicationLike.getUserId());
        sel.orderBy("add_time", true);

        try {
            list = findAll(sel);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Same delete-then-save pattern, limited to the current user's type 6 rows.
     */
    public void replaceMessagesOfType6(List<MessageEn> list) {
        deleteMessagesOfType6();
        try {
            saveOrUpdateAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteMessagesOfType6() {
        WhereBuilder where = WhereBuilder.b("type", "=", 6);
        where.and("user_id", "=", OwnApplicationLike.getUserId());
        try {
            delete(where);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows with id 0 are skipped. Otherwise is_read is set to 1 on the passed object before the
     * write, so the caller's copy reads as read even if the save fails.
     */
    public synchronized void markAsRead(MessageEn me) {
        if (me.id != 0) {
            try {
                me.is_read = 1;
                saveOrUpdate(me);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }


}
