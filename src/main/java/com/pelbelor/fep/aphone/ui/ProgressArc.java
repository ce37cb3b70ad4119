/*
 * Draws a clockwise progress ring starting at twelve o'clock, with an optional foreground drawable
 * inside it, and can animate from the last shown value to a new one. setProgress stores the start
 * value, the target and a start time, then posts an invalidate. onDraw draws the drawable and
 * calls drawProgress, which interpolates by elapsed time, draws the arc, keeps invalidating while
 * the animated style is unfinished, and reports positive values to the listener. onMeasure sizes
 * arcRect, so the arc depends on a prior measure pass, and the arc is drawn only when style is
 * animated or static.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelbelor.gjyy.aphone.R;

public class ProgressArc extends View {

	/** 顺时针 角度数 0度度起点是时钟3点 */
	private static final int START_ANGLE = -90;
	/** 进度为此值时直接画满,不做动画 */
	private static final int MAX_PROGRESS = 100;	
	
	private static final float FULL_CIRCLE_DEGREES = 360f;
	public static final int STYLE_NONE = -1;
	public static final int STYLE_ANIMATED = 0;
	public static final int STYLE_STATIC = 1;


	private Drawable foregroundDrawable;
	private int foregroundResId;
	private RectF arcRect;
	private float sweepAngle;
	private long animStartTime;
	private long animDuration = 0;

	private ProgressListener progressListener;	
	/**
	 * The paint colour is reset to this value on every drawProgress call, so this default applies
	 * even though the constructors never set a paint colour.
	 */
	private int progressColor = getResources().getColor(R.color.common_txt_orange);	
	private boolean useCenter = false;
	private Paint paint;
	private float fromProgress;
	private float targetProgress;
	private float currentProgress;
	private int style = STYLE_NONE;
	
	private int paddingTop = 2;
	private int paddingBottom = 2;
	private int paddingLeft = 2;
	private int paddingRight = 2;
	private int lineWidth = 6;
	
	public ProgressArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		lineWidth = 6;
		// With a stroked paint and useCenter false, drawArc renders an open ring rather than a
		// filled pie wedge.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		useCenter = false;
		arcRect = new RectF();

		
	}

	public ProgressArc(Context context) {
		super(context);
		

		lineWidth = 6;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		useCenter = false;
		arcRect = new RectF();
	}

	public void setProgressChangeListener(ProgressListener listener){
		progressListener = listener;
	}
	/**
	 * 设置前景view/背景色
	 * 
	 * @param resId
	 *            前景view
	 */
	public void setForegroundResource(int resId) {
		if (foregroundResId != resId) {
			foregroundResId = resId;
			foregroundDrawable = getResources().getDrawable(foregroundResId);
			postRedraw();
		}
	}
	
	/**
	 * 设置圆弧宽度
	 * 
	 * @param px
	 */
	public void setLineWidthPX(int px) {
		// Only the stroke changes here; arcRect keeps its old half-width inset until the next
		// onMeasure.
		lineWidth = px;
		paint.setStrokeWidth(lineWidth);
	}
	
	/**
	 * 设置圆弧宽度
	 * 
	 * @param dp
	 */
	public void setLineWidthDP(int dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Example: 3 dp at density 2.0 gives 6 px; the cast truncates, so 1 dp at density 1.5
		// gives 1 px.
		lineWidth = (int) (dp * scale);
		paint.setStrokeWidth(lineWidth);
	}
	
	public void setProgressColor(int color){
		progressColor = color;
		paint.setColor(color);
	}

	/**
	 * 设置空间样式
	 * 
	 * @param style
	 */
	public void setStyle(int style) {
		this.style = style;
		// Only the static style posts a redraw here; other styles draw on their next invalidation.
		if (this.style == STYLE_STATIC) {
			postRedraw();
		}
	}
	/**
	 * 设置进度
	 * 
	 * @param progress
	 *            进度,1 对应整圆
	 * @param animate
	 *            是否动画
	 */
	public void setProgress(float progress, boolean animate) {
		// Setting the value already shown does nothing, so no restart or listener call follows.
		if (currentProgress != progress) {
			this.targetProgress = progress;
			// A zero target snaps the arc to empty at once instead of animating back down.
			if (this.targetProgress == 0f)
				currentProgress = 0f;
			// Starting from currentProgress lets an interrupted animation continue from wherever
			// the arc was last drawn.
			fromProgress = currentProgress;
			animStartTime = System.currentTimeMillis();

			if (animate) 
				animDuration = 100;
			else
				animDuration = 0;
			postRedraw();
		}
	}
	
	private void postRedraw() {
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 int measureWidth = View.MeasureSpec.getMode(widthMeasureSpec);
		 int measureHeight = View.MeasureSpec.getMode(heightMeasureSpec);
		 int width = View.MeasureSpec.getSize(widthMeasureSpec);
		 int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact size, the view takes the drawable's intrinsic size, capped by an
		// AT_MOST limit, and measures 0 when there is no drawable.
		if (measureWidth != View.MeasureSpec.EXACTLY) {
			int w = foregroundDrawable == null ? 0 : foregroundDrawable
					.getIntrinsicWidth();
			width = measureWidth == View.MeasureSpec.AT_MOST ? Math.min(w,
					width) : w;
			
			
		}
		if (measureHeight != View.MeasureSpec.EXACTLY) {
			int h = foregroundDrawable == null ? 0 : foregroundDrawable
					.getIntrinsicHeight();

			height = measureHeight == View.MeasureSpec.AT_MOST ? Math.min(h,
					height) : h;
			
		}

		// Strokes are centred on the path, so insetting by half the line width keeps the ring
		// inside the view; width 100 with lineWidth 6 gives left 3 and right 97.
		arcRect.left = lineWidth / 2;
		arcRect.top = lineWidth / 2;
		arcRect.right = width - lineWidth / 2;
		arcRect.bottom = height - lineWidth / 2;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (foregroundDrawable != null) {
			// The drawable is inset by the full line width plus padding so it sits inside the
			// ring.
			foregroundDrawable.setBounds(lineWidth + paddingLeft, lineWidth
					+ paddingTop, getMeasuredWidth() - lineWidth - paddingRight,
					getMeasuredHeight() - lineWidth - paddingBottom);
			foregroundDrawable.draw(canvas);
		}
		drawProgress(canvas);
	}

	protected void drawProgress(Canvas canvas) {
		

			if (style == STYLE_ANIMATED || style == STYLE_STATIC) {
				float normalized;
				
				long time = System.currentTimeMillis();
				
				if (targetProgress == MAX_PROGRESS) {
					normalized = 1.0f;
				} else if (time - animStartTime < 0) {
					normalized = 0.0f;
				} else if ((time - animStartTime) > animDuration) {
					normalized = 1.0f;
				} else {
					// Example: 50 ms into a 100 ms animation from 0.2 to 0.6 gives 0.5, so
					// currentProgress is 0.4 and sweepAngle 144 degrees.
					normalized = (((float) (time - animStartTime)) / animDuration);
				}


				paint.setColor(progressColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setShader(null);
				
				currentProgress = fromProgress + (targetProgress - fromProgress) * normalized;
				sweepAngle = (currentProgress) * FULL_CIRCLE_DEGREES;
				
				canvas.drawArc(arcRect, START_ANGLE, sweepAngle, useCenter, paint);

				// This self-invalidation drives the animation frame by frame until the fraction
				// reaches 1.
				if (normalized != 1.0f && style == STYLE_ANIMATED)
					invalidate();

				// The listener fires on every frame with a positive value, so repeated redraws can
				// report the same value more than once.
				if(currentProgress>0)
					notifyProgressListener(currentProgress);
			
			}
	}
	
	
	private void notifyProgressListener(float current){
		if (progressListener != null){
			progressListener.onProgress(current);
		}
	}
	
	
	
	/**
	 * These insets affect only the drawable bounds in onDraw, not the arc rectangle.
	 */
	public void setIntervalPX(int px) {
		this.paddingLeft = px;
		this.paddingRight = px;
		this.paddingBottom = px;
		this.paddingTop = px;
	}
	
	public void setPaddingPX(int left, int top, int right, int bottom) {
		this.paddingLeft = left;
		this.paddingRight = right;
		this.paddingBottom = bottom;
		this.paddingTop = top;
	}
	
	public void setPaddingDP(int left, int top, int right, int bottom) {
		final double scale = getResources().getDisplayMetrics().density;
		this.paddingLeft = (int) (left * scale);
		this.paddingRight = (int) (right * scale);
		this.paddingBottom = (int) (bottom * scale);
		this.paddingTop = (int) (scale * top);
	}
	
    public void setIntervalDP(int dp) {

        int pixels = (int) (getResources().getDisplayMetrics().density * dp);

        this.paddingLeft = pixels;
        this.paddingRight = pixels;
        this.paddingBottom = pixels;
        this.paddingTop = pixels;
    }
	
	/**
	 * Called from drawProgress during onDraw, so it runs on the UI thread once per drawn frame.
	 */
	public static interface ProgressListener {
		public void onProgress(float progress);
	}
	
}
