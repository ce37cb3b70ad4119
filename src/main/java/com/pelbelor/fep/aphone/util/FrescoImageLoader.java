/*
 * Supplies bitmaps to an image-loader interface through Fresco's image pipeline, in two ways.
 * loadImageSync answers only from the bitmap memory cache and returns an RGB_565 copy, or null on
 * a miss. loadImage runs a full fetch and decode, copies the delivered bitmap and reports the copy
 * or the failure to a listener. Both methods hand out copies because Fresco releases its own
 * bitmap once the result reference is closed. Both pass the shared application context as the
 * caller context of each request, and both apply resize options only when the two target sizes are
 * positive.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

public class FrescoImageLoader implements UnicornImageLoader {

    /**
     * Passed to the pipeline as the caller context of every request; the application context is
     * kept so the loader does not hold a passed Activity.
     */
    private Context appContext;

    public FrescoImageLoader(Context context) {
        /*
        context传入ApplicationContext还是LoaderActivityContext，都应该是可以的
         */
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Bitmap loadImageSync(String uri, int targetWidth, int targetHeight) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        Bitmap cachedBitmap = null;
        if (imagePipeline.isInBitmapMemoryCache(Uri.parse(uri))) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));

            // Both sizes must be positive for resizing; for example 200 x 0 leaves the request at
            // full size.
            if (targetWidth > 0 && targetHeight > 0) {
                builder.setResizeOptions(new ResizeOptions(targetWidth, targetHeight));
            }

            ImageRequest imageRequest = builder.build();
            // A bitmap-cache-only fetch finishes synchronously, so getResult can be read right
            // away, though it may still be null.
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(imageRequest, appContext);
            CloseableReference<CloseableImage> imageResultRef = dataSource.getResult();
            try {
                if (null != imageResultRef) {
                    CloseableImage closeableImage = imageResultRef.get();
                    if (null != closeableImage && closeableImage instanceof CloseableBitmap) {
                        CloseableBitmap closeableBitmap = (CloseableBitmap) closeableImage;
                        Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
                        if (null != bitmap && !bitmap.isRecycled()) {
                            // Copied because the reference closed in the finally block may release
                            // the underlying bitmap; RGB_565 drops alpha and uses 2 bytes per
                            // pixel.
                            cachedBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                        }
                    }
                }
            } finally {
                // Runs even if the copy throws, so the data source and the result reference are
                // always closed.
                dataSource.close();
                CloseableReference.closeSafely(imageResultRef);
            }
        }
        return cachedBitmap;
    }

    @Override
    public void loadImage(String uri, int targetWidth, int targetHeight, final ImageLoaderListener listener) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));

        if (targetWidth > 0 && targetHeight > 0) {
            builder.setResizeOptions(new ResizeOptions(targetWidth, targetHeight));
        }

        ImageRequest imageRequest = builder.build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(imageRequest, appContext);
        // The subscriber's callbacks run on the UI thread because of the immediate UI-thread
        // executor passed below.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // 虽然在onNewResultImpl回调中，我们可以访问bitmap对象，但是文档中提到：
                //  You must not keep this reference (the bitmap) because Fresco will close the result and recycle the Bitmap after this method returns.
                // 针对性的复制一个Bitmap对象给应用层使用
                if (null != listener) {
                    // The copy is taken in the execute argument, still inside onNewResultImpl and
                    // before Fresco recycles the bitmap; a null or recycled bitmap passes null
                    // instead.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            // Passes its first argument through unchanged, so the copied bitmap,
                            // or null, goes on to onPostExecute.
                            Bitmap[] duplicateBitmapSrc = new Bitmap[objects.length];
                            for(int i = 0; i < duplicateBitmapSrc.length; i++) {
                                duplicateBitmapSrc[i] = (Bitmap) objects[i];
                            }
                            return duplicateBitmapSrc[0];
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            // Runs on the UI thread after doInBackground returns.
                            notifyListener((Bitmap)o);
                        }

                        protected Bitmap copyBitmap(Bitmap... srcBitmaps) {
                            Bitmap copiedBitmap = null;
                            Bitmap srcBitmap = srcBitmaps[0];
                            if (null != srcBitmap && !srcBitmap.isRecycled()) {
                                copiedBitmap = srcBitmap.copy(Bitmap.Config.RGB_565, false);
                            }
                            return copiedBitmap;
                        }

                        protected void notifyListener(Bitmap copiedBitmap) {
                            // A null copy means the delivered bitmap was missing or recycled,
                            // which is reported as a failure with no cause.
                            if (null != copiedBitmap) {
                                listener.onLoadComplete(copiedBitmap);
                            } else {
                                listener.onLoadFailed(null);
                            }
                        }

                    }.execute(null != bitmap && !bitmap.isRecycled() ? bitmap.copy(Bitmap.Config.RGB_565, false) : null);
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (null != listener) {
                    // Forwards the pipeline's failure cause to the listener.
                    listener.onLoadFailed(dataSource.getFailureCause());
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());

    }
}
