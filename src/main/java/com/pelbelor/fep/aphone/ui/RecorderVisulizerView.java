/*
 * Draws a custom indicator in three layers on each onDraw: an optional background drawable inset
 * from the edges, a circular progress arc, and a filled sine-wave shape whose height follows the
 * progress. Progress changes go through setProgressAnimated, which records a start value, a
 * target, a start time and a duration. On every frame drawProgress interpolates currentProgress
 * from the wall clock and invalidates until the target is reached. drawVisulizer reads that same
 * currentProgress for its amplitude and, while shown, shifts waveOffset and invalidates on every
 * frame. The shared progressRect and paint fields are overwritten by each step before use.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class RecorderVisulizerView extends View {
    /**
     * Replaced with a new instance in each draw step, so no settings carry over between the arc
     * and the wave.
     */
    private Paint paint;
    /**
     * Allocated once in init and reused as measurement bounds, arc bounds and the wave's closing
     * arc; each user sets all four edges first.
     */
    private RectF progressRect;
    private Path path;

    /**
     * Fraction of a full turn swept by the arc; drawProgress derives it from currentProgress on
     * each frame.
     */
    private float progress;

    private Drawable background;
    private int backgroundResId;
    /**
     * Wall-clock start in milliseconds; together with animDuration it bounds the interpolation,
     * and a duration of 0 jumps straight to the target.
     */
    private long animStartTime;
    private long animDuration;

    private boolean showProgress = true;
    private boolean progressClockwise = true;
    /**
     * Phase added to the sine argument; lowered by 0.15 on each visulizer frame so the wave
     * appears to move.
     */
    private float waveOffset = 0;
    /**
     * Extra inset of the progress arc on every side, added to half the stroke width.
     */
    private int linePaddingPx = 0;

    private int progressColor = 0xffff0000;
    private int progressLineWidth = 0;

    private int visulizerColor = 0xff00ffff;
    private int visulizerLineWidth = 2;

    /**
     * Percent shown right now; it is the starting point of the next animation and scales the
     * wave's amplitude.
     */
    private int currentProgress = 0;

    private boolean showVisulizer = false;

    private int targetProgress = 0;
    private int startProgress = 0;

    /**
     * These four insets apply only to the background drawable's bounds and are separate from the
     * View's own padding.
     */
    private int paddingTop = 2;
    private int paddingBottom = 2;
    private int paddingLeft = 2;
    private int paddingRight = 2;

    public RecorderVisulizerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RecorderVisulizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private static final int DEFAULT_PADDING_PX = 100;

    /**
     * Every constructor calls this, so progressRect exists before onMeasure writes to it.
     */
    private void init(Context context) {
        progressRect = new RectF();
    }

    public RecorderVisulizerView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        if (widthMode == MeasureSpec.EXACTLY) {
            // Parent has told me how big to be. So be it.
            width = widthSize;
        } else {
            // Outside EXACTLY, the width falls back to the background's intrinsic width, or 0 with
            // no background; under UNSPECIFIED no cap is applied.
            if (null == background)
                width = 0;
            else {
                width = background.getIntrinsicWidth();
            }

            if (widthMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than..
                width = Math.min(width, widthSize);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Parent has told me how big to be. So be it.
            height = heightSize;
        } else {
            if (null == background) {
                height = 0;
            } else {
                height = background.getIntrinsicHeight();
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than..
                height = Math.min(height, heightSize);
            }
        }

        // Insets by half the stroke so a stroke centred on the rect stays inside the view; a width
        // of 200 and a stroke of 10 give left 5 and right 195, and integer division drops the half
        // pixel of an odd stroke.
        progressRect.left = progressLineWidth / 2;
        progressRect.top = progressLineWidth / 2;
        progressRect.right = width - progressLineWidth / 2;
        progressRect.bottom = height - progressLineWidth / 2;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the whole stroke width plus the interval padding: a 200 by 200 view with stroke
        // 10 and padding 2 gets bounds 12, 12, 188, 188.
        if (null != background) {
            background.setBounds(progressLineWidth + paddingLeft, progressLineWidth
                    + paddingTop, getMeasuredWidth() - progressLineWidth
                    - paddingRight, getMeasuredHeight() - progressLineWidth
                    - paddingBottom);
            background.draw(canvas);
        }
        drawProgress(canvas);
        drawVisulizer(canvas);
    }

    public void setBackgroudnResource(int backgroundResId) {
        // The field starts at 0, so passing 0 does nothing; a drawable is loaded only when the id
        // changes, and it appears on the next measure and draw.
        if (this.backgroundResId != backgroundResId) {
            this.backgroundResId = backgroundResId;
            background = getResources().getDrawable(this.backgroundResId);
        }
    }

    protected void drawProgress(Canvas canvas) {
        if (showProgress) {
            // Uses the laid-out size rather than the measured one, and adds linePaddingPx to the
            // half-stroke inset.
            progressRect.left = progressLineWidth / 2 + linePaddingPx;
            progressRect.top = progressLineWidth / 2 + linePaddingPx;
            progressRect.right = getWidth() - progressLineWidth / 2 - linePaddingPx;
            progressRect.bottom = getHeight() - progressLineWidth / 2
                    - linePaddingPx;

            float percentage = 0.0f;
            long currentTimeMillis = System.currentTimeMillis();

            // Elapsed time divided by duration, clamped to 0..1, with a clock that moved backwards
            // giving 0; 40 ms into a 100 ms animation gives 0.4.
            if (0 != animDuration) {
                if ((currentTimeMillis - animStartTime) < 0)
                    percentage = 0.0f;
                else if ((currentTimeMillis - animStartTime) > animDuration) {
                    percentage = 1.0f;
                } else {
                    percentage = (float) (currentTimeMillis - animStartTime) / (float) animDuration;
                }
            } else {
                percentage = 1.0f;
            }

            // Linear interpolation truncated to an int: going from 20 to 70 at 0.4 gives 20 + 50 ×
            // 0.4 = 40.
            currentProgress = (int) (((float) startProgress + (targetProgress - startProgress) * percentage));

            // 40 percent becomes 0.4, which is a sweep of 144 degrees.
            progress = (1.0f * currentProgress) / 100.0f;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressLineWidth);
            paint.setColor(progressColor);
            // A start angle of -90 is twelve o'clock; a positive sweep runs clockwise and a
            // negative one counter-clockwise.
            if (progressClockwise)
                canvas.drawArc(progressRect, -90, progress * 360, false, paint);
            else {
                canvas.drawArc(progressRect, -90, -progress * 360, false, paint);
            }

            // Schedules another frame until the animation has fully elapsed; with a duration of 0
            // a single frame is enough.
            if (percentage != 1.0f) {
                invalidate();
            }
        }
    }

    protected void drawVisulizer(Canvas canvas) {
        if (showVisulizer) {
            path = new Path();
            path.reset();

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(visulizerLineWidth);
            paint.setColor(visulizerColor);
            // Serves as the start point only if the loop below runs no iteration.
            path.moveTo(0, getHeight() / 2);

            // Sine wave whose amplitude follows the current progress and fades towards both edges
            float maxY = ((float) currentProgress / 100.0f) * (float) getHeight() / 2.0f;
            float w = 1.0f * (getWidth() - progressLineWidth);
            for (int x = progressLineWidth; x < w; x += 2) {
                // The envelope 1 - ((x - w/2)/(w/2))^4 is 1 at the centre and 0 at x = 0 and x =
                // w; with w 400 and x 100 it is 1 - 0.5^4 = 0.9375. The sine argument spans 30/π
                // radians across w, about one and a half cycles, sampled every 2 px.
                float y = (float) ((1f - (float) Math.pow((1f / (w / 2))
                        * ((float) x - w / 2), 4)) * maxY
                        * Math.sin(x * 30 / (w * Math.PI) + waveOffset)
                        + (float) (getHeight() / 2));

                // Starts the sub-path at the first sample so no line is drawn from the earlier
                // start point.
                if (x == progressLineWidth) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }

            // Must come after setColor, which also sets alpha from the colour; 100 of 255 makes
            // the shape translucent.
            paint.setAlpha(100);
            paint.setStrokeWidth(visulizerLineWidth);
            // Inset by the full stroke width, unlike the half-stroke inset of the arc bounds.
            progressRect.left = progressLineWidth;
            progressRect.top = progressLineWidth;
            progressRect.right = getWidth() - progressLineWidth;
            progressRect.bottom = getHeight() - progressLineWidth;

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // arcTo adds a straight line from the wave's last point to the rect's right middle,
            // then sweeps 180 degrees clockwise through the bottom to the left middle, so the fill
            // covers the wave and the lower half-ellipse.
            path.arcTo(progressRect, 0, 180);
            canvas.drawPath(path, paint);

            waveOffset -= 0.15f;
            // Unconditional, so the view keeps redrawing for as long as the visulizer is shown.
            invalidate();
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setmProgressColor(int mProgressColor) {
        this.progressColor = mProgressColor;
    }

    public void setmProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
    }

    public void setmProgressLineWidthSP(int progressLineWidthInSP) {
        // Multiplies by display density and truncates, so 3 at density 2.0 gives 6 px.
        this.progressLineWidth = (int) (progressLineWidthInSP * getResources().getDisplayMetrics().density);
    }

    public void setmVisulizerColor(int mVisulizerColor) {
        this.visulizerColor = mVisulizerColor;
    }

    public void setmVisulizerLineWidth(int mVisulizerLineWidth) {
        this.visulizerLineWidth = mVisulizerLineWidth;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setProgressAnimated(int percent, boolean animated) {
        // Compares with currentProgress rather than targetProgress, so repeating the same target
        // mid-animation restarts the timer from the current value.
        if (this.currentProgress != percent) {
            targetProgress = percent;
            // A target of 0 snaps to 0 at once, so that animation both starts and ends at 0.
            if (targetProgress == 0) {
                currentProgress = 0;
            }
            startProgress = currentProgress;
            animStartTime = System.currentTimeMillis();
            // Animated changes take 100 ms; a duration of 0 makes the next frame show the target.
            animDuration = animated ? 100 : 0;
            // postInvalidate lets this method be called from a thread other than the UI thread.
            postInvalidate();
        }
    }

    /**
     * The Boolean is unboxed, so a null argument throws a NullPointerException.
     */
    public void setProgressClockwise(Boolean progressClockwise) {
        this.progressClockwise = progressClockwise;
    }

    public void setIntervalPX(int px) {
        this.paddingLeft = px;
        this.paddingRight = px;
        this.paddingBottom = px;
        this.paddingTop = px;
    }

    public void setIntervalsPx(int paddingLeft, int paddingTop,
                               int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.paddingTop = paddingTop;
    }

    public void setIntervalsDp(int paddingLeft, int paddingTop,
                               int paddingRight, int paddingBottom) {
        // Each value is scaled and truncated, so 5 dp at density 1.5 becomes 7 px.
        double density = getResources().getDisplayMetrics().density;
        this.paddingLeft = (int) (paddingLeft * density);
        this.paddingRight = (int) (paddingRight * density);
        this.paddingBottom = (int) (paddingBottom * density);
        this.paddingTop = (int) (paddingTop * density);
    }

    public int getLinePaddingPx() {
        return linePaddingPx;
    }

    public void setLinePaddingPx(int linePaddingPx) {
        this.linePaddingPx = linePaddingPx;
    }

    public void setLinePaddingDp(int linePaddingDp) {
        // Truncates after scaling, like the other dp setters.
        this.linePaddingPx = (int) (linePaddingDp * getResources().getDisplayMetrics().density);
    }

    public void setIntervalDP(int padding) {
        int px = (int) (padding * getResources().getDisplayMetrics().density);

        this.paddingLeft = px;
        this.paddingRight = px;
        this.paddingBottom = px;
        this.paddingTop = px;
    }
}
