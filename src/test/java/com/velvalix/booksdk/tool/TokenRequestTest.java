/*
 * Checks TokenRequest against a BackendServer serving /booksdk, reached through NetUtils.PROPERTY.
 * A granted token is stored in PreferenceUtil with an expiry in the future and reported through
 * callBack; a refused key reports the server's code and message through failBack and stores no
 * token. Each request is made synchronous by a latch that either callback counts down.
 */
package com.velvalix.booksdk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import standin.backend.BackendServer;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.bean.TokenBean;
import com.velvalix.booksdk.net.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK's access token, asked of its server (the loopback stand-in through the booksdk.url setting). */
@RunWith(RobolectricTestRunner.class)
public class TokenRequestTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(new File(getClass().getResource("/booksdk").toURI()));
        System.setProperty(NetUtils.PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(NetUtils.PROPERTY);
        server.stop();
    }

    @Test
    public void grantedTokenIsKeptAndRefusedTokenReachesFailBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("callBack", request(context, "gjyy"));
        assertEquals("token-gjyy", PreferenceUtil.getToken(context, "gjyy"));
        // The expiry is kept under the platform key followed by active_token as a millisecond
        // time, so a fresh token must expire after now.
        assertTrue(PreferenceUtil.getSharePref(context, "gjyyactive_token", -1L) > System.currentTimeMillis());

        assertEquals("failBack 40001 plantform_key 无效", request(context, "refused"));
        // A refused key leaves the stored token as an empty string.
        assertEquals("", PreferenceUtil.getToken(context, "refused"));
        // The second request went to the refused key's own path, at index 1 after gjyy's.
        assertEquals("plantform/refused/access_token.json", server.received().get(1).path);
    }

    private static String request(Context context, String plantformKey) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back a result the method can
        // return.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Building the TokenRequest is enough to send it; no other call starts the request.
        new TokenRequest(context, plantformKey) {
            @Override
            public void callBack(TokenBean tokenBean) {
                result[0] = "callBack";
                done.countDown();
            }

            @Override
            public void failBack(String errorcode, String errormsg) {
                result[0] = "failBack " + errorcode + " " + errormsg;
                done.countDown();
            }
        };
        // Waits up to ten seconds for either callback; if neither comes the assertion fails
        // instead of returning null.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }
}
