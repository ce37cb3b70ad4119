/*
 * An image view that overlays click-read highlights on a page bitmap whose pixel size is supplied
 * through setBmpSize. Each track stores its rectangle as fractions of the bitmap, which are scaled
 * by bmpW and bmpH and then drawn through the image matrix, so the highlights follow zoom and pan.
 * drawClickRead picks a mode from the track's extend type: a plain highlight that animates from
 * the previous highlight, a GIF that grows out of the track, or, for large GIFs and MP4s, a screen
 * rectangle handed to the VideoCallback. cleanClickRead ends the current mode, and for an in-view
 * GIF it first plays the growth animation in reverse. Separate flags turn on outlines of all
 * tracks, outlines of text tracks with score faces, and a filled selected track.
 */
package com.velvalix.booksdk.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velvalix.booksdk.BookSdkManager;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.tool.Logger;

import zoom.image.view.base.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class ClickReadView extends ZoomImageView {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private static final long DURATION = 300;
    /**
     * Side of the score-face square in bitmap units, because it is drawn after the image matrix is
     * applied.
     */
    private static final int FACE_SIZE = 40;

    /**
     * Values of drawClickType, the mode that onDraw renders and that cleanClickRead tears down.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_CLICK_READ = 1;
    private static final int TYPE_CLICK_GIF = 2;
    private static final int TYPE_CLICK_GIF_LARGE = 3;
    private static final int TYPE_CLICK_MP4 = 4;

    /**
     * Current animated rectangle in bitmap coordinates, interpolated by setRectPosition. It is
     * kept between calls, so the next plain highlight starts where the last one ended. The first
     * one grows from the empty rectangle at the origin.
     */
    private RectF mAnimRect = new RectF();
    private RectF fromRect = new RectF();
    private RectF toRect = new RectF();
    /**
     * Scratch rectangle reused for every track in onDraw, so no objects are allocated per frame.
     */
    private RectF mRect2 = new RectF();
    private Rect rect = new Rect();
    /**
     * Four faces, picked by score buckets in onDraw.
     */
    private Bitmap[] smileBmp = new Bitmap[4];
    /**
     * Destination of the score face, moved onto each track with offsetTo.
     */
    RectF rectF = new RectF(0, 0, FACE_SIZE, FACE_SIZE);

    private ArrayList<Book.TrackInfo> allTracks;
    private ObjectAnimator animator;
    private int mColor;
    private int mColor2;
    private int mColor3;
    private int mColor4;
    private Paint rectPaint;
    private float radius;
    private boolean drawAllTestRect;

    private boolean drawSelectRect;
    private Book.TrackInfo selectTrack;
    private boolean drawAllRect;

    public ClickReadView(Context context) {
        this(context, null);
    }

    public ClickReadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickReadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mColor = ContextCompat.getColor(context, R.color.click_read_color);
        mColor2 = ContextCompat.getColor(context, R.color.click_read_color2);
        mColor3 = ContextCompat.getColor(context, R.color.click_read_color3);
        mColor4 = ContextCompat.getColor(context, R.color.click_read_color4);
        smileBmp[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face1);
        smileBmp[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face2);
        smileBmp[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face3);
        smileBmp[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face4);
        // Corner radius in bitmap units, shared by every rounded rectangle drawn.
        radius = 6f;
        rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStrokeWidth(4);
    }


    private int drawClickType = TYPE_NONE;
    private GifDrawable gifDrawable;
    /**
     * GIF and border opacity, from 100 to 255, written by setRectPosition.
     */
    private int alpha;


    /**
     * Setter driven by ObjectAnimator through the property name "rectPosition", so renaming it
     * stops every animation. For example, fraction 0.5 with left going from 100 to 300 gives 200,
     * and alpha becomes (int) 77.5 + 100 = 177.
     */
    public void setRectPosition(float fraction) {
        mAnimRect.left = fromRect.left + (toRect.left - fromRect.left) * fraction;
        mAnimRect.top = fromRect.top + (toRect.top - fromRect.top) * fraction;
        mAnimRect.right = fromRect.right + (toRect.right - fromRect.right) * fraction;
        mAnimRect.bottom = fromRect.bottom + (toRect.bottom - fromRect.bottom) * fraction;
        alpha = (int) (155 * fraction) + 100;
        invalidate();
    }

    public void drawClickRead(Book.TrackInfo trackInfo) {
        // Nothing happens until setBmpSize has given a non-zero size, or when the track is null.
        if (bmpW != 0 && bmpH != 0) {
            if (trackInfo == null) {
                return;
            }
            // An empty extend type means a plain highlight drawn by this view.
            if (TextUtils.isEmpty(trackInfo.extend_type)) {
                drawClickType = TYPE_CLICK_READ;
                animNormalRect(trackInfo);
            } else if (trackInfo.extend_type.equals("gif")) {
                // Only the "original" mode draws the GIF inside this view. Every other mode is
                // passed to the callback, and onDraw draws nothing for it.
                if (trackInfo.extend_gif_mode.equals("original")) {
                    drawClickType = TYPE_CLICK_GIF;
                    animGifRect(trackInfo);
                } else {
                    drawClickType = TYPE_CLICK_GIF_LARGE;
                    if (callback != null) {
                        RectF rectF = new RectF();
                        // The track fractions become bitmap pixels and are mapped to view
                        // coordinates by the image matrix. They are then shifted down by the
                        // view's global top, so the callback gets a rectangle in root coordinates.
                        // Only the vertical offset is applied. For example, track_top 0.25 with
                        // bmpH 800 starts at 200 before mapping.
                        rectF.set(trackInfo.track_left * bmpW, trackInfo.track_top * bmpH, trackInfo.track_right * bmpW, trackInfo.track_bottom * bmpH);
                        getImageMatrix().mapRect(rectF);
                        Rect rect = new Rect();
                        getGlobalVisibleRect(rect);
                        rectF.offset(0, rect.top);
                        callback.showGif(trackInfo.extend_url, rectF, trackInfo.extend_ratio);
                    }
                }

            } else if (trackInfo.extend_type.equals("mp4")) {
                // The mode is set even when no callback exists, so cleanClickRead still resets it.
                drawClickType = TYPE_CLICK_MP4;
                if (callback != null) {
                    RectF rectF = new RectF();
                    rectF.set(trackInfo.track_left * bmpW, trackInfo.track_top * bmpH, trackInfo.track_right * bmpW, trackInfo.track_bottom * bmpH);
                    getImageMatrix().mapRect(rectF);
                    Rect rect = new Rect();
                    getGlobalVisibleRect(rect);
                    rectF.offset(0, rect.top);
                    callback.showVideo(trackInfo.extend_url, rectF, trackInfo.extend_ratio);
                }
            }
            Logger.d("drawClickRead: " + drawClickType);

        }
    }


    private void animNormalRect(Book.TrackInfo trackInfo) {
        // Listeners are removed before cancel because cancel also reports an end. Otherwise a
        // pending reverse GIF animation would run its onAnimationEnd, reset the mode just chosen
        // and drop the GIF.
        if (this.animator != null && this.animator.isStarted()) {
            this.animator.removeAllListeners();
            this.animator.cancel();
        }
        this.fromRect.set(mAnimRect);
        this.toRect.set(trackInfo.track_left * bmpW, trackInfo.track_top * bmpH, trackInfo.track_right * bmpW, trackInfo.track_bottom * bmpH);
        // With no movement there is nothing to animate, so a redraw is enough.
        if (this.fromRect.equals(this.toRect)) {
            invalidate();
        } else {
            this.animator = ObjectAnimator.ofFloat(this, "rectPosition", 0, 1);
            this.animator.setInterpolator(interpolator);
            this.animator.setDuration(DURATION);
            this.animator.start();
        }

    }

    /**
     * Loads the cached GIF for the track and animates from the track rectangle to a larger
     * rectangle. That rectangle is scaled by extend_ratio, keeps the GIF's aspect ratio and stays
     * inside the bitmap.
     */
    private void animGifRect(Book.TrackInfo trackInfo) {
        if (this.animator != null && this.animator.isStarted()) {
            this.animator.removeAllListeners();
            this.animator.cancel();
        }
        File cacheFile = BookSdkManager.getInstance().getCacheFile(trackInfo.extend_url);
        // The old drawable is detached before it is stopped, so its completion cannot clear the
        // new GIF.
        if (gifDrawable != null) {
            gifDrawable.removeAnimationListener(animationListener);
            gifDrawable.stop();
            gifDrawable = null;
        }
        try {
            gifDrawable = new GifDrawable(cacheFile);
            // A single loop lets the GIF finish, and the listener then calls cleanClickRead.
            gifDrawable.setLoopCount(1);
            gifDrawable.addAnimationListener(animationListener);
        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure no animation starts and gifDrawable stays null, so onDraw skips
            // the GIF while the mode is still TYPE_CLICK_GIF.
            return;
        }

        // This view becomes the drawable's callback, so each GIF frame invalidates the view.
        gifDrawable.setCallback(this);
        gifDrawable.start();

        this.fromRect.set(trackInfo.track_left * bmpW, trackInfo.track_top * bmpH, trackInfo.track_right * bmpW, trackInfo.track_bottom * bmpH);

        int gifW = gifDrawable.getIntrinsicWidth();
        int gifH = gifDrawable.getIntrinsicHeight();

        this.toRect.set(fromRect);

        // Taking the smaller ratio makes the GIF cover the target box on both axes. Example: a
        // 200x100 GIF on a 100x100 track with ratio 2 targets 200x200; the ratios 1 and 0.5 give
        // 0.5, so the size is 400x200.
        float gifRatio = Math.min(gifW / (fromRect.width() * trackInfo.extend_ratio), gifH / (fromRect.height() * trackInfo.extend_ratio));

        float realGifW = gifW / gifRatio;
        float realGifH = gifH / gifRatio;
        //调整大小, 不能超过图片
        if (realGifW > bmpW || realGifH > bmpH) {
            // Shrinks by the larger overflow so both sides fit. With bmpW 300 and bmpH 1000,
            // 400x200 becomes 300x150.
            float ratio = Math.max(realGifW / bmpW, realGifH / bmpH);
            realGifW /= ratio;
            realGifH /= ratio;
        }
        //可能出界
        float inset_x = (fromRect.width() - realGifW) / 2;
        float inset_y = (fromRect.height() - realGifH) / 2;
        toRect.inset(inset_x, inset_y);
        //判断是否出界 机制微调
        if (toRect.left < 0) {
            toRect.offset(-toRect.left, 0);

        } else if (toRect.right > bmpW) {
            toRect.offset(bmpW - toRect.right, 0);
        }
        if (toRect.top < 0) {
            toRect.offset(0, -toRect.top);
        } else if (toRect.bottom > bmpH) {
            toRect.offset(0, bmpH - toRect.bottom);
        }
        // Fraction 0 to 1 moves mAnimRect from the track to the enlarged rectangle while alpha
        // rises from 100 to 255.
        this.animator = ObjectAnimator.ofFloat(this, "rectPosition", 0, 1);
        this.animator.setInterpolator(interpolator);
        this.animator.setDuration(DURATION);
        this.animator.start();
    }

    /**
     * Fired when the single GIF loop finishes.
     */
    private AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationCompleted(int i) {
            cleanClickRead();
        }
    };

    public void cleanClickRead() {
        Logger.d("cleanClickRead: " + drawClickType);
        if (drawClickType == TYPE_CLICK_READ) {
            drawClickType = TYPE_NONE;
        } else if (drawClickType == TYPE_CLICK_GIF) {
            // A non-null animator means the GIF is still expanded. It is shrunk back before the
            // state is cleared. A null animator means the reverse animation already ran, so the
            // state is reset at once.
            if (this.animator != null) {
                if (this.animator.isStarted()) {
                    this.animator.removeAllListeners();
                    this.animator.cancel();
                }
                if (gifDrawable != null) {
                    // Detached so the GIF's completion does not call cleanClickRead again while
                    // the reverse animation runs.
                    gifDrawable.removeAnimationListener(animationListener);
                }
                // Running the fraction from 1 to 0 shrinks the GIF back onto the track and fades
                // alpha to 100.
                this.animator = ObjectAnimator.ofFloat(this, "rectPosition", 1, 0);
                this.animator.setInterpolator(interpolator);
                this.animator.setDuration(300);
                this.animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // State is cleared only after the shrink, so onDraw keeps drawing the GIF
                        // through the reverse animation.
                        drawClickType = TYPE_NONE;
                        if (gifDrawable != null) {
                            gifDrawable.stop();
                            gifDrawable = null;
                        }
                        // Clearing the animator sends a later cleanClickRead to the
                        // immediate-reset branch.
                        animator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                Logger.i("reverse");
                this.animator.start();
            } else {
                drawClickType = TYPE_NONE;
                if (gifDrawable != null) {
                    gifDrawable.stop();
                    gifDrawable = null;
                }
            }
        } else if (drawClickType == TYPE_CLICK_MP4) {
            drawClickType = TYPE_NONE;
        } else if (drawClickType == TYPE_CLICK_GIF_LARGE) {
            drawClickType = TYPE_NONE;
        }
        invalidate();
    }

    public void setTrackInfo(ArrayList<Book.TrackInfo> trackInfos) {
        // The list reference is kept and read on every draw while an overlay flag is set.
        allTracks = trackInfos;
    }

    public void drawAllClickRead() {
        drawAllRect = true;
        invalidate();
    }

    public void cleanAllClickRead() {
        drawAllRect = false;
        invalidate();
    }

    public void drawAllTest() {
        drawAllTestRect = true;
        invalidate();
    }

    public void cleanAllTest() {
        drawAllTestRect = false;
        invalidate();
    }

    public void drawSelect(Book.TrackInfo trackInfo) {
        // selectTrack must stay non-null while this flag is set, because onDraw reads it without a
        // check.
        drawSelectRect = true;
        selectTrack = trackInfo;
        invalidate();
    }

    public void cleanSelect() {
        drawSelectRect = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private int bmpW;
    private int bmpH;

    /**
     * Size of the page bitmap in pixels. Track fractions are multiplied by it, and zero in either
     * dimension turns off every overlay.
     */
    public void setBmpSize(int w, int h) {
        bmpW = w;
        bmpH = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmpW == 0 || bmpH == 0) {
            return;
        }
        canvas.save();
        canvas.concat(getImageMatrix());
        if (drawAllRect && allTracks != null) {
            for (Book.TrackInfo trackInfo : allTracks) {
                rectPaint.setColor(mColor2);
                rectPaint.setStyle(Paint.Style.STROKE);
                rectPaint.setAlpha(100);
                mRect2.left = trackInfo.track_left * bmpW;
                mRect2.top = trackInfo.track_top * bmpH;
                mRect2.right = trackInfo.track_right * bmpW;
                mRect2.bottom = trackInfo.track_bottom * bmpH;
                canvas.drawRoundRect(mRect2, radius, radius, rectPaint);
            }
        }
        if (drawAllTestRect && allTracks != null) {
            for (Book.TrackInfo trackInfo : allTracks) {
                // Only tracks with text get a test outline.
                if (TextUtils.isEmpty(trackInfo.track_txt)) {
                    continue;
                }
                rectPaint.setColor(mColor4);
                rectPaint.setStyle(Paint.Style.STROKE);
                rectPaint.setAlpha(100);
                mRect2.left = trackInfo.track_left * bmpW;
                mRect2.top = trackInfo.track_top * bmpH;
                mRect2.right = trackInfo.track_right * bmpW;
                mRect2.bottom = trackInfo.track_bottom * bmpH;
                canvas.drawRoundRect(mRect2, radius, radius, rectPaint);
                if (TextUtils.isEmpty(trackInfo.score)) {
                    continue;
                }
                // The score is parsed as a float and then truncated to an int, so "59.9" becomes
                // 59 and selects the second face. The buckets are below 30, below 60, below 75,
                // and the rest.
                float ts = Float.valueOf(trackInfo.score).intValue();
                Bitmap bmp;
                if (ts < 30) {
                    bmp = smileBmp[0];
                } else if (ts < 60) {
                    bmp = smileBmp[1];
                } else if (ts < 75) {
                    bmp = smileBmp[2];
                } else {
                    bmp = smileBmp[3];
                }
                //在右上角画分数表情
                rectF.offsetTo(mRect2.right - 40 / 2, mRect2.top - 40 / 2);
                canvas.drawBitmap(bmp, null, rectF, null);
            }
        }
        if (drawSelectRect) {
            mRect2.left = selectTrack.track_left * bmpW;
            mRect2.top = selectTrack.track_top * bmpH;
            mRect2.right = selectTrack.track_right * bmpW;
            mRect2.bottom = selectTrack.track_bottom * bmpH;
            rectPaint.setColor(mColor3);
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setAlpha(128);
            canvas.drawRoundRect(mRect2, radius, radius, rectPaint);
        }
        // A faint fill at alpha 40 first, then an opaque outline over the same rectangle.
        if (drawClickType == TYPE_CLICK_READ) {
            rectPaint.setColor(mColor);
            rectPaint.setStyle(Paint.Style.FILL);
            rectPaint.setAlpha(40);
            canvas.drawRoundRect(mAnimRect, radius, radius, rectPaint);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setAlpha(255);
            canvas.drawRoundRect(mAnimRect, radius, radius, rectPaint);
        } else if (drawClickType == TYPE_CLICK_GIF) {
            if (gifDrawable != null) {
                gifDrawable.setAlpha(alpha);
                // The GIF is fitted to the rounded animated rectangle, so it grows along with the
                // border.
                mAnimRect.round(rect);
                gifDrawable.setBounds(rect);
                gifDrawable.draw(canvas);
                rectPaint.setStyle(Paint.Style.STROKE);
                rectPaint.setColor(mColor);
                rectPaint.setAlpha(alpha);
                canvas.drawRect(mAnimRect, rectPaint);
            }
            // Invalidating from inside onDraw keeps the view redrawing every frame for as long as
            // GIF mode lasts.
            invalidate();
        } else if (drawClickType == TYPE_CLICK_MP4) {

        } else if (drawClickType == TYPE_CLICK_GIF_LARGE) {

        }
        canvas.restore();
    }

    private VideoCallback callback;

    public void setVideoCallback(VideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives large GIFs and videos with the media URL, the track rectangle in root coordinates,
     * and the track's extend_ratio.
     */
    public interface VideoCallback {

        void showVideo(String url, RectF showRect, float ratio);

        void showGif(String url, RectF showRect, float ratio);


    }
}
