package com.velvalix.booksdk.tool;

import android.content.Context;

import com.google.gson.Gson;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.bean.TokenBean;
import com.velvalix.booksdk.net.NetUtils;

import d.ab;
import d.ad;
import d.d_2;
import d.e_2;
import d.f_2;
import d.r;
import d.y;

import java.io.IOException;

public abstract class TokenRequest {

    public abstract void callBack(TokenBean tokenBean);

    public abstract void failBack(String errorcode, String errormsg);

    public TokenRequest(final Context context, final String userid) {
        final y okHttpClient = NetUtils.getOkHttpClient(context);
        String url = NetUtils.getBaseRequestUrl(userid) + "/access_token.json";
        r headers = new r.a_2()
                .a();
        final ab request = new ab.a_2()
                .a(d_2.a)
                .a(url)
                .a(headers)
                .d();
        e_2 call = okHttpClient.a(request);
        call.a(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {
                e.printStackTrace();
                failBack("9999", "网络请求失败");
            }

            @Override
            public void onResponse(e_2 call, ad response) throws IOException {
                try {
                    String jsonstr = response.h().g();
                    TokenBean tokenBean = new Gson().fromJson(jsonstr, TokenBean.class);
                    String errorcode = tokenBean.getErrcode();
                    String errormsg = tokenBean.getErrmsg();
                    if (tokenBean.getErrcode().equalsIgnoreCase("110")) {
                        PreferenceUtil.saveUserId(context, "user_id", userid);
                        PreferenceUtil.saveToken(context, userid, tokenBean.getAccess_token());
                        PreferenceUtil.setSharePref(context, userid + "active_token", tokenBean.getActive_time());
                        callBack(tokenBean);
                    } else {
                        failBack(errorcode, errormsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
