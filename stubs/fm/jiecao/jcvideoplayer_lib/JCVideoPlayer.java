// Small replacement of the (app-modified) JCVideoPlayer library's JCVideoPlayer: a video view (TextureView,
// thumbnail, start button) playing one url through JCMediaManager's android.media.MediaPlayer, with the library's
// states (0 normal, 1 preparing, 2 playing, 5 paused, 6 completed, 7 error), its saved progress, and a status
// listener told of start, pause, resume, completion and progress (percent).
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class JCVideoPlayer extends FrameLayout implements View.OnClickListener, TextureView.SurfaceTextureListener {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;
    private static final int PROGRESS_INTERVAL = 300;

    public int currentState = CURRENT_STATE_NORMAL;
    public int seekToInAdvance;
    public ImageView startButton;
    public ImageView thumbImageView;
    protected String url;
    private Surface surface;
    private OnMediaPlayerStatusChangedListener statusListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            MediaPlayer player = JCMediaManager.instance().mediaPlayer;
            if (currentState == CURRENT_STATE_PLAYING && player != null) {
                int position = player.getCurrentPosition();
                int duration = player.getDuration();
                if (statusListener != null && duration > 0) {
                    statusListener.onMediaProgressChanged(position * 100 / duration);
                }
                onProgress(position);
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbImageView.setOnClickListener(this);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        startButton = new ImageView(context);
        startButton.setOnClickListener(this);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
    }

    /**
     * The screen and objects arguments are ignored in this stub, unlike JCVideoPlayer, which keeps
     * them as the screen mode and the extra data (such as a title) for the view.
     */
    public void setUp(String url, int screen, Object... objects) {
        if (JCVideoPlayerManager.current == this) {
            releaseAllVideos();
        }
        this.url = url;
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
    }

    public void setOnMediaPlayerStatusChangedListener(OnMediaPlayerStatusChangedListener listener) {
        this.statusListener = listener;
    }

    public void startVideo() {
        releaseAllVideos();
        JCVideoPlayerManager.current = this;
        final MediaPlayer player = new MediaPlayer();
        JCMediaManager.instance().mediaPlayer = player;
        setUiWitStateAndScreen(CURRENT_STATE_PREPARING);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int position = seekToInAdvance > 0 ? seekToInAdvance : JCUtils.getSavedProgress(getContext(), url);
                seekToInAdvance = 0;
                if (position > 0) {
                    mp.seekTo(position);
                }
                mp.start();
                setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
                if (statusListener != null) {
                    statusListener.onMediaStart();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                JCUtils.clearSavedProgress(getContext(), url);
                setUiWitStateAndScreen(CURRENT_STATE_AUTO_COMPLETE);
                if (statusListener != null) {
                    statusListener.onMediaComplete();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setUiWitStateAndScreen(CURRENT_STATE_ERROR);
                return true;
            }
        });
        try {
            player.setDataSource(url);
            if (surface != null) {
                player.setSurface(surface);
            }
            float volume = JCVideoPlayerManager.soundOff ? 0f : 1f;
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            setUiWitStateAndScreen(CURRENT_STATE_ERROR);
        }
    }

    protected void pause() {
        MediaPlayer player = JCMediaManager.instance().mediaPlayer;
        if (currentState == CURRENT_STATE_PLAYING && player != null) {
            player.pause();
            JCUtils.saveProgress(getContext(), url, player.getCurrentPosition());
            setUiWitStateAndScreen(CURRENT_STATE_PAUSE);
            if (statusListener != null) {
                statusListener.onMediaPause();
            }
        }
    }

    protected void resume() {
        MediaPlayer player = JCMediaManager.instance().mediaPlayer;
        if (currentState == CURRENT_STATE_PAUSE && player != null && JCVideoPlayerManager.current == this) {
            player.start();
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
            if (statusListener != null) {
                statusListener.onMediaResume();
            }
        } else {
            startVideo();
        }
    }

    /** Called while playing, every few hundred ms, with the position in ms. */
    protected void onProgress(int position) {
    }

    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        thumbImageView.setVisibility(state == CURRENT_STATE_NORMAL || state == CURRENT_STATE_PREPARING
                || state == CURRENT_STATE_AUTO_COMPLETE ? VISIBLE : INVISIBLE);
        startButton.setImageResource(state == CURRENT_STATE_PLAYING ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        handler.removeCallbacks(progressTicker);
        if (state == CURRENT_STATE_PLAYING) {
            handler.postDelayed(progressTicker, PROGRESS_INTERVAL);
        }
    }

    @Override
    public void onClick(View v) {
        // A player with no url ignores clicks silently in this stub, unlike JCVideoPlayer, which
        // shows a no-url toast.
        if (url == null) {
            return;
        }
        // A click here starts playback at once from the normal state, while JCVideoPlayer first
        // asks in a dialog before playing a network url when Wi-Fi is not connected.
        if (currentState == CURRENT_STATE_PLAYING) {
            pause();
        } else if (currentState == CURRENT_STATE_PAUSE) {
            resume();
        } else if (currentState != CURRENT_STATE_PREPARING) {
            startVideo();
        }
    }

    /** Fullscreen is not offered here, so there is never a fullscreen player for Back to leave. */
    public static boolean backPress() {
        return false;
    }

    public static void releaseAllVideos() {
        JCVideoPlayer player = JCVideoPlayerManager.current;
        MediaPlayer mediaPlayer = JCMediaManager.instance().mediaPlayer;
        if (player != null && mediaPlayer != null && (player.currentState == CURRENT_STATE_PLAYING
                || player.currentState == CURRENT_STATE_PAUSE)) {
            JCUtils.saveProgress(player.getContext(), player.url, mediaPlayer.getCurrentPosition());
        }
        JCMediaManager.instance().release();
        JCVideoPlayerManager.current = null;
        if (player != null) {
            player.setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (JCVideoPlayerManager.current == this && JCMediaManager.instance().mediaPlayer != null) {
            JCMediaManager.instance().mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    public interface OnMediaPlayerStatusChangedListener {
        void onMediaStart();

        void onMediaPause();

        void onMediaResume();

        void onMediaComplete();

        void onMediaProgressChanged(int progress);
    }
}
