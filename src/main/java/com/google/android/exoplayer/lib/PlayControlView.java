/*
 * A horizontal bar with a play/pause button at the start and a full-screen button pushed to the
 * end by a weighted empty view. The play/pause button toggles the player's playWhenReady,
 * refreshes its own icon and then tells the listener the new value. The full-screen button's click
 * goes to whatever listener is set on it, and its selected state marks full screen.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Controls of {@link PlayerView}: a play/pause button driving the player and a full-screen button.
 */
public class PlayControlView extends LinearLayout {
    public interface PlayPauseClickListener {
        void onPlayPauseClick(boolean playWhenReady);
    }

    private final ImageButton playPauseButton;
    private final ImageButton fullScreenButton;
    private SimpleExoPlayer player;
    private PlayPauseClickListener playPauseClickListener;

    public PlayControlView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);

        playPauseButton = new ImageButton(context);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player set, a click changes nothing and the listener is not called.
                if (player == null) {
                    return;
                }
                boolean playWhenReady = !player.getPlayWhenReady();
                player.setPlayWhenReady(playWhenReady);
                updatePlayPauseButton();
                if (playPauseClickListener != null) {
                    playPauseClickListener.onPlayPauseClick(playWhenReady);
                }
            }
        });
        addView(playPauseButton);

        View space = new View(context);
        // Zero width with weight 1 takes all the free space, keeping the two buttons at opposite
        // ends.
        addView(space, new LayoutParams(0, 0, 1f));

        fullScreenButton = new ImageButton(context);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(fullScreenButton);

        // Gives the button its play icon before any player is attached.
        updatePlayPauseButton();
    }

    public void setPlayPauseClickListener(PlayPauseClickListener listener) {
        this.playPauseClickListener = listener;
    }

    public void setFullScreenClickListener(OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setFullScreenViewVisibility(int visibility) {
        fullScreenButton.setVisibility(visibility);
    }

    /**
     * Package-private, so the player arrives through PlayerView.setPlayer.
     */
    void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        updatePlayPauseButton();
    }

    void setFullScreen(boolean isFullScreen) {
        fullScreenButton.setSelected(isFullScreen);
    }

    private void updatePlayPauseButton() {
        // The icon follows playWhenReady, not actual playback, so a buffering player that is set
        // to play shows pause.
        boolean playing = player != null && player.getPlayWhenReady();
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
