package com.pelbelor.fep.aphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.BackendServer;
import standin.oraleval.ScoringServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not part of the test run): `mvn -B test -Dtest=Launch`.
 * The backend and scoring stand-ins start on loopback (the backend answers from src/test/resources/start,
 * or the folder given with -Dstart.data); Robolectric boots the manifest's application and opens its launcher
 * activity as a device would; as a user on a first run pages through the guide to the welcome screen (and with
 * -Dstart.login=true logs in there and starts the app again, which goes on to the home frame), then prints the
 * visible screen's texts and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private static BackendServer backend;
    private static ScoringServer scoring;

    @BeforeClass
    public static void startServers() throws Exception {
        backend = new BackendServer(new File(System.getProperty("start.data", "src/test/resources/start")));
        scoring = ScoringServer.start();
        // The addresses exist only once both servers run, and are set before the test launches the
        // app that reads them.
        System.setProperty("backend.url", backend.getBaseUrl());
        System.setProperty("oraleval.server", scoring.address());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        backend.stop();
        scoring.close();
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.enterFromGuide(AppDriver.launch());
        if (Boolean.getBoolean("start.login")) {
            AppDriver.logIn(screen);
            // A second launch, as a user starting the app again; the login stored by logIn sends
            // it to the frame instead of the guide.
            screen = AppDriver.followToFrame(AppDriver.launch());
        }
        System.out.println("screen: " + screen.getClass().getName());
        show(screen);
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Before any layout the decor view measures 0 × 0, which Bitmap.createBitmap rejects, so a
        // 320 × 470 picture is drawn instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the screen's simple class name, so a later run on the same screen overwrites
        // its picture.
        File png = new File(dir, screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // An invisible or gone view hides its whole subtree, so none of its children's texts are
        // printed even when they are marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
