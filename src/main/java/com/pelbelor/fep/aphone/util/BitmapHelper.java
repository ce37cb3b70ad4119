/*
 * Static image helpers built on xUtils BitmapUtils and the Android Canvas. Lazily created,
 * process-wide BitmapUtils instances load images in two ways: one XOR-unmasks the leading bytes of
 * stored files, and the other loads a given filePath and saves the result as a local JPEG under
 * the id's path, so later calls read it from disk. Separate pixel routines clip a bitmap to an
 * oval, blur it with repeated transposing passes, and measure its share of zero bytes. The
 * BitmapUtils fields are shared by every caller, so settings applied by one call persist for all
 * later calls.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.pelbelor.fep.aphone.config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BitmapHelper {

    /**
     * Box-blur radii used by blurBitmap. Only the integer part sets the box width; the fractional
     * part weights the final linear pass, and with 8.0 that weight is zero.
     */
    private static float blurRadiusX = 8F;
    private static float blurRadiusY = 8F;
    /**
     * Number of horizontal-plus-vertical box-blur rounds in blurBitmap; repeated box blurs
     * approximate a Gaussian blur.
     */
    private static int blurPasses = 7;


    /**
     * Created on the first getEncryptedBitmapUtils call and reused afterwards; its placeholder and
     * max-size settings are overwritten on every call.
     */
    private static BitmapUtils encryptedBitmapUtils;
    /**
     * Shared by getCacheBitmapUtils and getMemoryBitmapUtils. Whichever runs first creates it, so
     * disk caching and the fade animation are set only when getCacheBitmapUtils runs first.
     */
    private static BitmapUtils cacheBitmapUtils;

    private BitmapHelper() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size. The source is kept only inside the oval
     * inscribed in its bounds (a circle when width equals height) and is transparent elsewhere;
     * the source itself is only read.
     */
    public static Bitmap toCircle(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() , bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so everything outside the oval stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // A 360-degree arc drawn with the default FILL style paints the whole oval; only its alpha
        // matters, because it serves as the mask for the next step.
        canvas.drawArc(rectF,90,360,false,paint);

        // SRC_IN keeps source pixels only where the destination oval is opaque and scales them by
        // its alpha, so the anti-aliased edge fades smoothly.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * 获取加密bitmapUtils ，imageViewSize 屏幕尺寸缩小倍数（不大于0时不限制）, ceilImageViewSize 加载中及加载失败时显示的图片
     */
    public static BitmapUtils getEncryptedBitmapUtils(Context context,int imageViewSize,int ceilImageViewSize){
        // Built once: the settings inside this block apply only on first creation, while later
        // calls change only the placeholders and the max size.
        if (encryptedBitmapUtils == null) {
            encryptedBitmapUtils = new BitmapUtils(context);
            encryptedBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
            encryptedBitmapUtils.configDiskCacheEnabled(false);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(350);
            encryptedBitmapUtils.configDefaultImageLoadAnimation(animation);
            encryptedBitmapUtils.configIsEncryImage(true);
            // Turns each stored file into displayable bytes. The first byte is read as a count and
            // is not copied. In the first block, indices 0 through that count are XORed with 0x38
            // before copying; for example, a header of 3 changes the next four bytes.
            encryptedBitmapUtils.configSetLoadDataListener(new BitmapDisplayConfig.LoadDataListener() {
                @Override
                public void BufferLoaded(FileInputStream fis, OutputStream os) {
                    try {
                        byte[] bytes = new byte[1];
                        fis.read(bytes);//读取头部信息
                        byte[] b = new byte[1024];
                        int n;
                        long len = 0;
                        while ((n = fis.read(b)) >= 0) {

                            len += n;
                            // The running total stays at or below 1024 only during the first full
                            // block (or during several short reads), so later data is copied
                            // unchanged. A negative header byte matches no index, so every byte is
                            // left as it is.
                            if (len <= 1024) {
                                for (int i = 0; i < b.length; i++) {
                                    if (i <= bytes[0]) {
                                        b[i] = (byte) (b[i] ^ 0x38);
                                    }
                                }
                            }
                            // Writes only the n bytes actually read, so a short final block does
                            // not copy stale buffer contents.
                            os.write(b, 0, n);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        // Reapplied to the shared instance on every call, so the placeholder requested last
        // applies to all later displays, including those made by other callers.
        encryptedBitmapUtils.configDefaultLoadingImage(ceilImageViewSize);
        encryptedBitmapUtils.configDefaultLoadFailedImage(ceilImageViewSize);

        // Zero or negative means no size cap (BitmapSize.ZERO). Any other value caps decoded
        // images at the screen size scaled down by that factor.
        if (imageViewSize <= 0){
            encryptedBitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
        }else{
            encryptedBitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(context).scaleDown(imageViewSize));
        }

        return encryptedBitmapUtils;
    }

    /**
     * 默认加密bitmapUtils
     */
    public static BitmapUtils getDefaultEncryptedBitmapUtils(Context context){
        // Passing 0 for both the size factor and the placeholder also resets those settings on the
        // shared instance for later users.
        return getEncryptedBitmapUtils(context,0,0);
    }

    /**
     * Loads the masked file for imageId through the shared encrypted loader, with no size cap and
     * a 0 placeholder. On success the bitmap is set directly on the view.
     */
    public static void displayEncryptedImage(Context context,final ImageView imageView, long imageId) {
        getEncryptedBitmapUtils(context,0,0).display(imageView, AppConfig.getImagePath(imageId), null, new BitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadCompleted(ImageView imageView, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                showBitmap(imageView, url, bitmap, config, from);
            }

            @Override
            public void onLoadFailed(ImageView imageView, String url, Drawable drawable) {
                showDrawable(imageView, url, drawable);
            }

            public void showBitmap(ImageView imageView, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                if (bitmap != null && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            // A failed load leaves the view's current image unchanged.
            public void showDrawable(ImageView imageView, String url, Drawable drawable) {
            }
        });
    }

    /*
    显示和加载接口
    * */
    public static void displayImage(final Context context, final ImageView imageView, final long imageId, String filePath, final int placeholderImageId) {
        // A tag equal to imageId marks the view as already showing this image, so the reload is
        // skipped. A tag that is not a Long throws ClassCastException, which is printed, and
        // loading then proceeds.
        if (imageView.getTag()!=null){
            try{
                if ((Long)imageView.getTag()==imageId)return;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // This is the local copy written by an earlier successful load further below; when it
        // exists, it is decoded from disk instead of loading filePath.
        File file = new File(AppConfig.getImagePath(imageId));
        if (file.isFile() &&file.exists()) {
            if (imageView!=null) {
                BitmapLoadCallBack callBack = new BitmapLoadCallBack<ImageView>() {
                    @Override
                    public void onLoadCompleted(ImageView view, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                        showBitmap(view, url, bitmap, config, from);
                    }

                    @Override
                    public void onLoadFailed(ImageView view, String url, Drawable drawable) {
                        showDrawable(view, url, drawable);
                    }

                    public void showBitmap(ImageView imageView, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                            // The tag is set only after a successful load, so a failed load is
                            // retried on the next call.
                            imageView.setTag(imageId);
                        }
                    }

                    public void showDrawable(ImageView imageView, String url, Drawable drawable) {
                        // On failure the placeholder resource replaces whatever the view was
                        // showing.
                        imageView.setImageResource(placeholderImageId);
                    }
                };

                // Uses the same shared instance as the filePath branch below.
                BitmapUtils bitmapUtils = getMemoryBitmapUtils(context);
                bitmapUtils.display(imageView, AppConfig.getImagePath(imageId), null,callBack);
            }
            return;
        }

        // With no local copy, filePath is loaded, and the placeholder is shown from pre-load until
        // the load succeeds or fails.
        BitmapLoadCallBack cacheCallBack = new BitmapLoadCallBack<ImageView>() {
            @Override
            public void onPreLoad(ImageView view, String url, BitmapDisplayConfig config) {
                showPlaceholder(view, url, config);
            }

            @Override
            public void onLoadStarted(ImageView view, String url, BitmapDisplayConfig config) {
                showLoadingPlaceholder(view, url, config);
            }

            @Override
            public void onLoadCompleted(ImageView imageView, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                showBitmap(imageView, url, bitmap, config, from);
            }

            @Override
            public void onLoadFailed(ImageView imageView, String url, Drawable drawable) {
                showDrawable(imageView, url, drawable);
            }

            public void showPlaceholder(ImageView view, String url, BitmapDisplayConfig config) {
                imageView.setImageResource(placeholderImageId);
            }

            public void showLoadingPlaceholder(ImageView view, String url, BitmapDisplayConfig config){
                imageView.setImageResource(placeholderImageId);
            }

            public void showBitmap(ImageView view,String url,Bitmap bitmap,BitmapDisplayConfig config, BitmapLoadFrom from){
                if (bitmap != null) {
                    if (imageView!=null){
                        imageView.setImageBitmap(bitmap);
                        imageView.setTag(imageId);
                    }

                    // Saves the decoded bitmap as a JPEG at quality 100 to the id's local path, so
                    // the next displayImage call for this id takes the local-file branch.
                    File file = new File(AppConfig.getImagePath(imageId));
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void showDrawable(ImageView view,String url,Drawable drawable){
                imageView.setImageResource(placeholderImageId);
            }
        };

        BitmapUtils bitmapUtils = getCacheBitmapUtils(context);
        bitmapUtils.display(imageView, filePath, null,cacheCallBack);
    }


    /**
     * 获取加密bitmapUtils ，imageViewSize 屏幕尺寸缩小倍数（不大于0时不限制）
     */
    public static BitmapUtils getEncryptedBitmapUtilsBySize(Context context,int imageViewSize){
      // The size factor works as in getEncryptedBitmapUtils; for example, 4 caps images at a
      // quarter of the screen size.
      return getEncryptedBitmapUtils(context,imageViewSize,0);
    }

    /**
     * 获取bitmapUtils
     */
    public static BitmapUtils getCacheBitmapUtils(Context context){
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        if (cacheBitmapUtils==null){
            cacheBitmapUtils = new BitmapUtils(context);
            cacheBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
            cacheBitmapUtils.configDiskCacheEnabled(true);
            AlphaAnimation animation = new AlphaAnimation(0,1);
            animation.setDuration(350);
            cacheBitmapUtils.configDefaultImageLoadAnimation(animation);
        }
        return cacheBitmapUtils;
    }

    /**
     * 获取bitmapUtils
     */
    public static BitmapUtils getMemoryBitmapUtils(Context context){
        // Unlike getCacheBitmapUtils, this sets no disk cache or animation when it creates the
        // instance.
        if (cacheBitmapUtils==null){
            cacheBitmapUtils = new BitmapUtils(context);
            cacheBitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        }
        return cacheBitmapUtils;
    }

    // 按半径的小数部分对相邻像素加权模糊，结果转置写入 pix2
    private static void linearBlurPass(int[] pix, int[] pix2, int width, int height, float radius)
    {
        // Only the fractional part of the radius weights the neighbours. For example, radius 8.5
        // gives w=0.5 and f=0.5, so a channel with neighbours 100 and 200 and centre 50 becomes
        // (int)((150+50)*0.5) = 100. Radius 8.0 gives w=0 and f=1, which copies pixels unchanged.
        float w = radius - (int)radius;
        float f = 1.0f / (1 + 2 * w);

        // Row y of pix becomes column y of pix2: pixel (x, y) is written to index x*height + y, so
        // a second call with width and height swapped restores the original layout.
        for (int y = 0, rowOffset = 0; y < height; y++, rowOffset += width) {
            int i = y;
            pix2[i] = pix[0];
            i += height;

            for (int x = 1; x < width - 1; x++) {
                int offset = rowOffset + x;
                int lastPixel = pix[offset - 1];
                int currentPixel = pix[offset];
                int nextPixel = pix[offset + 1];

                // Each channel is shifted out, blended as (neighbours*w + centre)*f, and
                // truncated. Because f makes the weights sum to 1, results stay within 0..255.
                int a = (int) (((int) (((lastPixel >> 24 & 0xff) + (nextPixel >> 24 & 0xff)) * w) + (currentPixel >> 24 & 0xff)) * f);
                int r = (int) (((int) (((lastPixel >> 16 & 0xff) + (nextPixel >> 16 & 0xff)) * w) + (currentPixel >> 16 & 0xff)) * f);
                int g = (int) (((int) (((lastPixel >> 8 & 0xff) + (nextPixel >> 8 & 0xff)) * w) + (currentPixel >> 8 & 0xff)) * f);
                int b = (int) (((int) (((nextPixel & 0xff) + (lastPixel & 0xff)) * w) + (currentPixel & 0xff)) * f);
                pix2[i] = a << 24 | r << 16 | g << 8 | b;

                i += height;
            }

            // The row's last pixel has no right neighbour, so it is copied unblended.
            pix2[i] = pix[width - 1];
        }
    }

    // 水平方向盒式模糊，结果转置写入 pb_rgb
    private static void boxBlurPass(int[] pa_rgb, int[] pb_rgb,int width,int height ,float blurRadius ) {
        int wm = width - 1;
        // The window width is 2*floor(radius)+1, so radius 8.0 gives 17 pixels; any fraction is
        // ignored here.
        int div = ((int) blurRadius) * 2 + 1;

        int a, r, g, b;
        a = r = g = b = 0;
        int yw = 0;
        int y, x;

        int moffset = (int) blurRadius;

        // Maps a channel sum to its average. The largest possible sum is 255*div, which is below
        // 256*div, so every index fits; for div 17, sum 340 maps to 20.
        int[] divsum = new int[256 * div];
        for (int i = 0; i < divsum.length; i++) {
            divsum[i] = i / div;
        }

        for (y = 0; y < height; y++) {
            a = r = g = b = 0;

            // Primes the window for x=0. Indices left of the row clamp to column 0, so the edge
            // pixel is repeated; for example, radius 8 counts column 0 nine times.
            for (int i = -moffset; i <= moffset; i++) {
                int rgb = pa_rgb[clampIndex(i, 0, wm) + yw];
                a += 0xFF & (rgb >> 24);
                r += 0xFF & (rgb >> 16);
                g += 0xFF & (rgb >> 8);
                b += 0xFF & rgb;
            }

            for (x = 0; x < width; x++) {

                // Written transposed at y + x*height, so a second call with width and height
                // swapped blurs the former columns and restores the layout.
                pb_rgb[y + x * height] = (divsum[a] << 24)
                        | (divsum[r] << 16)
                        | (divsum[g] << 8)
                        | divsum[b];

                // Slides the window one pixel to the right: it adds the pixel entering at
                // x+radius+1 and removes the one leaving at x-radius, both clamped, so each step
                // costs the same at any radius.
                int rgb1 = pa_rgb[yw + clampIndex(x + moffset + 1, 0, wm)];
                int rgb2 = pa_rgb[yw + (clampIndex(x - moffset, 0, wm))];

                a += (0xFF & (rgb1 >> 24)) - (0xFF & (rgb2 >> 24));
                // Masking before subtracting keeps the difference an exact multiple of the
                // channel's place value, so the signed shift yields the correct positive or
                // negative change.
                r += ((rgb1 & 0xFF0000) - (rgb2 & 0xFF0000)) >> 16;
                g += ((rgb1 & 0xFF00) - (rgb2 & 0xFF00)) >> 8;
                b += (rgb1 & 0xFF) - (rgb2 & 0xFF);
            }
            yw += width;
        }
    }

    /**
     * Returns a new ARGB_4444 blurred copy with 4 bits per channel; the source is only read. The
     * buffers alternate between transposing passes: each box-blur pair ends back in pixBuf in row
     * order, and so do the two linear passes, so setPixels reads the original layout.
     */
    public static Bitmap blurBitmap(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixBuf = new int[w * h];
        int[] pixTempBuf = new int[w * h];

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

        source.getPixels(pixBuf, 0, w, 0, 0, w, h);

        for (int i = 0; i < blurPasses; i++) {
            boxBlurPass(pixBuf, pixTempBuf,w,h, blurRadiusX);
            // pixTempBuf holds the transposed image, whose rows are h pixels long and which has w
            // of them.
            boxBlurPass(pixTempBuf, pixBuf,h,w, blurRadiusY);
        }

        linearBlurPass(pixBuf, pixTempBuf,w,h,blurRadiusX);
        linearBlurPass(pixTempBuf, pixBuf,h,w,blurRadiusY);


        output.setPixels(pixBuf, 0, w, 0, 0, w, h);
        return output;
    }

    private static int clampIndex(int v, int min, int max)
    {
        // For example, -3 maps to min, and max+2 maps to max.
        return v < min ? min : ((v > max) ? max : v);
    }


    // 统计像素数据中值为0的字节所占比例，统计后回收 bitmap
    public static float getTransparentRatio(Bitmap bitmap){
        if(bitmap == null ){
            return 0 ;
        }
        // Counts zero bytes across the whole pixel buffer, row padding included, rather than
        // zero-alpha pixels. For example, a 2x1 ARGB_8888 bitmap with one pixel 0x00000000 and one
        // 0xFFFFFFFF has 8 bytes, 4 of them zero, giving 0.5; each opaque black pixel also adds 3
        // zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight()* bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        int alphaNum = 0;
        byte[] bytes = buffer.array();
        int i = bytes.length;
        for (byte b1 : bytes) if (b1 == 0) alphaNum ++;
        // The caller's bitmap is recycled here, so it must not be drawn or read after this call.
        bitmap.recycle();
        return (float)alphaNum / i;
    }

}
