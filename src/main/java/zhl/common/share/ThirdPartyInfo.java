/*
 * Serializable bundle of a QQ or WeChat login profile; phone, password and code stay null until a
 * phone is bound.
 */
package zhl.common.share;

import java.io.Serializable;

/**
 * 第三方（QQ / 微信）登录得到的用户信息；绑定手机时补上手机号、密码和验证码
 */
public class ThirdPartyInfo implements Serializable {

	/**
	 * A fixed serial version keeps serialized copies readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public String openId;
	public String unionId;
	/** 平台的自定义参数（提交为 app_id） */
	public String extra;
	public String accessToken;
	public String refreshToken;
	public long expiration;
	public String name;
	public String iconUrl;
	/** 0 未知，1 男，2 女 */
	public int gender;
	public String province;
	public String city;
	public String country;
	public String phone;
	public String password;
	public String code;
}
