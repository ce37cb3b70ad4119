/*
 * Reports reward events to the server and applies the result to the cached user. grantAward sends
 * the event's numeric code with its article and book ids. On a successful reply with a non-null
 * entity, it stores the new total gold through applyAwardResult. If the award itself is non-zero,
 * it then shows a toast on the UI thread and posts an IntValueEvent on EventBus. A failed request
 * is ignored. addGold changes the cached gold locally, without a request.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.RewardResultRequest;
import com.pelbelor.fep.aphone.entity.AwardResultEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.IntValueEvent;

import de.greenrobot.event.EventBus;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 * 发送奖励回调 <br/>
 */
public class AwardUtil {
    /**
     * code is the value sent to the server. SIGN_IN and SPOKEN_SCENE have no label in the toast
     * switch, so their toast starts directly with "获得了".
     */
    public enum AwardType {
        SIGN_IN(1), APP_SHARE(2), USER_INFO_CHANGE(3), UNIT_WORD_RECITE(4), SPOKEN_LESSON(5), SPOKEN_SCENE(6),
        PAPER_TEST(7), RESULT_SHARE(8), PK_SHARE(9), PK_WIN(10);
        public int code;

        AwardType(int i) {
            code = i;
        }
    }
    /**
     * AvatarPicker passes 0 for both ids when reporting USER_INFO_CHANGE.
     */
    public static void grantAward(final AwardType type, int article_id, int book_id) {
        RequestSender.send(RewardResultRequest.submitRewardResult(type.code, article_id, book_id), new RequestCallback() {

            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    final AwardResultEntity entity = (AwardResultEntity) response.getData();
                    if (entity != null) {
                        // The total from the server replaces the cached gold before the toast and
                        // event are produced.
                        applyAwardResult(entity);
                        OwnApplicationLike.getOauthApplicationContext();
                        if (entity.gold != 0) {
                            OwnApplicationLike.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    String typeString = "";
                                    switch (type) {
                                        case APP_SHARE:
                                        case RESULT_SHARE:
                                        case PK_SHARE:
                                            typeString = "本次分享";
                                            break;
                                        case UNIT_WORD_RECITE:
                                            typeString = "本次考一考";
                                            break;
                                        case SPOKEN_LESSON:
                                            typeString = "本次闯关";
                                            break;
                                        case PAPER_TEST:
                                            typeString = "本次测试";
                                            break;
                                        case PK_WIN:
                                            typeString = "今日任务:本次PK";
                                            break;
                                        case USER_INFO_CHANGE:
                                            typeString = "个人信息完善";
                                            break;
                                    }
                                    // gold is divided by 100 with integer division, so 250 shows
                                    // as 2 and any value under 100 shows as 0.
                                    CommonUtils.showToastMessage(OwnApplicationLike.getOauthApplicationContext(), typeString + "获得了" + entity.gold / 100 + "智慧币");
                                }
                            });
                            // The event is posted from the request callback's thread, outside the
                            // runnable, and carries the raw undivided gold.
                            EventBus.getDefault().post(new IntValueEvent(entity.gold));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Request request, String msg) {

            }
        });
    }

    /**
     * Overwrites the cached gold with the server total rather than adding to it. It needs a
     * logged-in user with non-null memberInfo, and saves the change back through loginUser.
     */
    public static void applyAwardResult(AwardResultEntity entity) {
        UserEntity userEntity = OwnApplicationLike.getUserInfo();
        userEntity.memberInfo.gold = entity.total_gold;
        OwnApplicationLike.loginUser(userEntity);
    }

    /**
     * Adds add, which may be negative, to the cached gold and saves it. Nothing is sent to the
     * server.
     */
    public static void addGold(int add){
        UserEntity userEntity = OwnApplicationLike.getUserInfo();
        userEntity.memberInfo.gold+=add;
        OwnApplicationLike.loginUser(userEntity);
    }
}
