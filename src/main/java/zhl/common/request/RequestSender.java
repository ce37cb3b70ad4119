/*
 * Runs requests on a four-thread pool and posts their results to the main thread. Each request
 * stays in a pending list from send until its result is handled, and that list is what cancelByTag
 * walks. A canceled request that has already started still runs, but its callback is dropped.
 * Replies are cached per url, user and parameters: a fresh cache file can be served without the
 * network, and after a network or server failure a cached reply is offered instead. setSession
 * must hold the current login so that the token and the cache key follow the user.
 */
package zhl.common.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.network.CacheConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;
import zhl.common.oauth.OauthEvent;
import zhl.common.utils.HashUtils;
import zhl.common.utils.JsonHp;

/**
 * 发送请求：后台线程执行，主线程回调；按标签取消；按 {@link CacheConfig} 读写回复缓存。
 */
public class RequestSender {

	static final String MSG_TIMEOUT = "网络连接超时";
	static final String MSG_NETWORK = "网络请求失败，请检查您的网络设置";
	static final String MSG_SERVER = "数据请求失败，请重试！";
	static final String MSG_PARSE = "返回数据无法解析！";
	static final String MSG_TOKEN = "登录已失效，请重新登录";

	private static Context context;
	private static long userId;
	private static String accessToken;
	/**
	 * A fixed pool of four, so at most four requests run at once and the rest wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Filled by register; an id missing here makes RequestFactory.create throw.
	 */
	private static final Map<Integer, Class<?>> apiClasses = new HashMap<Integer, Class<?>>();
	/**
	 * Guarded by its own lock because send, cancelByTag and finish run on different threads.
	 */
	private static final List<Request> pending = new ArrayList<Request>();

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	static Context getContext() {
		return context;
	}

	/** 当前登录的用户和令牌（登录状态变化时由 OauthApplicationLike 设置）：请求带上令牌，缓存按用户区分 */
	public static void setSession(long uid, String token) {
		userId = uid;
		accessToken = token;
	}

	static String getAccessToken() {
		return accessToken;
	}

	/** 读取配置类中以 {@link ApiClass} 标注的 static int 常量：编号 → 请求类 */
	public static void register(Class<? extends ApiConfig> config) {
		// getFields returns public fields only, inherited ones included; a later field with the
		// same id replaces the earlier class.
		for (Field field : config.getFields()) {
			ApiClass api = field.getAnnotation(ApiClass.class);
			// Instance fields are skipped even when annotated, because getInt(null) needs a static
			// field.
			if (api != null && Modifier.isStatic(field.getModifiers())) {
				try {
					apiClasses.put(field.getInt(null), api.ApiClassName());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	static Class<?> getApiClass(int id) {
		return apiClasses.get(id);
	}

	public static void send(Request request) {
		send(request, null);
	}

	public static void send(Request request, RequestCallback callback) {
		send(request, callback, request.getCacheConfig());
	}

	public static void send(final Request request, final RequestCallback callback, final CacheConfig config) {
		synchronized (pending) {
			pending.add(request);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				perform(request, callback, config);
			}
		});
	}

	/** 取消标签相同的请求（界面销毁时），它们不再回调 */
	public static void cancelByTag(Object tag) {
		synchronized (pending) {
			for (Request request : pending) {
				// A null tag cancels nothing, and requests are matched with equals.
				if (tag != null && tag.equals(request.getTag())) {
					request.cancel();
				}
			}
		}
	}

	public static void clearCache() {
		File[] files = cacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private static void perform(Request request, RequestCallback callback, CacheConfig config) {
		// Canceled before starting: it leaves pending without any callback.
		if (request.isCanceled()) {
			finish(request);
			return;
		}
		// Cache reads, whether as a shortcut or as a fallback, happen only under the DEFAULT
		// policy, but a successful reply is written whenever a config is present.
		boolean useCache = config != null && config.getCachePolicy() == CacheConfig.CachePolicy.DEFAULT;
		File cache = config != null ? cacheFile(request) : null;
		// The cache replaces the network call only in CACHE mode and while the file is younger
		// than maxAge seconds; with maxAge 60, a file written 45 seconds ago is used.
		if (useCache && config.getCacheMode() == CacheConfig.CacheMode.CACHE && cache.exists()
				&& System.currentTimeMillis() - cache.lastModified() < config.getMaxAge() * 1000L) {
			String content = readCache(cache);
			// A cache file that cannot be read or parsed falls through to the network.
			if (content != null && deliverContent(request, callback, content)) {
				return;
			}
		}
		String content;
		try {
			content = request.execute();
		} catch (SocketTimeoutException e) {
			failOrCached(request, callback, useCache ? cache : null, MSG_TIMEOUT);
			return;
		} catch (Request.HttpStatusException e) {
			// A 401 posts an OauthEvent for the UI and never falls back to the cache.
			if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				EventBus.getDefault().post(new OauthEvent(MSG_TOKEN));
				deliverFailure(request, callback, MSG_TOKEN);
			} else {
				// Other non-200 statuses may still be answered from the cache.
				failOrCached(request, callback, useCache ? cache : null, MSG_SERVER);
			}
			return;
		} catch (IOException e) {
			failOrCached(request, callback, useCache ? cache : null, MSG_NETWORK);
			return;
		}
		// Only replies that parse and have code 0 are cached, so an error reply never replaces a
		// good cached copy.
		if (deliverContent(request, callback, content)) {
			if (config != null && request.getResponse().isSuccess()) {
				writeCache(cache, content);
			}
		} else {
			deliverFailure(request, callback, MSG_PARSE);
		}
	}

	/** 网络失败时，缓存策略允许且有缓存则交付缓存的回复 */
	private static void failOrCached(Request request, RequestCallback callback, File cache, String message) {
		// A null cache means the policy does not allow a fallback.
		String content = cache != null && cache.exists() ? readCache(cache) : null;
		// If the cached reply does not parse either, the original failure message is delivered.
		if (content == null || !deliverContent(request, callback, content)) {
			deliverFailure(request, callback, message);
		}
	}

	/** 解析回复并交付；回复无法解析时返回 false */
	private static boolean deliverContent(final Request request, final RequestCallback callback, String content) {
		final Response<?> response = request.getResponse();
		try {
			// Parsing fills the request's Response object in place, so one Response must not serve
			// two requests running at the same time.
			response.setRawContent(content);
		} catch (RuntimeException e) {
			return false;
		}
		// The listener runs on the worker thread before the main-thread post, and is skipped if
		// the request was canceled by then.
		if (request.getOnResponseListener() != null && !request.isCanceled()) {
			request.getOnResponseListener().onResponse(response);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// finish removes the request from pending and reports whether it is still live, so
				// a cancel right up to this point suppresses the callback.
				if (finish(request) && callback != null) {
					callback.onSuccess(request, response);
				}
			}
		});
		return true;
	}

	private static void deliverFailure(final Request request, final RequestCallback callback, final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (finish(request) && callback != null) {
					callback.onFailure(request, message);
				}
			}
		});
	}

	/** 请求结束：移出待办；已取消则返回 false */
	private static boolean finish(Request request) {
		synchronized (pending) {
			pending.remove(request);
		}
		// Removal also happens for canceled requests, so pending does not keep them.
		return !request.isCanceled();
	}

	private static File cacheDir() {
		File dir = new File(context.getCacheDir(), "request");
		// Created on demand, so the directory exists before any read or write.
		dir.mkdirs();
		return dir;
	}

	/** 缓存键：地址 + 用户 + 排序后的参数 */
	private static File cacheFile(Request request) {
		// The user id is part of the key, so different logins never share cached replies, and the
		// sorted params make the file name independent of map order.
		String key = request.getUrl() + "|" + userId + "|"
				+ JsonHp.getGson().toJson(new TreeMap<String, Object>(request.getParams()));
		return new File(cacheDir(), HashUtils.md5(key));
	}

	private static String readCache(File file) {
		try {
			return new String(Request.readAll(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	private static void writeCache(File file, String content) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A partly written file is deleted, so a truncated reply is never read back.
			file.delete();
		}
	}
}
