/*
 * Token record that TokenDao stores and the login reply is parsed into; user_id is the key as the
 * server sent it, not a generated one.
 */
package zhl.common.oauth;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 登录令牌（OAuth 密码授权或第三方登录的结果）
 */
public class TokenEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@NoAutoIncrement
	public long user_id;
	public String access_token;
	public String refresh_token;
	public String token_type;
	/** 有效期（秒） */
	public int expires_in;
	/** 1：第三方登录 */
	public int accessLogin;
	/** 取得令牌的时间（秒） */
	public long currentTimestamp;
}
