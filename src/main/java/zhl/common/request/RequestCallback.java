package zhl.common.request;

/**
 * 请求结果回调，在主线程执行
 */
public interface RequestCallback {

	/** 收到并解析了服务器的回复（code 不为 0 时 response.isSuccess() 为 false） */
	void onSuccess(Request request, Response response);

	/** 网络错误、回复无法解析或登录失效 */
	void onFailure(Request request, String message);
}
