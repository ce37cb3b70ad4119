/*
 * Runs two requests through the queue against a BackendServer serving the test's /backend resource
 * folder. One resumes into a file whose first 10 bytes already exist, and one asks for a path the
 * server lacks. The test waits for both callbacks, then checks the delivered file, the last
 * progress report and the error message.
 */
package com.android.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.a.p;
import com.android.a.q;
import com.android.a.w;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.backend.BackendServer;

/** The download queue as ApkDownloadDialog uses it: resume from a partial file, progress, then the file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloadTest {

    @Test
    public void resumesAPartialFileAndReportsProgressThenFailsForAMissingOne() throws Exception {
        // The data folder is found on the test classpath, so the test does not depend on the
        // working directory.
        File data = Paths.get(getClass().getResource("/backend").toURI()).toFile();
        byte[] whole = Files.readAllBytes(new File(data, "res/audio/lesson1.mp3").toPath());
        BackendServer server = new BackendServer(data);
        try {
            File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson1.mp3.tmp");
            // the first 10 bytes are already on disk (marked, to see that they are kept)
            byte[] partial = new byte[10];
            Arrays.fill(partial, (byte) 'X');
            Files.write(dest.toPath(), partial);
            // One-element arrays let the anonymous callbacks, which may only capture effectively
            // final locals, hand values back to the test thread.
            final File[] done = new File[1];
            final long[] progress = new long[3];
            final w[] error = new w[1];
            p queue = v.a(RuntimeEnvironment.getApplication());
            g request = new g(0, server.getBaseUrl() + "/res/audio/lesson1.mp3", dest.getPath(), true,
                    new q.b_2<File>() {
                        @Override
                        public void a(File file) {
                            done[0] = file;
                        }
                    }, null);
            request.a(new q.c_2() {
                @Override
                public void a(boolean complete, long totalSize, long downloaded) {
                    progress[0] = complete ? 1 : 0;
                    progress[1] = totalSize;
                    progress[2] = downloaded;
                }
            });
            queue.a(request);
            g missing = new g(server.getBaseUrl() + "/res/audio/none.mp3",
                    new File(dest.getParent(), "none.mp3").getPath(), null, new q.a_2() {
                        @Override
                        public void a(w e) {
                            error[0] = e;
                        }
                    });
            queue.a(missing);
            // Polls for up to about 5 s (500 steps of 10 ms), idling the main looper each step so
            // work posted there runs, and stops once both results arrived.
            for (int i = 0; i < 500 && (done[0] == null || error[0] == null); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }

            byte[] expected = whole.clone();
            // Overlaying the 10 'X' bytes means the start must be kept as it was; e.g. a 1000-byte
            // source is expected as 10 X's followed by its bytes 10 to 999.
            System.arraycopy(partial, 0, expected, 0, 10);
            assertArrayEquals(expected, Files.readAllBytes(done[0].toPath()));
            assertEquals(1, progress[0]);
            // Both the total and the downloaded count in the last report must equal the whole
            // source, including the 10 bytes already on disk.
            assertEquals(whole.length, progress[1]);
            assertEquals(whole.length, progress[2]);
            assertTrue(error[0].getMessage().contains("404"));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop();
        }
    }
}
