/*
 * Singleton DAO over the token table, which stores at most one token by clearing the table before
 * each save.
 */
package zhl.common.oauth;

import android.content.Context;

import com.lidroid.xutils.db.DAOImpl;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

/**
 * 保存当前登录的令牌（只保留一条）
 */
public class TokenDao extends DAOImpl<TokenEntity> {

	private static TokenDao instance;

	private TokenDao(Context context) {
		super(context, TokenEntity.class, "zhl_oauth.db");
	}

	public static synchronized TokenDao getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton holds no activity.
			instance = new TokenDao(context.getApplicationContext());
		}
		return instance;
	}

	public void save(TokenEntity token) throws DbException {
		// Deleting first keeps a single row even when the new token has a different user_id key.
		deleteAll();
		saveOrUpdate(token);
	}

	public TokenEntity find() throws DbException {
		return findFirst(Selector.from(TokenEntity.class));
	}
}
