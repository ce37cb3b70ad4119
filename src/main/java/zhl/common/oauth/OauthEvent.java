/*
 * Event that carries the message to show when the server rejects the login token.
 */
package zhl.common.oauth;

/**
 * 登录失效（服务器拒绝令牌），经 EventBus 发出，界面提示重新登录
 */
public class OauthEvent {

	private final String message;

	public OauthEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
