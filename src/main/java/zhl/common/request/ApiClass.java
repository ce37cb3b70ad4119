/*
 * Field annotation kept at runtime; RequestSender.register reads it to map a static int request id
 * to its request class.
 */
package zhl.common.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记请求编号对应的请求类（见 {@link ApiConfig}）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiClass {
	Class<?> ApiClassName();
}
