// Small replacement of xUtils 2 (not served by any registry here): decodes a local file or a downloaded URL for a view.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * display(): the memory cache first; else, on a worker thread, a local path (or file:// uri) is read
 * (through the LoadDataListener when images are encrypted) and an http(s) uri is read from the disk
 * cache (when enabled) or downloaded into it; the bitmap is decoded for the max size and handed
 * to the callback on the main thread.
 */
public class BitmapUtils {
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();
    private final LruCache<String, Bitmap> memoryCache;
    private boolean diskCacheEnabled = true;
    private boolean encryptedImages;
    private BitmapDisplayConfig.LoadDataListener loadDataListener;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        memoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        defaultConfig.bitmapConfig = config;
    }

    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    /** played on the view when a bitmap not from the memory cache is shown */
    public void configDefaultImageLoadAnimation(Animation animation) {
        defaultConfig.animation = animation;
    }

    public void configIsEncryImage(boolean encrypted) {
        encryptedImages = encrypted;
    }

    public void configSetLoadDataListener(BitmapDisplayConfig.LoadDataListener listener) {
        loadDataListener = listener;
    }

    /** resource shown in an ImageView while loading (0: none) */
    public void configDefaultLoadingImage(int resId) {
        defaultConfig.loadingImage = resId;
    }

    /** resource handed to onLoadFailed (0: none) */
    public void configDefaultLoadFailedImage(int resId) {
        defaultConfig.loadFailedImage = resId;
    }

    public void configDefaultBitmapMaxSize(BitmapSize maxSize) {
        defaultConfig.maxSize = maxSize;
    }

    public <T extends View> void display(final T container, final String uri, BitmapDisplayConfig displayConfig,
                                         final BitmapLoadCallBack<T> callBack) {
        final BitmapDisplayConfig config = displayConfig != null ? displayConfig : defaultConfig;
        callBack.onPreLoad(container, uri, config);
        Bitmap cached = uri == null ? null : memoryCache.get(uri);
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        if (config.loadingImage != 0 && container instanceof ImageView) {
            ((ImageView) container).setImageResource(config.loadingImage);
        }
        callBack.onLoadStarted(container, uri, config);
        // Nothing ties the task to the view, so a recycled view can still receive the result for
        // an earlier uri; xUtils instead cancels the previous load bound to the same container.
        executor.execute(() -> {
            BitmapLoadFrom from = BitmapLoadFrom.URI;
            Bitmap bitmap = null;
            try {
                byte[] bytes;
                if (uri == null) {
                    bytes = null;
                } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    File cacheFile = diskCacheEnabled ? new File(new File(context.getCacheDir(), "xBitmapCache"), md5(uri)) : null;
                    if (cacheFile != null && cacheFile.isFile()) {
                        bytes = readFile(cacheFile);
                        from = BitmapLoadFrom.DISK_CACHE;
                    } else {
                        bytes = download(uri);
                        if (cacheFile != null) {
                            cacheFile.getParentFile().mkdirs();
                            try (OutputStream out = new FileOutputStream(cacheFile)) {
                                out.write(bytes);
                            }
                        }
                    }
                } else {
                    File file = new File(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
                    bytes = file.isFile() ? readFile(file) : null;
                }
                bitmap = bytes == null ? null : decode(bytes, config);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            final BitmapLoadFrom loadFrom = from;
            mainHandler.post(() -> {
                if (result == null) {
                    Drawable failed = config.loadFailedImage != 0 ? context.getResources().getDrawable(config.loadFailedImage) : null;
                    callBack.onLoadFailed(container, uri, failed);
                    return;
                }
                // Keyed by the uri alone, so a later request with another max size or pixel format
                // gets this bitmap, whereas xUtils adds the display config to the memory cache
                // key.
                memoryCache.put(uri, result);
                callBack.onLoadCompleted(container, uri, result, config, loadFrom);
                if (config.animation != null) {
                    container.startAnimation(config.animation);
                }
            });
        });
    }

    /** a local file's bytes, through the LoadDataListener when images are encrypted */
    private byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            if (encryptedImages && loadDataListener != null) {
                loadDataListener.BufferLoaded(in, out);
            } else {
                copy(in, out);
            }
        }
        return out.toByteArray();
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }

    /** decoded with the config's pixel format, sampled down by powers of two while it still covers the max size */
    private static Bitmap decode(byte[] bytes, BitmapDisplayConfig config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapSize max = config.maxSize;
        if (max != null && max.getWidth() > 0 && max.getHeight() > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= max.getWidth() && options.outHeight / (sample * 2) >= max.getHeight()) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        options.inPreferredConfig = config.bitmapConfig;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
