/*
 * Base for the per-id request classes. The static create looks up the class registered for an id,
 * makes an instance through its public no-argument constructor, and stamps the id on the Request
 * that instance builds.
 */
package zhl.common.request;

/**
 * 所有请求类的基类：每个请求编号对应一个子类（见 ApiConfig），子类实现 {@link #create(Object...)}
 */
public abstract class RequestFactory {

	/**
	 * 按编号生成请求：找到登记的请求类，以 args 调用其 create，再记下编号
	 *
	 * @throws IllegalArgumentException 编号未登记
	 */
	public static Request create(Integer id, Object... args) {
		Class<?> apiClass = RequestSender.getApiClass(id);
		if (apiClass == null) {
			// Ids must be registered through RequestSender.register before they are used.
			throw new IllegalArgumentException("unregistered request id " + id);
		}
		RequestFactory factory;
		try {
			factory = (RequestFactory) apiClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + apiClass.getName(), e);
		}
		Request request = factory.create(args);
		request.setType(id);
		return request;
	}

	public abstract Request create(Object... args);
}
