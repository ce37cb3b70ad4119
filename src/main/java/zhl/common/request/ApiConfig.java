package zhl.common.request;

/**
 * 请求配置基类：子类以 {@link ApiClass} 标注的 static int 常量登记请求编号，
 * 由 {@link RequestSender#register(Class)} 读取
 */
public abstract class ApiConfig {
}
