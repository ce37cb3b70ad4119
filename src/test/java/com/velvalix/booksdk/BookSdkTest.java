/*
 * Runs the book SDK against a BackendServer serving the /booksdk resources, whose address reaches
 * the SDK through the NetUtils.PROPERTY system property, set before each test and cleared after.
 * One test follows the reader's start-up requests and the per-book authorisation states; the other
 * downloads a book archive, checks where its pages land in the cache and that deleting removes
 * them. Background work is awaited by polling while idling the main looper.
 */
package com.velvalix.booksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.ui.Md5Utils;

import standin.backend.BackendServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The book SDK as the app starts it (OwnApplicationLike initialises it through RJReaderHelper), against its server's loopback stand-in (booksdk.url). */
@RunWith(RobolectricTestRunner.class)
public class BookSdkTest {
    private BackendServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = new BackendServer(new File(getClass().getResource("/booksdk").toURI()));
        // Set before any SDK call so the SDK's requests go to the loopback server.
        System.setProperty(NetUtils.PROPERTY, server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Cleared so the address does not leak into other tests in the same JVM.
        System.clearProperty(NetUtils.PROPERTY);
        server.stop();
    }

    @Test
    public void tokenAuthAndBookListMakeTheReaderReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RJReaderHelper helper = new RJReaderHelper(activity);

        // The helper works in the background; the wait ends once the book list request has been
        // seen and isReady reports true.
        waitUntil(() -> paths().contains("api/app/books") && helper.isReady());
        // The order is fixed: token first, then the device authorisation, then the book list.
        assertEquals(Arrays.asList("plantform/gjyy/access_token.json", "plantform/gjyy/auth.json", "api/app/books"),
                paths());
        // the authorisation the device got is what opening a book checks
        assertEquals(1, RJBookManager.getInstance().getBookState(app, "b1"));
        assertEquals(0, RJBookManager.getInstance().getBookState(app, "b2"));

        // Logging out drops the authorisation, so b1 falls back to 0.
        assertTrue(helper.handleLogout());
        assertEquals(0, RJBookManager.getInstance().getBookState(app, "b1"));
        helper.release();
    }

    @Test
    public void downloadedBookPagesLandInTheCacheFolder() throws Exception {
        BookList.Item item = new BookList.Item();
        item.bookid = "b1";
        item.bookname = "英语 三年级上册";
        item.downloadurl = server.getBaseUrl() + "/books/b1.zip";

        RJBookManager.getInstance().downloadBook(item);
        waitUntil(() -> RJBookManager.getInstance().getBookState(item) == DownloadInfo.STATE_SUCCESS);

        // Pages are stored under the cache directory as md5(book id)/md5(file name), so the path
        // is rebuilt with the same Md5Utils.
        File page = new File(app.getCacheDir(), Md5Utils.md5("b1") + "/" + Md5Utils.md5("page1.jpg"));
        assertEquals("page-1", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertTrue(BookSdkManager.getInstance().isDownloaded("b1"));

        // deleteBook reports true and removes the extracted pages from the cache.
        assertTrue(RJBookManager.getInstance().deleteBook(item));
        assertFalse(page.exists());
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Polls for up to ten seconds, idling the main looper between 20 ms sleeps so work posted
        // there runs; a timeout fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (BackendServer.Received r : server.received()) paths.add(r.path);
        return paths;
    }
}
