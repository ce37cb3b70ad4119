package zhl.common.utils;

/**
 * 服务器地址。所有地址都来自一个设置：系统属性 {@value #PROPERTY}（启动命令和测试把它指向本机的替身服务器），
 * 未设置时为本机 {@value #DEFAULT_URL}。
 */
public class ServerConfig {

	public static final String PROPERTY = "backend.url";
	static final String DEFAULT_URL = "http://127.0.0.1:8765";

	/** 接口地址（按 op_path 拼接路径） */
	public static String getBaseUrl() {
		String url = System.getProperty(PROPERTY);
		return url == null || url.length() == 0 ? DEFAULT_URL : url;
	}

	/** 按 op 名称调用的接口地址 */
	public static String getOpBaseUrl() {
		return getBaseUrl() + "/op";
	}

	/** 上传地址（按 op_path 拼接路径） */
	public static String getPathBaseUrl() {
		return getBaseUrl();
	}

	/** 接口主机（拼接以 / 开头的路径） */
	public static String getApiHost() {
		return getBaseUrl();
	}
}
