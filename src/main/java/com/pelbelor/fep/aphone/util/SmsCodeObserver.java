/*
 * Fills a verification-code field from an incoming SMS whenever the observed content changes. On
 * each notification it queries the inbox for messages from the last 10 minutes, newest first, and
 * looks only at the newest body. If that body contains the app's message_reg text, it copies
 * four-digit runs into the EditText passed to the constructor.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.gjyy.aphone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zhl.common.utils.Logger;

public class SmsCodeObserver extends ContentObserver {
    private Activity activity = null;
    public static final String smsInboxUri = "content://sms/inbox";
    private EditText codeEditText = null;

    public SmsCodeObserver(Activity activity,
                           Handler handler, EditText editText) {
        super(handler);
        this.activity = activity;
        codeEditText = editText;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ContentResolver cr = activity.getContentResolver();
        String[] projection = new String[]{"body"};
        // 10 * 60 * 1000 = 600000 ms, so only messages dated within the last ten minutes are
        // returned.
        String where = " date >  "
                + (System.currentTimeMillis() - 10 * 60 * 1000);

        try {
            Cursor cur = cr.query(Uri.parse(smsInboxUri), projection, where,
                    null, "date desc");
            if (cur != null) {
                cur.moveToFirst();
                if (cur.moveToFirst()) {
                    String smsBody = cur.getString(cur.getColumnIndex("body"));

                    if (smsBody != null) {
                        // Only messages containing the message_reg string resource are accepted,
                        // so an unrelated text that happens to hold digits is ignored.
                        if (smsBody.contains(OwnApplicationLike.getOauthApplicationContext().getResources().getString(
                                R.string.message_reg))) {
                            Logger.error("k_u", "读取短信成功！");
                            String regEx = "\\d{4}";
                            Pattern p = Pattern.compile(regEx);
                            Matcher m = p.matcher(smsBody.toString());
                            // Each match clears the field before appending, so the last four-digit
                            // run wins: "code 1234, ref 5678" leaves "5678"; "123456" matches only
                            // "1234".
                            while (m.find()) {
                                codeEditText.setText("");

                                codeEditText.append(m.group());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }
}
