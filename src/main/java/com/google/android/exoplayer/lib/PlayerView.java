/*
 * A frame holding a hidden full-size shutter image, a PlayControlView docked at the bottom and a
 * lock button at the left middle. While unlocked, a touch down toggles the controller. Pressing
 * lock hides the controller and blocks those toggles, and pressing it again shows the controller.
 * Each visibility change made here is reported to the listener.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The video area: a shutter image (thumbnail) over the video, the controls shown and hidden by a tap,
 * and a lock button that keeps the controls hidden.
 */
public class PlayerView extends FrameLayout {
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visibility);
    }

    private final ImageView shutterView;
    private final PlayControlView controller;
    private final ImageButton lockButton;
    private VisibilityListener visibilityListener;
    private boolean locked;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        shutterView = new ImageView(context);
        shutterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts gone; getShutterView hands it out, and nothing in this class makes it visible.
        shutterView.setVisibility(GONE);
        addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controller = new PlayControlView(context);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        lockButton = new ImageButton(context);
        lockButton.setImageResource(android.R.drawable.ic_lock_lock);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                lockButton.setSelected(locked);
                // Locking hides the controls and unlocking shows them, whatever they showed before
                // the lock.
                setControllerVisible(!locked);
            }
        });
        addView(lockButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void setPlayer(SimpleExoPlayer player) {
        controller.setPlayer(player);
    }

    public PlayControlView getController() {
        return controller;
    }

    public ImageView getShutterView() {
        return shutterView;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setFullScreen(boolean isFullScreen) {
        controller.setFullScreen(isFullScreen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles, so one tap flips visibility once rather than again on
        // ACTION_UP.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !locked) {
            setControllerVisible(controller.getVisibility() != VISIBLE);
        }
        // Returning true for every event, locked or not, keeps this view receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Reports every call, even when the controller already had the requested visibility, as when
     * locking while it is hidden.
     */
    private void setControllerVisible(boolean visible) {
        controller.setVisibility(visible ? VISIBLE : GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visible);
        }
    }
}
