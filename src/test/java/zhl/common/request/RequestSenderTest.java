/*
 * Exercises RequestSender against a BackendServer whose reply files are a per-test copy of the
 * /backend resources, so a test can delete one without touching the originals. setUp points
 * ServerConfig.PROPERTY at the server, empties the sender's cache and sets the session user and
 * token that the sender puts in the Authorization header. Each send goes through Outcome, which
 * idles the main looper until a callback arrives; the tests then read what reached the callback
 * and what the server recorded.
 */
package zhl.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.network.CacheConfig;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import de.greenrobot.event.EventBus;
import standin.backend.BackendServer;
import zhl.common.oauth.OauthEvent;
import zhl.common.utils.ServerConfig;

/**
 * RequestSender (initialised by the booted OwnApplication) against the backend stand-in: delivery, the error paths the
 * screens handle, the cache rules; the class list is the app's own request (id 13, ClassListRequest).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    /**
     * EventBus subscriber that keeps the last OauthEvent; onEventMainThread is the method name
     * greenrobot EventBus 2 looks up to deliver on the main thread.
     */
    public static class OauthEvents {
        OauthEvent last;

        public void onEventMainThread(OauthEvent event) {
            last = event;
        }
    }

    private File data;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A temporary copy rather than the classpath folder, since the cache test deletes a reply
        // file.
        data = Files.createTempDirectory("backend").toFile();
        Path from = Paths.get(getClass().getResource("/backend").toURI());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // relativize keeps the folder layout, so request paths map to the same files under
                // the copy.
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = new BackendServer(data);
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        // Clearing the cache stops replies cached by an earlier test from answering this one.
        RequestSender.clearCache();
        // User 1001 with token tok-1001 becomes the bearer token checked in the first test.
        RequestSender.setSession(1001, "tok-1001");
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    private static Request classList() {
        // Request type 13 builds the class list request; 12 ends up as school_id in the body.
        return RequestFactory.create(13, 12, "实验小学");
    }

    private Request to(String path) {
        // A bare request to any path, parsed as a plain Object, for error cases that need no
        // entity.
        return new Response<Object>(Object.class).createRequest(new HashMap<String, Object>(), server.getBaseUrl() + path);
    }

    private static Outcome send(Request request, CacheConfig config) throws InterruptedException {
        Outcome outcome = new Outcome();
        RequestSender.send(request, outcome, config);
        // await idles for up to 5 s, so a missing reply leaves both response and failure null.
        return outcome.await();
    }

    @Test
    public void replyIsParsedIntoTheEntityAndDeliveredOnTheMainThread() throws Exception {
        Request request = classList();
        final List<?>[] seenByListener = new List<?>[1];
        // The request's own listener must see the same parsed list as the callback, checked by
        // identity below.
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                seenByListener[0] = (List<?>) response.getData();
            }
        });
        Outcome outcome = send(request, null);

        // The callback must run on the main looper's thread.
        assertTrue(outcome.onMainThread);
        assertTrue(outcome.response.isSuccess());
        List<ClassInfoEntity> classes = (List<ClassInfoEntity>) outcome.response.getData();
        assertEquals("三年级二班", classes.get(0).class_name);
        assertEquals(42, classes.get(0).student_count);
        assertSame(classes, seenByListener[0]);
        assertEquals(13, request.getType());

        BackendServer.Received received = server.received().get(0);
        assertEquals("group/classmanage/getclasslist", received.path);
        // The session from setUp is sent as a bearer token, and a sign field is added to the body.
        assertEquals("bearer tok-1001", received.authorization);
        assertTrue(received.body.contains("\"school_id\":12"));
        assertTrue(received.body.contains("\"sign\":"));
    }

    @Test
    public void failuresReachTheCallbackAsTheScreensExpect() throws Exception {
        // no reply for the path: HTTP 404
        assertEquals("数据请求失败，请重试！", send(to("/exercise/none/missing"), null).failure);
        // not a {code,msg,data} reply
        assertEquals("返回数据无法解析！", send(to("/message/notify/getmessage"), null).failure);
        // code not 0: delivered to onSuccess, the screen reads isSuccess/getCode/getMessage
        Outcome refused = send(to("/group/classmanage/applyjoinclass"), null);
        // A reply with code 3 is well-formed, so it goes to onSuccess with isSuccess false and the
        // server's code and message.
        assertFalse(refused.response.isSuccess());
        assertEquals(3, refused.response.getCode());
        assertEquals("班级人数已满", refused.response.getMessage());
        // nothing listening on the port
        Request unreachable = new Response<Object>(Object.class)
                .createRequest(new HashMap<String, Object>(), "http://127.0.0.1:1/group/classmanage/getclasslist");
        // Port 1 has nothing listening, so the connection fails and the network message is given.
        assertEquals("网络请求失败，请检查您的网络设置", send(unreachable, null).failure);

        // the server refuses the token: OauthEvent for the re-login dialog, and the callback fails
        OauthEvents events = new OauthEvents();
        // Registered only for this block and unregistered in finally, so the default bus keeps no
        // test subscriber.
        EventBus.getDefault().register(events);
        try {
            Outcome expired = send(to("/information/userinfo/loginverify"), null);
            assertEquals("登录已失效，请重新登录", expired.failure);
            // The event and the callback carry the same message.
            assertEquals(expired.failure, events.last.getMessage());
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void requestCancelledByTagNeverCallsBack() throws Exception {
        Request request = classList();
        request.setTag(77);
        Outcome outcome = new Outcome();
        // The two-argument overload sends without a cache config.
        RequestSender.send(request, outcome);
        // Cancelled right after sending; the loop then idles the looper for about a second, and
        // neither callback may fire.
        RequestSender.cancelByTag(77);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(request.isCanceled());
        assertFalse(outcome.done());
    }

    @Test
    public void cachedReplyIsServedOnlyWhereTheCacheConfigAllowsIt() throws Exception {
        // CACHE mode serves a fresh cached copy first, DEFAULT asks the server first and falls
        // back to the copy, NO_CACHE never uses it; 3600 is the copy's max age.
        CacheConfig cacheFirst = new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.CACHE, 3600);
        CacheConfig networkFirst = new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.DEFAULT, 3600);
        CacheConfig noCache = new CacheConfig(CacheConfig.CachePolicy.NO_CACHE, CacheConfig.CacheMode.DEFAULT, 3600);

        assertTrue(send(classList(), cacheFirst).response.isSuccess());
        // The first send stores the reply; one request has reached the server.
        assertEquals(1, server.received().size());
        // CACHE mode: a fresh copy is delivered without asking the server
        Outcome cached = send(classList(), cacheFirst);
        assertEquals(301, ((List<ClassInfoEntity>) cached.response.getData()).get(0).class_id);
        // Still one request: the cached copy answered.
        assertEquals(1, server.received().size());

        // the server no longer has the reply
        new File(data, "group/classmanage/getclasslist.json").delete();
        // DEFAULT mode asks the server first, then falls back to the cached copy
        Outcome fallback = send(classList(), networkFirst);
        // Two requests: DEFAULT tried the server, got no reply for the deleted file, and fell back
        // to the copy with class_id 301.
        assertEquals(2, server.received().size());
        assertEquals(301, ((List<ClassInfoEntity>) fallback.response.getData()).get(0).class_id);
        // NO_CACHE never reads the cache
        assertEquals("数据请求失败，请重试！", send(classList(), noCache).failure);
        // no config: no cache either
        assertNull(send(classList(), null).response);

        // a copy older than maxAge is not fresh: CACHE mode goes to the server
        CacheConfig expired = new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.CACHE, 0);
        // With max age 0 the copy is already stale, so CACHE mode must add exactly one server
        // request.
        int before = server.received().size();
        send(classList(), expired);
        assertEquals(before + 1, server.received().size());
    }
}
