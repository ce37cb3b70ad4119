/*
 * Image view that paints an offscreen grey cover bitmap over its picture and erases that cover
 * along the finger path with a CLEAR stroke. The cover is created in onSizeChanged, so touches go
 * to the superclass until the view has a size. clear hides the cover, and reset paints it back.
 * The listener hears once about the first touch-down after each reset, and after every lift it
 * gets an estimate, from a sampled grid, of how much has been uncovered.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 刮刮卡图片：图片上盖一层灰色涂层，手指刮开露出图片，回报刮开的比例
 */
public class ScratchImageView extends SimpleDraweeView {
    private static final int GRID = 20;         // 估算刮开比例时的取样格数（每边）

    private final Paint coverPaint = new Paint();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Same size as the view. A pixel whose alpha is 0 has been scratched away.
     */
    private Bitmap cover;
    private Canvas coverCanvas;
    /**
     * Once true, the cover is not drawn and touches are no longer used for scratching.
     */
    private boolean cleared;
    /**
     * Makes onScratchStart fire only once until reset.
     */
    private boolean started;
    /**
     * Previous touch point, used as the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;
    private RevealListener revealListener;

    public interface RevealListener {
        void onScratchStart(ScratchImageView siv);

        void onScratchProgress(ScratchImageView siv, float percent);
    }

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverPaint.setColor(Color.parseColor("#C0C0C0"));
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setRevealListener(RevealListener listener) {
        this.revealListener = listener;
    }

    /** 去掉涂层，露出整张图 */
    public void clear() {
        // The cover bitmap is not repainted here, so if the view is shown again without reset, the
        // old scratches are still there.
        cleared = true;
        invalidate();
    }

    /** 重新盖上涂层 */
    public void reset() {
        cleared = false;
        started = false;
        if (coverCanvas != null) {
            // drawColor paints opaque grey over the holes, which restores a full cover.
            coverCanvas.drawColor(coverPaint.getColor());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A size change makes a fresh, full cover and drops any scratches.
            cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            coverCanvas = new Canvas(cover);
            coverCanvas.drawColor(coverPaint.getColor());
            // The brush is an eighth of the shorter side, for example 50px for a 400×600 view.
            erasePaint.setStrokeWidth(Math.min(w, h) / 8f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cleared && cover != null) {
            canvas.drawBitmap(cover, 0, 0, coverPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the cover exists, or once it is cleared, the view behaves as a plain image view.
        if (cleared || coverCanvas == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!started) {
                    started = true;
                    if (revealListener != null) {
                        revealListener.onScratchStart(this);
                    }
                }
                // Each stroke starts a new path, because earlier strokes are already burnt into
                // the cover bitmap.
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the line by using the previous point as the control point and the
                // midpoint as the end. The whole path of the stroke is redrawn on every move.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                coverCanvas.drawPath(path, erasePaint);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                coverCanvas.drawPath(path, erasePaint);
                invalidate();
                if (revealListener != null) {
                    // The progress estimate is taken only on lift, not while moving.
                    revealListener.onScratchProgress(this, revealedPercent());
                }
                break;
        }
        // Saved after every event, including down, so the first move curves from the touch-down
        // point.
        lastX = x;
        lastY = y;
        // Returning true keeps the moves and the lift of this gesture coming here.
        return true;
    }

    /**
     * Called only after coverCanvas exists, so cover is set. It samples 20 × 20 = 400 cell
     * centres, so 100 clear samples give 0.25.
     */
    private float revealedPercent() {
        int revealed = 0;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                // Centre of column i. For a 400px width, i = 0 gives x = 10 and i = 19 gives x =
                // 390, so the samples stay inside the bitmap.
                int px = (int) ((i + 0.5f) * cover.getWidth() / GRID);
                int py = (int) ((j + 0.5f) * cover.getHeight() / GRID);
                if (Color.alpha(cover.getPixel(px, py)) == 0) {
                    revealed++;
                }
            }
        }
        return revealed / (float) (GRID * GRID);
    }
}
