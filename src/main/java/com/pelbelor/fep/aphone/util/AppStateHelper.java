/*
 * Polls the server for a robot PK match on a daemon Timer and launches PKRobotActivity when one is
 * found. onStart begins polling and resumes from the seconds left, which are saved in preferences.
 * onStop, or hiding the app, saves what is left and cancels the timer. A found PK stops polling
 * and starts at once if the delay flag is clear and the app is in the foreground. Otherwise it
 * waits in robotPk until setDelayFlag or onVisibilityChanged calls startSavedPk, which launches it
 * after a random delay. The polling task and the lifecycle calls read and write the same fields.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.study.PKRobotActivity;
import com.pelbelor.fep.aphone.entity.RobotPkEntity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

public class AppStateHelper
{
    private static final String TAG = "PKPolingUtil";
    public static AppStateHelper instance;
    /**
     * When true, a found PK is held instead of started, and setDelayFlag re-checks the held PK
     * each time the flag flips.
     */
    private boolean delayFlag = false;
    // 有保存的果冻大战的PK 可开始
    private boolean hasSavedPk = false;
    // 20分钟轮询一次
    private int intervalSec = 60 * 20;
    // 上次轮询的时间
    private long lastPollTime;
    public Timer timer;
    /**
     * Seconds until the next poll, counted from lastPollTime. It is loaded from preferences when
     * polling starts, reset to intervalSec after an empty poll, and used by onStop to save the
     * remainder.
     */
    private int totalTimeSec = intervalSec;
    /**
     * The PK found by the last successful poll. It is cleared after PKRobotActivity starts, so the
     * same PK launches only once.
     */
    private RobotPkEntity robotPk;
    private boolean isRobot = false;
    private boolean polling = false;

    private AppStateHelper()
    {
        Logger.debug(TAG, "create total time " + totalTimeSec);
    }

    public static AppStateHelper getInstance()
    {
        if (null == instance)
        {
            instance = new AppStateHelper();
        }

        return instance;
    }

    public void onStart()
    {
        // 首页启动, 应用在前台: 保存的PK可开始; 启动轮询(接着上次剩下的时间)
        hasSavedPk = true;
        startPolling();
    }

    private void startPolling()
    {
        if (null == timer)
        {
            polling = true;
            // 启动轮询
            Logger.info(TAG, "start intervalSec" + intervalSec);
            totalTimeSec = AppPrefKeys.getInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_POLING_OK_TIME", intervalSec);
            Logger.info(TAG, "startPoling" + totalTimeSec);
            lastPollTime = System.currentTimeMillis();
            timer = new Timer(true);
            // The first run waits the saved remainder, so a saved 0 fires at once, and later runs
            // repeat every 1200 s. Timer(true) runs on a daemon thread.
            timer.schedule(new PollingTask(), totalTimeSec * 1000, intervalSec * 1000);
        }
    }

    public void onStop()
    {
        // 记下距下次轮询的剩余时间, 下次启动轮询时接着计时
        if (polling)
        {
            // Example: with totalTimeSec 1200, stopping 300 s after lastPollTime saves 900. If
            // more time than totalTimeSec has passed, 0 is saved and the next start polls at once.
            // Nothing is saved when polling is false, e.g. after a PK was found.
            AppPrefKeys.putInt(OwnApplicationLike.getOauthApplicationContext(), "KEY_POLING_OK_TIME",
                    Math.max(0, totalTimeSec - (int) ((System.currentTimeMillis() - lastPollTime) / 1000)));
        }
        stopPolling();
    }

    public void stopPolling()
    {
        Logger.info(TAG, "stop");
        polling = false;
        if (null != timer)
        {
            timer.cancel();
            timer = null;
        }
    }

    public void setDelayFlag(boolean value)
    {
        if (value != delayFlag)
        {
            Logger.info(TAG, "setDelayFlag" + value);
            delayFlag = value;
            // Clearing the flag may start a held PK, while setting it makes startSavedPk do
            // nothing.
            startSavedPk();
        }
    }

    public void onVisibilityChanged(boolean isVisible)
    {
        // 在后台时暂存找到的PK(停止轮询), 回到前台再开始
        hasSavedPk = isVisible;
        if (isVisible)
        {
            startSavedPk();
        }
        else
        {
            // Hiding stops polling and saves the remainder. Becoming visible again does not
            // restart polling; only onStart does.
            onStop();
        }
    }

    private void startSavedPk()
    {
        // Three conditions must all hold: no delay, the app visible, and a PK waiting. The delay
        // is nextInt(240000) + 30000, i.e. 30000 to 269999 ms.
        if (!delayFlag && null != robotPk && hasSavedPk)
        {
            Logger.info(TAG, "startSavedPK");
            // 延迟30-270秒开始
            postPkDelayed(new Random().nextInt(60 * 4 * 1000) + 30 * 1000);
        }
    }

    public void setRobotMode(boolean isRobot)
    {
        this.isRobot = isRobot;
    }

    private void postPkDelayed(int delayMs)
    {
        OwnApplicationLike.runOnUIThreadDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // 再次检验
                if (!delayFlag && hasSavedPk && null != robotPk)
                {
                    // The conditions are checked again because the flag or the visibility may
                    // change during the delay. Clearing robotPk afterwards stops later posts from
                    // launching it again.
                    PKRobotActivity.start(OwnApplicationLike.getOauthApplicationContext(), robotPk, isRobot);
                    robotPk = null;
                }
            }
        }, delayMs);
    }

    /**
     * Each run sends one ROBOT_PK_USER_REQUEST. Failures and unsuccessful responses change
     * nothing, so the timer just polls again at the next interval.
     */
    private class PollingTask extends TimerTask
    {

        @Override
        public void run()
        {
            // 发送请求
            RequestSender.send(RequestFactory.create(ApiRegistry.ROBOT_PK_USER_REQUEST), new RequestCallback()
            {
                @Override
                public void onSuccess(Request request, Response response)
                {
                    if (response.isSuccess())
                    {
                        // A PK counts only when be_pk_uid and lesson_id are both non-zero, and
                        // polling then stops. If the flag is set or the app is in the background,
                        // the PK stays in robotPk for startSavedPk.
                        robotPk = (RobotPkEntity) response.getData();
                        // 如果有待邀请的果冻大战
                        if (null != robotPk && robotPk.be_pk_uid != 0 && robotPk.lesson_id != 0)
                        {
                            // 轮询完毕
                            stopPolling();
                            // 判断延迟标志
                            if (!delayFlag && ForegroundStatActivity.isForeground)
                            {
                                postPkDelayed(0);
                            }

                        }
                        else
                        {
                            // 继续轮询
                            totalTimeSec = intervalSec;
                            // The countdown restarts from this poll, so onStop saves the time left
                            // until the next one.
                            lastPollTime = System.currentTimeMillis();
                            Logger.debug(TAG, "time reset");
                            robotPk = null;
                        }
                    }
                }

                @Override
                public void onFailure(Request request, String message)
                {
                }
            });
        }
    }
}
