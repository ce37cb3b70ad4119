/*
 * A SurfaceView whose background thread draws a volume-driven circular arc and, when enabled, a
 * filled sine-wave shape, over an optional background drawable. surfaceCreated starts a loop that
 * runs about every 10 ms. Over 10 frames it moves currentVolume linearly from previousVolume to
 * targetVolume, then promotes the target and polls VolumeSupplier for a new one. The volume fields
 * and frameCounter are written both by that thread and by public setters such as setVolume and
 * reset. Volume is read on a 0–100 scale, where 100 draws a full circle. surfaceDestroyed clears
 * running, which ends the loop on its next check.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import zhl.common.utils.Logger;

public class RecorderVisualizer extends SurfaceView implements SurfaceHolder.Callback{

    private SurfaceHolder holder;

    private int backgroundResId;
    private Drawable backgroundDrawable;

    /**
     * Loop flag for the draw thread. surfaceCreated sets it and surfaceDestroyed clears it.
     */
    private boolean running;
    private Thread drawThread;
    /**
     * Frame index within the current 10-frame interpolation step, kept in the range 0–9 after each
     * increment check.
     */
    private int frameCounter;
    private float previousVolume = 0;
    private float currentVolume;
    private float targetVolume;
    private VolumeSupplier volumeSupplier;

    private boolean showProgress = true;
    private Paint paint;
    private float progress;
    private boolean progressClockwise = false;
    private RectF progressBounds = new RectF();
    private int progressColor = Color.RED;
    private int progressLineWidth =10;

    private boolean showWave = false;
    private Path path;

    /**
     * Decreased each wave frame, which shifts the sine so the wave appears to scroll.
     */
    private float wavePhase = 0;
    private int visualizerColor = Color.CYAN;
    private int visualizerLineWidth = 2;

    public RecorderVisualizer(Context context) {
        super(context);
        init(context);
    }

    public RecorderVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecorderVisualizer(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 置于窗口顶层并使用透明格式
        setZOrderOnTop(true);
        holder = getHolder();
        // Paired with setZOrderOnTop, this makes pixels cleared each frame show what lies beneath
        // the view.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    /**
     * Surface创建时
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log("SurfaceHolder", "surfaceCreated");
        // Zeroing the volumes makes a recreated surface start its animation from an empty state.
        previousVolume = 0;
        targetVolume = 0;
        currentVolume = 0;

        running = true;
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                frameCounter = 0;
                while (running) {
                    // Example: previous 20, target 60, frame 5 gives 20 + 5*40/10 = 40.
                    currentVolume = previousVolume + frameCounter
                            * (targetVolume - previousVolume) / 10;
                    // lockCanvas may return null. The frame is then skipped, but frameCounter
                    // still advances.
                    Canvas canvas = RecorderVisualizer.this.holder.lockCanvas();

                    if (canvas != null) {
                        // 擦除上一帧
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // 设置背景图边界
                        if (backgroundDrawable != null) {
                            // Insets the background by the ring's line width plus padding, so it
                            // sits inside the arc.
                            backgroundDrawable.setBounds(progressLineWidth
                                            + paddingLeft, progressLineWidth + paddingTop,
                                    getWidth() - progressLineWidth - paddingRight,
                                    getHeight() - progressLineWidth - paddingBottom);
                            //绘制背景图layer-list
                            backgroundDrawable.draw(canvas);
                        }

                        //绘制进度条
                        drawProgress(canvas);
                        //绘制音频图
                        drawWave(canvas);

                        //提交画布
                        RecorderVisualizer.this.holder.unlockCanvasAndPost(canvas);
                    }

                    frameCounter++;
                    // Every 10 frames, the value just reached becomes the new start point. Without
                    // a supplier the target stays put, so only setVolume changes it.
                    if (frameCounter >= 10) {
                        previousVolume = targetVolume;
                        if (volumeSupplier != null)
                            targetVolume = (float) volumeSupplier.getVolume();
                        frameCounter = 0;
                    }
                    // About 100 frames per second at most, plus the time spent drawing.
                    SystemClock.sleep(10);
                }
            }
        });


        //开启绘制线程
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Logger.log("SurfaceHolder", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log("SurfaceHolder", "surfaceDestroyed");
        // 停止绘制线程
        running = false;
    }

    //设置背景 layer-list
    public void setBackgroudnResource(int resId) {
        // Loads only when the id changes. Since the field starts at 0, passing 0 first loads
        // nothing.
        if (backgroundResId != resId) {
            backgroundResId = resId;

            backgroundDrawable = getResources().getDrawable(backgroundResId);
        }
    }

    protected void drawProgress(Canvas canvas) {
        if (showProgress) {
            // Insets by half the stroke so the stroke stays inside the view. For example, a width
            // of 10 insets by 5.
            progressBounds.left = progressLineWidth / 2;             //left
            progressBounds.top = progressLineWidth / 2;                //top
            progressBounds.right = getWidth() - progressLineWidth/2;    //right
            progressBounds.bottom = getHeight() - progressLineWidth/2;  //bottom

            // Recomputed every frame from currentVolume. A value from setProgress therefore lasts
            // only until the loop recomputes currentVolume.
            progress = currentVolume / 100.0f;

            paint = new Paint();
            paint.setAntiAlias(true);	//设置画笔为抗锯齿
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressLineWidth);
            paint.setColor(progressColor);
            // The arc starts at 12 o'clock (-90°). A positive sweep draws clockwise and a negative
            // one counterclockwise. Volume 50 sweeps 180°.
            if (progressClockwise) {
                canvas.drawArc(progressBounds, -90.0f, progress * 360.0f, false, paint);
            } else
                canvas.drawArc(progressBounds, -90.0f, -progress * 360.0f, false, paint);
        }
    }

    protected void drawWave(Canvas canvas) {
        if (showWave) {
            path = new Path();
            path.reset();


            paint = new Paint();
            paint.setAntiAlias(true);    //设置画笔为抗锯齿
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(visualizerLineWidth);
            paint.setColor(visualizerColor);

            // The first loop iteration calls moveTo again, so this starting point is replaced.
            path.moveTo(0, getHeight() / 2);

            // Half the height scaled by volume. For example, volume 100 on a 200 px view gives a
            // 100 px amplitude.
            float mAmplitude = (currentVolume / 100.0f * getHeight()) / 2;
            float mWidth = (1) * (getWidth() - progressLineWidth);
            for (int x = progressLineWidth; x < mWidth; x += 2) {
                // The envelope 1 − ((x − w/2)/(w/2))^4 equals 1 at the center and falls to 0 at x
                // = w, which tapers the wave toward the right end. x advances 2 px per point.
                float y = (float) ((1.0f - (float) Math.pow(1.0f / (mWidth / 2) * (x - mWidth / 2), 4)) * mAmplitude * Math.sin(x * 30 / (mWidth * Math.PI) + wavePhase) + getHeight() / 2);
                if (x == progressLineWidth)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }

            // An alpha of 100 out of 255 makes the filled shape translucent.
            int alpha = 100;

            paint.setAlpha(alpha);
            paint.setStrokeWidth(visualizerLineWidth);



            // These bounds overwrite the arc's bounds with a full line-width inset. drawProgress
            // resets them on the next frame.
            progressBounds.left = progressLineWidth;             //left
            progressBounds.top = progressLineWidth;                //top
            progressBounds.right = getWidth()-progressLineWidth;    //right
            progressBounds.bottom = getHeight()-progressLineWidth;  //bottom

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With forceMoveTo false, this joins the wave's last point to the oval's right edge.
            // It then sweeps 180° through the bottom to the left edge, closing a shape that
            // FILL_AND_STROKE fills.
            path.arcTo(progressBounds, 0, 180); //两个点之间画的不是直线 而是弧线


            //绘制填充区域
            canvas.drawPath(path, paint);

            wavePhase -= 0.15f;

        }
    }


    /**
     * Polled from the draw thread every 10 frames, so implementations run off the UI thread.
     */
    public interface VolumeSupplier {
        double getVolume();
    }

    //设置接口回调
    public void setGerVolume(VolumeSupplier volumeSupplier) {
        this.volumeSupplier = volumeSupplier;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        currentVolume = progress;
    }

    public void setmProgressColor(int color) {
        progressColor = color;
    }

    public void setmProgressLineWidth(int width) {
        progressLineWidth = width;
    }

    public void setmProgressLineWidthSP(int width) {
        // Scales by screen density. For example, 4 at density 2.0 gives 8 px, truncated toward
        // zero.
        progressLineWidth = (int) (width*getResources().getDisplayMetrics().density);
    }


    public void setmVisulizerColor(int color) {
        visualizerColor = color;
    }

    public void setmVisulizerLineWidth(int width) {
        visualizerLineWidth = width;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Restarts interpolation from the previous target toward the new volume at frame 0.
     */
    public void setVolume(int volume) {
        previousVolume = targetVolume;
        targetVolume = volume;
        frameCounter = 0;
    }

    public void setProgressClockwise(Boolean isClockwise) {
        // Unboxing a null Boolean throws NullPointerException.
        progressClockwise = isClockwise;
    }

    /**
     * Zeroes all three values so the next frames draw no arc or wave amplitude until a new target
     * arrives.
     */
    public void reset() {
        targetVolume = 0;
        previousVolume = 0;
        currentVolume = 0;
    }


    /**
     * These paddings affect only the background drawable's bounds, not the arc or the wave.
     */
    private int paddingTop = 2;
    private int paddingBottom = 2;
    private int paddingLeft = 2;
    private int paddingRight = 2;

    public void setIntervalPX(int interval) {
        paddingLeft = interval;
        paddingRight = interval;
        paddingBottom = interval;
        paddingTop = interval;
    }

    public void setPaddingPX(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        this.paddingTop = top;
    }

    public void setPaddingDP(int left, int top, int right, int bottom) {
        // Each value is truncated toward zero. For example, 3 dp at density 1.5 gives 4 px.
        double density = getResources().getDisplayMetrics().density;
        paddingLeft = (int) (left*density);
        paddingRight = (int) (right*density);
        paddingBottom = (int) (bottom*density);
        paddingTop = (int) (density*top);
    }

    public void setIntervalDP(int interval) {

        // Converts one dp value to px with the same truncation and applies it to all four sides.
        paddingLeft = (int) (interval*getResources().getDisplayMetrics().density);
        paddingRight = (int) (interval*getResources().getDisplayMetrics().density);
        paddingBottom = (int) (interval*getResources().getDisplayMetrics().density);
        paddingTop = (int) (interval*getResources().getDisplayMetrics().density);
    }

}
