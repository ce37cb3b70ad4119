/*
 * Tracks whether the app is in the foreground for every activity that extends this class, using
 * the static isForeground flag they all share. onCreate and onResume set the flag. onStop
 * recomputes it from the running process list and the screen state, passes it to AppStateHelper
 * and schedules AppInitializer's self-kill, which the next onResume cancels.
 */
package com.pelbelor.fep.aphone.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.tinker.AppInitializer;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.utils.Logger;

/**
 * 前后台统计
 */
public class ForegroundStatActivity extends BaseActivity
{
	private PowerManager powerManager;
	private String packageName;
	/**
	 * Static, so all subclasses share one value, and the latest onCreate, onResume or onStop of
	 * any of them decides it.
	 */
	public static boolean isForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 记录包名
		if (packageName == null)
		{
			packageName = getApplicationContext().getPackageName();
		}

		// 记录电源
		if (powerManager == null)
		{
			// Cached here because onStop dereferences it without a null check, so onStop depends
			// on onCreate having run first.
			powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
		}

		// 初始化
		markForeground();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// 初始化
		markForeground();

		AppInitializer.cancelKillSelf();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// 记录前后台状态
		isForeground = isAppInForeground();
		if (!isForeground)
		{
			Logger.log("StatisticsUtil", "进入后台");
		}

		// 检查是否是屏幕关闭导致后台
		if (!powerManager.isScreenOn() && isForeground)
		{
			Logger.log("StatisticsUtil", "锁屏进入后台");
			isForeground = false;
		}

		AppStateHelper.getInstance().onVisibilityChanged(isForeground);

		AppInitializer.scheduleKillSelf();

		super.onStop();
	}

	//+-------------------------------------------------------------------------

	/**
	 * 标记为前台
	 */
	private void markForeground()
	{
		if (!isForeground)
		{
			isForeground = true;
		}
	}

	/**
	 * 检查前后台状态
	 *
	 * @return 本应用进程是否在前台
	 */
	private boolean isAppInForeground()
	{
		ActivityManager activityManager =
				(ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// No process list means the app is treated as being in the background.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
		{
			// 本应用进程处于前台
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}

		return false;
	}
}
