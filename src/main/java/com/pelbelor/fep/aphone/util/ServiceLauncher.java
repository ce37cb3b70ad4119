/*
 * Starts a Service and keeps it relaunched with a repeating alarm, stops both, and checks through
 * ActivityManager whether the Service is running. scheduleService and cancelService build the same
 * intent, with the class name as its action, so an alarm set by one is found and cancelled by the
 * other.
 */
package com.pelbelor.fep.aphone.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

/**
 * 用于管理Service的启动、关闭和检测、
 */
public class ServiceLauncher
{
    /**
     * 用于启动Service，并且Service将会被按intervalSeconds指定的循环时间间隔被启动
     * <p>
     * 启动的service,应当检查当前更新的时间，和上次更新的时间间隔
     *
     * @param context         上下文
     * @param intervalSeconds 时间间隔，即每间隔多长时间激发一次Service
     * @param cls             需要开启的Service
     */
    public static void scheduleService(Context context, int intervalSeconds, Class<?> cls)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);

        // The action makes this intent match the one built in cancelService, so
        // PendingIntent.getService returns the same pending intent there.
        intent.setAction(cls.getName());

        // This runs only when the Service is not already running; otherwise it neither starts the
        // Service nor reschedules it.
        if (!isServiceRunning(context, cls))
        {
            context.startService(intent);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first alarm is due immediately. ELAPSED_REALTIME alarms do not wake the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), intervalSeconds * 1000, pendingIntent);
        }
    }

    /**
     * 停止循环启动指定的Service
     *
     * @param context
     * @param cls     要停止的Service类
     */
    public static void cancelService(Context context, Class<?> cls)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(cls.getName());
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);

        try
        {
            if (isServiceRunning(context, cls))
            {
                Intent mBindIntent = new Intent(context, cls);
                // The Service is stopped after its alarm is cancelled, so the alarm does not start
                // it again.
                context.stopService(mBindIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 检测某个Service类是否在运行
     *
     * @param context
     * @param cls     要检查的Service类
     * @return 是否存在
     */
    public static boolean isServiceRunning(Context context, Class<?> cls)
    {
        // 判断服务是否开启
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class names of the running services; a null or empty list gives false.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        if (null != runningService && 0 != runningService.size())
        {
            for (int i = 0; i < runningService.size(); i++)
            {
                if (runningService.get(i).service.getClassName().equals(cls.getName()))
                    return true;
            }
            return false;
        }
        return false;
    }
}
