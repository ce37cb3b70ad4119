/*
 * Builds the request that asks the server for a verification code for a phone number, and sends a
 * device id with it. The id comes from the device when it can be read. Otherwise a random id is
 * made once, kept in app preferences and reused on later calls, so the same install keeps sending
 * the same value.
 */
package com.pelbelor.fep.aphone.api;

import android.content.Context;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.utils.DeviceUtils;
import zhl.common.utils.HashUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * 获取验证码
 * 
 */
public class ApplyRegisterRequest extends RequestFactory
{

	public static Request createApplyRegisterRequest(UserEntity params)
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("phone", params.phone);
		args.put("device_id", generateDeviceId());
		args.put("type", params.requestType);
		args.put("op_path", "message.security.applyregist");
		// The reply body is read as a plain String.
		GenericRequest<String> req = new GenericRequest<String>(String.class);
		
		return req.request(args);
	}
	
	private static String generateDeviceId()
	{
		String deviceId = "";
		try
		{
			// If reading the device id throws, a tip toast is posted to the UI thread, and the
			// stored fallback below supplies the id.
			deviceId = DeviceUtils.getDeviceId(OwnApplicationLike.getOauthApplicationContext());
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// 运行在主线程
			OwnApplicationLike.runOnUIThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					CommonUtils.showToast(OwnApplicationLike.getOauthApplicationContext(), R.string.req_permision_tip);
				}
			});
			
		}
		
		// 取不到设备号时使用本地保存的随机UUID
		if (CommonUtils.isBlank(deviceId))
		{
			Context context = OwnApplicationLike.getOauthApplicationContext();
			// An id saved by an earlier call is reused, so the value stays the same across
			// requests.
			deviceId = AppPrefKeys.getString(context, "GetValidateCode_getRegister_UUID");
			if (CommonUtils.isBlank(deviceId))
			{
				try
				{
					// With nothing saved yet, a new random UUID is hashed and saved; if hashing
					// throws, the raw UUID is saved instead.
					deviceId = HashUtils.hash(UUID.randomUUID().toString());
					AppPrefKeys.putString(context, "GetValidateCode_getRegister_UUID", deviceId);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					deviceId = UUID.randomUUID().toString();
					AppPrefKeys.putString(context, "GetValidateCode_getRegister_UUID", deviceId);
				}
			}
		}
		return deviceId;
	}

	@Override
	public Request create(Object... args)
	{
		// Expects args[0] to be the UserEntity that holds the phone and the request type.
		return ApplyRegisterRequest.createApplyRegisterRequest((UserEntity) args[0]);
	}
	
}
