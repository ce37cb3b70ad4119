/*
 * Builds the request that submits third-party account binding data. It takes the phone, an
 * optional password, the verification code and the third-party profile fields from a
 * ThirdPartyInfo, adds a fixed client id and business id, and parses the reply into
 * ThreeIsBindEntity.
 */
package com.pelbelor.fep.aphone.api;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ThreeIsBindEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;

import java.util.HashMap;

import zhl.common.request.Request;

public class BindThirdPartyRequest extends zhl.common.request.RequestFactory {

	public static Request bindThirdParty(zhl.common.share.ThirdPartyInfo info) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("phone", info.phone);
		// TextUtils.isEmpty is true for both null and "", so in either case the password key is
		// left out of the map instead of being sent empty.
		if (!TextUtils.isEmpty(info.password)) {
			// Only the result of CommonUtils.toMd5Upper is put in the map; the password as given
			// is never added.
			params.put("password", CommonUtils.toMd5Upper(info.password));
		}
		params.put("code", info.code);
		// The app_id value is taken from info.extra.
		params.put("app_id", info.extra);
		params.put("open_id", info.openId);
		params.put("access_token", info.accessToken);
		params.put("refresh_token", info.refreshToken);
		params.put("expiration", info.expiration);
		params.put("name", info.name);
		params.put("icon_url", info.iconUrl);
		params.put("sex", info.gender);
		params.put("province", info.province);
		params.put("city", info.city);
		params.put("country", info.country);
		params.put("op_path", "information.userinfo.submitbindinginfo");
		// These match GenericRequest.getClientId and getBusinessId, and here they also travel as
		// ordinary body parameters.
		params.put("client_id", "gjeng");
		params.put("business_id", Integer.valueOf(12));
		TypeToken<ThreeIsBindEntity> typeToken = new TypeToken<ThreeIsBindEntity>() {
		};
		// Uses request rather than requestWithHostF, but in GenericRequest both call createRequest
		// with ServerConfig.getBaseUrl().
		return new GenericRequest<>(typeToken).request(params);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be a ThirdPartyInfo; create only delegates to the static builder.
		return bindThirdParty((zhl.common.share.ThirdPartyInfo) params[0]);
	}

}
