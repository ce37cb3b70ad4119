/*
 * Refreshes the logged-in user's profile and then the membership, as a chain of two requests that
 * share one anonymous callback. The profile reply replaces the cached user, with the ABC member
 * info carried over from the current cached user, and then triggers the membership request. The
 * membership reply is attached to the cached user, saved through loginUser and reported to the
 * single static callback if one is set. Failures and unsuccessful or empty replies end the chain
 * without any notification.
 */
package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.UserMemberEntity;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 * 刷新已登录用户的资料（请求 2）和会员信息（请求 60），保存后通知设置的回调
 */
public class UserSessionManager {

    /**
     * Only one listener is kept: setCallback replaces any earlier one, and passing null turns
     * notification off.
     */
    private static UserInfoCallback callback;

    public interface UserInfoCallback {
        void onUserInfoUpdated();
    }

    public static void setCallback(UserInfoCallback userInfoCallback) {
        callback = userInfoCallback;
    }

    public static void refreshUserInfo() {
        RequestSender.send(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (!response.isSuccess() || response.getData() == null) {
                    return;
                }
                // The same callback handles both requests, so the request type decides which step
                // this is; any other type is treated as the membership reply.
                if (request.getType() == ApiRegistry.STUDENT_INFO_REQUEST) {
                    // the ABC levels may have come in (request 417) since the reply was read
                    ((UserEntity) response.getData()).abcMemberInfo = OwnApplicationLike.getUserInfo().abcMemberInfo;
                    OwnApplicationLike.loginUser((UserEntity) response.getData());
                    // Passing this reuses the anonymous callback for the second step, whose reply
                    // lands in the else branch.
                    RequestSender.send(RequestFactory.create(ApiRegistry.USER_MEMBER_INFO_REQUEST, 1), this);
                } else {
                    UserEntity user = OwnApplicationLike.getUserInfo();
                    user.memberInfo = (UserMemberEntity) response.getData();
                    OwnApplicationLike.loginUser(user);
                    // The callback runs only after both steps have succeeded.
                    if (callback != null) {
                        callback.onUserInfoUpdated();
                    }
                }
            }

            @Override
            public void onFailure(Request request, String message) {
            }
        });
    }
}
