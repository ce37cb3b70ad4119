/*
 * Keeps login state in statics. The token comes from TokenDao, while the user object and the last
 * account name come from preferences. onCreate loads the token and user, so the getters reflect
 * stored state only after it has run. Every token change goes through setToken, which also pushes
 * the user id and access token into RequestSender, so later requests carry the bearer header and
 * their cache is keyed by user. A login counts only when there is both a non-empty access token
 * and a user object.
 */
package zhl.common.oauth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lidroid.xutils.exception.DbException;
import com.tencent.tinker.loader.app.ApplicationLike;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.HashUtils;
import zhl.common.utils.PreferenceUtils;
import zhl.common.utils.ServerConfig;

/**
 * 应用委托（由 {@link OauthApplication} 创建）：保存登录状态——令牌、用户、登录账号。
 */
public class OauthApplicationLike extends ApplicationLike {

	private static final String KEY_LOGIN_NAME = "KEY_COMMON_LOGINNAME";
	private static final String KEY_USER = "KEY_COMMON_USER";

	private static Context context;
	private static TokenEntity token;
	private static Object userEntity;

	public OauthApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
								long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
		super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime,
				tinkerResultIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept because the static helpers below use it without being
		// given a context.
		context = getApplication();
		try {
			// A database failure leaves the token unset, which reads as logged out.
			setToken(TokenDao.getInstance(context).find());
		} catch (DbException e) {
			e.printStackTrace();
		}
		userEntity = PreferenceUtils.getObject(context, KEY_USER);
	}

	public static Context getOauthApplicationContext() {
		return context;
	}

	/** 当前令牌，未登录时为空令牌（不为 null） */
	public static TokenEntity getToken() {
		// Returns a new empty TokenEntity when none is set, so callers can read fields without a
		// null check; getUserId then gives 0 and access_token is null.
		return token != null ? token : new TokenEntity();
	}

	public static long getUserId() {
		return getToken().user_id;
	}

	/** 登录用户的资料，未登录时为 null */
	public static Object getUserEntity() {
		return userEntity;
	}

	public static boolean isLogin() {
		// Both halves are required: a token without a saved user, or a user without a token,
		// counts as logged out.
		return !TextUtils.isEmpty(getToken().access_token) && userEntity != null;
	}

	/** 保存登录用户的资料（Serializable） */
	public static void loginUser(Object user) {
		userEntity = user;
		// Also written to preferences so that onCreate can restore it on the next start.
		PreferenceUtils.putObject(context, KEY_USER, user);
	}

	/** 退出登录：清除令牌和用户资料 */
	public static void loginOut(Context ctx) {
		// Going through setToken also resets RequestSender's session to user 0 with no token.
		setToken(null);
		userEntity = null;
		// The last login account name is kept; only the token and the user are cleared.
		PreferenceUtils.remove(ctx, KEY_USER);
		try {
			TokenDao.getInstance(ctx).deleteAll();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** 上次登录的账号 */
	public static String getLoginAccount() {
		return PreferenceUtils.getString(context, KEY_LOGIN_NAME);
	}

	/**
	 * 账号密码登录（OAuth 密码授权，在调用线程同步执行）。成功时保存令牌和账号。
	 *
	 * @param config 提供客户端编号和密钥的请求配置（GenericRequest）
	 * @param rememberPwd 记住密码（只记住账号，密码不保存）
	 * @return data 为是否成功，message 为失败原因
	 */
	public static Response<Boolean> loginOauth(Context ctx, String account, String password, Response<?> config,
											   boolean rememberPwd) {
		// Starts out as a failure, so every early return reports data false.
		Response<Boolean> result = new Response<Boolean>();
		result.setData(false);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("grant_type", "password");
		params.put("username", account);
		// 与注册时一样提交密码的大写 md5
		params.put("password", HashUtils.md5(password).toUpperCase());
		params.put("client_id", config.getClientId());
		params.put("client_secret", config.getAppKey());
		params.put("op_path", "oauth.token");
		Response<TokenEntity> reply = new Response<TokenEntity>(TokenEntity.class);
		try {
			// Runs on the calling thread; any IOException, which includes Request's
			// HttpStatusException for a non-200 status, maps to the network message, and a
			// RuntimeException from parsing maps to the parse message.
			reply.setRawContent(config.createRequest(params, ServerConfig.getBaseUrl()).execute());
		} catch (IOException e) {
			result.setMessage("网络请求失败，请检查您的网络设置");
			return result;
		} catch (RuntimeException e) {
			result.setMessage("返回数据无法解析！");
			return result;
		}
		// The server's code and message are copied even on failure, so the caller can show the
		// reason.
		result.setCode(reply.getCode());
		result.setMessage(reply.getMessage());
		// Success needs code 0, a token object and a non-empty access token; a code-0 reply
		// without a token still fails.
		if (reply.isSuccess() && reply.getData() != null && !TextUtils.isEmpty(reply.getData().access_token)) {
			TokenEntity entity = reply.getData();
			// Recorded in seconds, the same unit as expires_in.
			entity.currentTimestamp = System.currentTimeMillis() / 1000;
			// Saves the token to the database and sets it, which updates RequestSender's session.
			LoginManager.login(ctx, true, entity);
			PreferenceUtils.putString(ctx, KEY_LOGIN_NAME, account);
			result.setData(true);
		} else if (TextUtils.isEmpty(result.getMessage())) {
			result.setMessage("登录失败，请重试");
		}
		return result;
	}

	/** 保存登录结果（密码登录和第三方登录共用） */
	public static class LoginManager {

		/**
		 * A false success does nothing, so callers can pass a third-party result straight in; the
		 * in-memory token is set even if the database save fails.
		 */
		public static void login(Context ctx, boolean success, TokenEntity entity) {
			if (!success) {
				return;
			}
			try {
				TokenDao.getInstance(ctx).save(entity);
			} catch (DbException e) {
				e.printStackTrace();
			}
			setToken(entity);
		}
	}

	/**
	 * The single point for token changes; RequestSender is updated through getToken, so a null
	 * entity yields user 0 and no token.
	 */
	private static void setToken(TokenEntity entity) {
		token = entity;
		RequestSender.setSession(getUserId(), getToken().access_token);
	}
}
