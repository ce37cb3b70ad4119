/*
 * Application class that only passes its Tinker settings up to TinkerApplication, which creates
 * the delegate named by delegateClassName and forwards lifecycle calls to it.
 */
package zhl.common.oauth;

import com.tencent.tinker.loader.app.TinkerApplication;

/**
 * 应用入口：TinkerApplication 按类名创建应用委托（{@link OauthApplicationLike} 的子类）并把生命周期转给它。
 */
public class OauthApplication extends TinkerApplication {

	public OauthApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
							boolean tinkerLoadVerifyFlag) {
		super(tinkerFlags, delegateClassName, loaderClassName, tinkerLoadVerifyFlag);
	}
}
