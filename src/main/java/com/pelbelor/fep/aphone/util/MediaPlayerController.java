/*
 * A single shared MediaPlayer wrapper behind PlaybackController that plays local files, asset
 * descriptors or network streams, preferring a downloaded copy of a stream. Each play method
 * resets or recreates the player, sets the source, installs completion, error and prepared
 * listeners, and reports to the shared PlaybackListener and the per-call PlayCompleteListener. The
 * position is estimated from the clock: startTime marks the current run and playedMillis holds the
 * time from earlier runs. pause, stop and seekTo update these two fields, and getCurrentPosition
 * adds them and caps the sum at duration. release sets player to null, and replay, reset and
 * getDuration use player unchecked, so a play method must run before them again.
 */
package com.pelbelor.fep.aphone.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.util.player.PlaybackController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import zhl.common.utils.Logger;

public class MediaPlayerController implements PlaybackController {

    /**
     * Only one listener is kept at a time, and release clears it.
     */
    private PlaybackListener listener;
    private PlaybackState state;
    public MediaPlayer player;
    private long startTime;             //每一次开始播放的时间戳
    private long playedMillis;          //已经播放的时长(毫秒)
    /**
     * It stays -1 until a play method sets it, and release does not reset it.
     */
    private int duration;               //总时长(毫秒)


    private MediaPlayerController() {
        startTime = 0;
        playedMillis = 0;
        state = PlaybackState.MEDIA_IDE;
        duration = -1;
        player = new MediaPlayer();
    }

    public static final MediaPlayerController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder idiom builds the instance on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final MediaPlayerController instance = new MediaPlayerController();
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        state = PlaybackState.MEDIA_IDE;
        startTime = 0;
        playedMillis = 0;
        listener = null;
    }

    @Override
    public void pause() {
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    // Clearing the prepared listener means a prepared callback that arrives later
                    // cannot start playback again.
                    player.setOnPreparedListener(null);
                    player.pause();
                    // Example: started at 10000, paused at 13500 with playedMillis 2000, so
                    // playedMillis becomes 5500.
                    playedMillis += (System.currentTimeMillis() - startTime);
                    startTime = 0;
                    state = PlaybackState.MEDIA_PAUSED;
                    if (listener != null) {
                        listener.onPause();
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume() {
        if (null != player) {
            // Only a paused player is resumed; every other state is ignored.
            if (state.equals(PlaybackState.MEDIA_PAUSED)) {
                player.start();
                startTime = System.currentTimeMillis();
                state = PlaybackState.MEDIA_STARTED;
                if (listener != null) {
                    listener.onStart();
                }
            }
        }
    }

    @Override
    public void stop() {
        if (null != player) {
            if (state.equals(PlaybackState.MEDIA_STARTED) || state.equals(PlaybackState.MEDIA_PAUSED) ||
                    state.equals(PlaybackState.MEDIA_FINISHED) || state.equals(PlaybackState.MEDIA_PREPARED)) {
                player.setOnPreparedListener(null);
                // MediaPlayer.stop is called only when started or paused; a prepared or finished
                // player only has its state changed.
                if (state.equals(PlaybackState.MEDIA_STARTED) || state.equals(PlaybackState.MEDIA_PAUSED)) {
                    player.stop();
                }
                state = PlaybackState.MEDIA_STOPED;
                // A startTime of 0 means no run is in progress; pause sets it to 0, so stopping
                // after a pause adds nothing.
                playedMillis += (startTime == 0 ? 0 : (System.currentTimeMillis() - startTime));
                if (listener != null) {
                    listener.onStop();
                }
            }
        }
    }

    @Override
    public void playFile(String url, final PlayCompleteListener completeListener) {
        if (this.player != null) {
            // reset returns the player to its idle state so a new data source can be set.
            player.reset();
            state = PlaybackState.MEDIA_IDE;
        } else {
            player = new MediaPlayer();
            player.reset();
            state = PlaybackState.MEDIA_IDE;
        }

        try {
            File file = new File(url);
            final FileInputStream inputStream = new FileInputStream(file);
            // The stream stays open after this call because the descriptor belongs to it; the
            // completion callback closes it.
            this.player.setDataSource(inputStream.getFD());

            // The state is marked prepared before prepare runs, so a failure below can leave it at
            // this value.
            state = PlaybackState.MEDIA_PREPARED;
            setupErrorListener();
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (null != listener)
                        listener.onComplete();
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    state = PlaybackState.MEDIA_FINISHED;
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            });
            // Playback start, duration and the timing fields are set only in the prepared
            // callback, not after this call.
            this.player.prepare();
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();

                    duration = player.getDuration();
                    state = PlaybackState.MEDIA_STARTED;
                    playedMillis = 0;
                    startTime = System.currentTimeMillis();
                    if (null != listener) {
                        Logger.log("start","start11");
                        listener.onStart();
                    }

                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        } catch (IOException e) {
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        }
    }

    /**
     * Works like playFile, except that a nonzero duration from the caller replaces the player's
     * own value. Example: passing 30000 caps getCurrentPosition at 30000 even for a longer file.
     */
    @Override
    public void playFileWithDuration(String url, final int duration, final PlayCompleteListener completeListener) {
        if (this.player != null) {
            player.reset();
            state = PlaybackState.MEDIA_IDE;
        } else {
            player = new MediaPlayer();
            player.reset();
            state = PlaybackState.MEDIA_IDE;
        }

        try {
            File file = new File(url);
            final FileInputStream inputStream = new FileInputStream(file);
            this.player.setDataSource(inputStream.getFD());

            state = PlaybackState.MEDIA_PREPARED;
            setupErrorListener();
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (null != listener)
                        listener.onComplete();
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    state = PlaybackState.MEDIA_FINISHED;
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            });
            this.player.prepare();
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                    // A duration of 0 means no duration was given, so the player's value is used
                    // instead.
                    if (duration == 0) {
                        MediaPlayerController.this.duration = player.getDuration();
                    } else {
                        MediaPlayerController.this.duration = duration;
                    }
                    state = PlaybackState.MEDIA_STARTED;
                    playedMillis = 0;


                    startTime = System.currentTimeMillis();
                    if (null != listener) {
                        Logger.log("start","start11");
                        listener.onStart();
                    }

                }
            });
        }
        catch (IllegalArgumentException e) {
            Logger.log("IllegalArgumentException","IllegalArgumentException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Logger.log("IllegalStateException","IllegalStateException");
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        } catch (IOException e) {
            Logger.log("IOException","IOException");
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        }
    }

    @Override
    public void setupErrorListener() {
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.log("MediaPlayerController", "Media Player error  " + what);
                switch (what) {
                    case 261:
                        CommonUtils.showToastMessage(OwnApplicationLike.getOauthApplicationContext(), "网络连接失败,请检查网络设置");
                        stop();
                        break;
                }
                return what == 261;
            }
        });
    }

    /**
     * If a downloaded copy exists for streamUrl, it is played as a file with the given duration.
     * Otherwise the URL is prepared asynchronously. An empty URL reports completion at once and
     * leaves the state idle.
     */
    @Override
    public void playStream(final String streamUrl, final PlayCompleteListener completeListener, int duration) {
        if (FileUtils.exists(DownloadManager.getFinalPath(2, 0L, streamUrl))) {
            playFileWithDuration(DownloadManager.getFinalPath(2, 0L, streamUrl), duration, completeListener);
        } else {
            if (this.player != null) {
                player.reset();
                state = PlaybackState.MEDIA_IDE;
            } else {
                player = new MediaPlayer();
                state = PlaybackState.MEDIA_IDE;
            }

            if (TextUtils.isEmpty(streamUrl)) {
                if (listener != null) {
                    listener.onComplete();
                }
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            } else {
                try {
                    // The duration is stored before preparing, and a value of 0 is replaced by the
                    // player's value once it is prepared.
                    this.duration = duration;
                    this.player.setDataSource(streamUrl);
                    this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            player.start();
                            playedMillis = 0;
                            if (MediaPlayerController.this.duration == 0) {
                                MediaPlayerController.this.duration = player.getDuration();
                            }
                            Logger.log("prepare", "" + player.getDuration());

                            startTime = System.currentTimeMillis();
                            state = PlaybackState.MEDIA_STARTED;
                            if (null != listener) {
                                listener.onStart();
                            }
                        }
                    });
                    // While an async preparation is pending, the state is prepared, so isActive
                    // treats a buffering stream as active.
                    state = PlaybackState.MEDIA_PREPARED;
                    this.player.prepareAsync();
                    setupErrorListener();
                    this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (null != listener) {
                                listener.onComplete();
                            }
                            if (completeListener != null) {
                                completeListener.onComplete();
                            }
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This is not part of PlaybackController, so it is reached only through this class. The
     * descriptor's offset and length let it play one entry inside a larger file. Because prepare
     * is synchronous, duration is read at once, and completion sets playedMillis to that full
     * duration.
     */
    public void playAsset(AssetFileDescriptor url, final PlayCompleteListener completeListener) {
        if (this.player != null) {
            player.reset();
            state = PlaybackState.MEDIA_IDE;
        } else {
            player = new MediaPlayer();
            state = PlaybackState.MEDIA_IDE;
        }

        try {
            this.player.setDataSource(url.getFileDescriptor(), url.getStartOffset(), url.getLength());
            this.player.prepare();
            duration = player.getDuration();
            state = PlaybackState.MEDIA_PREPARED;

            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playedMillis = duration;
                    if (null != listener) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });

            setupErrorListener();

            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                    playedMillis = 0;
                    startTime = System.currentTimeMillis();
                    state = PlaybackState.MEDIA_STARTED;
                    if (null != listener) {
                        listener.onStart();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void replay() {
        // seekTo returns early when duration is 0 or below, yet start still runs and restarts from
        // the current position.
        seekTo(0);
        player.start();
        state = PlaybackState.MEDIA_STARTED;
        playedMillis = 0;
        // A nonzero stored duration is kept; only 0 falls through to the player's value.
        duration = getDuration();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void reset() {
        player.reset();
        state = PlaybackState.MEDIA_IDE;
        playedMillis = 0;
    }

    @Override
    public int getDuration() {
        // 0 is treated as unknown and asks the player; -1 is returned as it is.
        return (duration != 0) ? duration : player.getDuration();
    }

    @Override
    public boolean isActive() {
        boolean isActive = false;
        if (null != player) {
            try {
                // Active means the state is prepared or the player is playing; an
                // IllegalStateException from isPlaying makes it false.
                if (!(state == PlaybackState.MEDIA_PREPARED || player.isPlaying()))
                    isActive = false;
                else
                    isActive = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return isActive;
    }

    @Override
    public PlaybackState getState() {
        return state;
    }

    @Override
    public int getCurrentPosition() {
        // The position comes from the clock, not from the player. Example: playedMillis 5000,
        // running for 2000 ms and duration 6000 give min(7000, 6000) = 6000. When stopped,
        // finished or idle, it returns 0.
        int position = 0;
        try {
            if (player != null && player.isPlaying()) {
                long playingMillis = System.currentTimeMillis() - startTime;
                position = (int) Math.min(playedMillis + playingMillis, duration);
            } else {
                if (state == PlaybackState.MEDIA_PAUSED) {
                    position = (int) Math.min(playedMillis, duration);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return position;
    }

    @Override
    public void seekTo(int msec) {
        // Targets at or past duration are ignored; for example, with duration 6000, seekTo(6000)
        // does nothing.
        if (player == null || msec >= duration) return;
        player.seekTo(msec);
        // The timing is restarted from the target, so getCurrentPosition counts from msec on.
        // While paused it reports msec.
        playedMillis = msec;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void setVolume(float volume) {
        new UnsupportedOperationException("MediaPlayer no support");
    }

    /** 播放速度（1 为原速） */
    public void setSpeed(float speed) {
        if (player == null) return;
        // setPlaybackParams needs API level 23 or later.
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
    }
}
