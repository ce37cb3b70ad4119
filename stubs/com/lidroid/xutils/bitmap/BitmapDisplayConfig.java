// Small replacement of xUtils 2 (not served by any registry here): how BitmapUtils decodes and shows one bitmap.
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.FileInputStream;
import java.io.OutputStream;

public class BitmapDisplayConfig {

    /** Turns the stored bytes of an encrypted image file into the image's bytes. */
    public interface LoadDataListener {
        void BufferLoaded(FileInputStream fis, OutputStream os);
    }

    /** what BitmapUtils.configDefault... set; a null config passed to display() means these */
    public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public BitmapSize maxSize = BitmapSize.ZERO;
    public Animation animation;
    public int loadingImage;
    public int loadFailedImage;
}
