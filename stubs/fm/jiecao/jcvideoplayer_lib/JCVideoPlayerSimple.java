// Small replacement of the (app-modified) JCVideoPlayer library's JCVideoPlayerSimple: a player view that plays a
// segment (setStartAndEndTime, in ms), can restart from a position with the sound on or off, and tells
// IPlayerStop when it stops (at the segment's end or on stop()).
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

public class JCVideoPlayerSimple extends JCVideoPlayer {
    private int endTime;
    private IPlayerStop playerStopListener;

    public JCVideoPlayerSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartAndEndTime(int[] times) {
        endTime = times[1];
    }

    public void setmPlayerStopListener(IPlayerStop listener) {
        this.playerStopListener = listener;
    }

    public void restart(int position, boolean soundOff) {
        JCVideoPlayerManager.setIsSoundOff(soundOff);
        MediaPlayer player = JCMediaManager.instance().mediaPlayer;
        if (JCVideoPlayerManager.current == this && player != null
                && (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE)) {
            player.seekTo(position);
            player.start();
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
        } else {
            seekToInAdvance = position;
            startVideo();
        }
    }

    public void stop() {
        pause();
        if (playerStopListener != null) {
            playerStopListener.onPlayerStopListener();
        }
    }

    @Override
    protected void onProgress(int position) {
        if (endTime > 0 && position >= endTime) {
            stop();
        }
    }

    public interface IPlayerStop {
        void onPlayerStopListener();
    }
}
