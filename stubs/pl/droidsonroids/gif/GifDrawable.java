// Stand-in for android-gif-drawable's GifDrawable (the served aar decodes with a native library that does not
// load off-device): draws the GIF's first frame (BitmapFactory) in its bounds and, while started, counts loops
// of the file's total frame delay, telling the AnimationListeners at the end of each, up to the loop count.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows only the first frame, scaled to the bounds, and times loops from the file's summed frame
 * delays, never under 100 ms per frame found, calling listeners after each loop. Unlike the
 * library, it never animates, waits for start(), loops forever unless setLoopCount is called
 * instead of using the file's count, and accepts any image BitmapFactory decodes.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap frame;
    private final long loopDuration;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private int loopCount;
    private int loop;
    private boolean running;
    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            int finished = loop++;
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(finished);
            }
            if (running && (loopCount == 0 || loop < loopCount)) {
                handler.postDelayed(this, loopDuration);
            } else {
                running = false;
            }
        }
    };

    public GifDrawable(File file) throws IOException {
        frame = BitmapFactory.decodeFile(file.getPath());
        if (frame == null) {
            throw new IOException("not a decodable image: " + file);
        }
        byte[] data = Files.readAllBytes(file.toPath());
        long delay = 0;
        int frames = 0;
        for (int i = 0; i + 5 < data.length; i++) {
            if (data[i] == 0x21 && data[i + 1] == (byte) 0xF9 && data[i + 2] == 4) {
                delay += 10L * ((data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8);
                frames++;
            }
        }
        loopDuration = Math.max(delay, 100L * Math.max(frames, 1));
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            loop = 0;
            handler.postDelayed(loopEnd, loopDuration);
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(loopEnd);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return frame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frame.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
