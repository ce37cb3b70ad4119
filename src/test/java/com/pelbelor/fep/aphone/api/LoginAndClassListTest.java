/*
 * Logs in with a phone number and password through OwnApplicationLike.loginOauth. It then sends
 * requests built by RequestFactory from numeric ids and checks both the recorded requests and the
 * entities returned. Before each test the server is built from the "/backend" test resource and
 * its base URL goes into the ServerConfig system property. tearDown logs out, clears the property
 * and stops the server, so the next test starts clean. Requests are sent one after another, so
 * server.received() entries 0, 1 and 2 are the grant, the profile and the class list.
 */
package com.pelbelor.fep.aphone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import standin.backend.BackendServer;
import zhl.common.oauth.OauthApplicationLike;
import zhl.common.request.Outcome;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.HashUtils;
import zhl.common.utils.ServerConfig;

/** The password login as LoginActivity does it, then requests made by id through ApiRegistry, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndClassListTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Going through toURI() and Paths decodes any escaped characters in the resource URL
        // before it becomes a file path.
        server = new BackendServer(new File(Paths.get(getClass().getResource("/backend").toURI()).toString()));
        // Set before any request is built, so each one goes to this server.
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clears the login state this test stored, so the next test does not start logged in.
        OauthApplicationLike.loginOut(app);
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    /**
     * Makes the callback-based sender blocking: the test thread waits in await(), so assertions
     * run only after the reply has arrived.
     */
    private static Outcome send(Request request) throws InterruptedException {
        Outcome outcome = new Outcome();
        RequestSender.send(request, outcome);
        return outcome.await();
    }

    @Test
    public void passwordLoginIsStoredThenRequestsByIdComeBackAsEntities() throws Exception {
        // LoginActivity.login(): loginOauth on a background thread
        final Response[] login = new Response[1];
        // Login runs on its own thread and is joined before any assertion. The one-element array
        // carries the result out, because the anonymous class can only capture effectively final
        // locals.
        Thread thread = new Thread() {
            @Override
            public void run() {
                login[0] = OwnApplicationLike.loginOauth(app, "13800000000", "pw123", new GenericRequest<>(), false);
            }
        };
        thread.start();
        thread.join();

        // The login response data is a Boolean, true on success.
        assertTrue((Boolean) login[0].getData());
        BackendServer.Received grant = server.received().get(0);
        assertEquals("oauth/token", grant.path);
        assertTrue(grant.body.contains("\"client_id\":\"gjeng\""));
        assertTrue(grant.body.contains("\"username\":\"13800000000\""));
        // The password is sent as its MD5 hash in upper case, not as typed.
        assertTrue(grant.body.contains(HashUtils.md5("pw123").toUpperCase()));
        assertEquals("tok-1001", OwnApplicationLike.getToken().access_token);
        assertEquals(1001, OwnApplicationLike.getUserId());
        assertEquals("13800000000", OwnApplicationLike.getLoginAccount());
        // A stored token alone does not count as logged in.
        assertFalse(OwnApplicationLike.isLogin());

        // then the student's profile (id 2), and the user is logged in
        Outcome student = send(RequestFactory.create(2));
        // The profile request carries the token from the grant as a bearer Authorization header.
        assertEquals("bearer tok-1001", server.received().get(1).authorization);
        UserEntity user = (UserEntity) student.response.getData();
        assertEquals("李明", user.real_name);
        OwnApplicationLike.loginUser(user);
        assertTrue(OwnApplicationLike.isLogin());
        // The profile's grade 3 is what the class list request later sends as grade_id.
        assertEquals(3, OwnApplicationLike.getUserInfo().grade_id);

        // a list by id: ClassListRequest (13), delivered on the main thread
        Request request = RequestFactory.create(13, 12, "实验小学");
        Outcome classes = send(request);
        assertEquals(13, request.getType());
        // The Outcome records that the reply was delivered on the main thread.
        assertTrue(classes.onMainThread);
        List<ClassInfoEntity> list = (List<ClassInfoEntity>) classes.response.getData();
        assertEquals("三年级二班", list.get(0).class_name);
        BackendServer.Received listRequest = server.received().get(2);
        assertEquals("group/classmanage/getclasslist", listRequest.path);
        assertTrue(listRequest.body.contains("\"grade_id\":3"));
        assertTrue(listRequest.body.contains("\"business_id\":12"));
    }
}
