package zhl.common.oauth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 应用入口：按类名创建应用委托（{@link OauthApplicationLike} 的子类）并把生命周期转给它
 * （Tinker 式，补丁加载由委托处理）。
 */
public class OauthApplication extends Application {

	private final int tinkerFlags;
	private final String delegateClassName;
	private final boolean tinkerLoadVerifyFlag;
	private final long applicationStartElapsedTime = SystemClock.elapsedRealtime();
	private final long applicationStartMillisTime = System.currentTimeMillis();
	private OauthApplicationLike delegate;

	public OauthApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
							boolean tinkerLoadVerifyFlag) {
		this.tinkerFlags = tinkerFlags;
		this.delegateClassName = delegateClassName;
		this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			delegate = (OauthApplicationLike) Class.forName(delegateClassName)
					.getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
					.newInstance(this, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
							applicationStartMillisTime, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + delegateClassName, e);
		}
		delegate.onBaseContextAttached(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		delegate.onCreate();
	}
}
