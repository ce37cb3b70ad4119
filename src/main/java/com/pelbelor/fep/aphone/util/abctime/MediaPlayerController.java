/*
 * Plays one audio clip at a time through a single shared Android MediaPlayer. The clip can come
 * from a local file, from an asset descriptor, or from a path handed straight to the player and
 * prepared asynchronously when no downloaded copy exists. Each play method resets or creates the
 * player, sets the data source, installs error and completion callbacks, then starts playback and
 * notifies both the session PlaybackListener and a per-call PlayCompleteListener. Progress is
 * timed by wall clock rather than read from the player: playedTime sums ended segments and
 * startTime marks the running one, so pause, resume, stop, seekTo and restart each keep both in
 * step. The state field mirrors the player's lifecycle and decides which calls act.
 */
package com.pelbelor.fep.aphone.util.abctime;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.player.PlaybackController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import zhl.common.utils.Logger;

public class MediaPlayerController implements PlaybackController {
    /**
     * Session-wide observer; release() clears it, so it must be set again after releasing.
     */
    private PlaybackController.PlaybackListener        listener;
    public MediaPlayer                       mediaPlayer;
    /**
     * Milliseconds played in segments that have ended; getPosition adds the running segment on top
     * of this.
     */
    private long                       playedTime          = 0;
    private PlaybackController.PlaybackState state               = PlaybackController.PlaybackState.MEDIA_IDE;
    /**
     * Wall-clock millis when the current playing segment began; pause sets it to 0 so a later stop
     * does not count the paused gap.
     */
    private long                       startTime           = 0;
    /**
     * Length in ms that caps getPosition and bounds seekTo; -1 until a play method sets it, and a
     * caller-supplied 0 means use the media's own length.
     */
    private int            duration            = -1;

    /**
     * Holder idiom: the instance is built on the first getInstance() call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final MediaPlayerController instance = new MediaPlayerController();
    }

    private MediaPlayerController() {
        mediaPlayer = new MediaPlayer();
    }

    public static final MediaPlayerController getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void setListener(PlaybackController.PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * 释放 MediaPlayer 相关资源
     */
    @Override
    public void release() {
        // After this the field is null; play methods create a new player, but reset() and
        // restart() use it without a null check, so they need a play call first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = PlaybackController.PlaybackState.MEDIA_IDE;
        playedTime = 0;
        startTime = 0;
        listener = null;
    }

    /**
     * 暂停
     */
    @Override
    public void pause() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.pause();
                // Example: started at 1000 and paused at 4000 adds 3000 ms; startTime is then
                // zeroed so stop adds nothing more for the paused time.
                playedTime += (System.currentTimeMillis() - startTime);
                startTime = 0;
                state = PlaybackController.PlaybackState.MEDIA_PAUSED;
                if (listener != null) {
                    listener.onPause();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    @Override
    /**
     * 恢复
     */
    public void resume() {
        // Only a paused player resumes; a stopped or finished clip needs a new play call.
        if (mediaPlayer != null && state.equals(PlaybackController.PlaybackState.MEDIA_PAUSED)) {
            mediaPlayer.start();
            // Begins a new segment; playedTime already holds the time played before the pause.
            startTime = System.currentTimeMillis();
            state = PlaybackController.PlaybackState.MEDIA_STARTED;
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {
        // An idle player is left alone, so stop() before any play does nothing and fires no
        // callback.
        if (mediaPlayer != null && (state.equals(PlaybackController.PlaybackState.MEDIA_STARTED) || state.equals(PlaybackController.PlaybackState.MEDIA_PAUSED)
                || state.equals(PlaybackController.PlaybackState.MEDIA_FINISHED) || state.equals(PlaybackController.PlaybackState.MEDIA_PREPARED))) {
            // Removing the prepared callback keeps an asynchronous prepare still in flight from
            // starting playback once it completes.
            mediaPlayer.setOnPreparedListener(null);
            // MediaPlayer.stop is issued only from started or paused; in the prepared or finished
            // states the clip is just marked stopped.
            if (state.equals(PlaybackController.PlaybackState.MEDIA_STARTED) || state.equals(PlaybackController.PlaybackState.MEDIA_PAUSED)) {
                mediaPlayer.stop();
            }
            state = PlaybackController.PlaybackState.MEDIA_STOPED;
            // startTime is 0 after a pause, so a paused clip adds nothing here; a running one adds
            // its current segment.
            playedTime += startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * 播放音乐
     * 通过文件流
     *
     * @param path             音频文件绝对路径
     * @param completeListener 播放完成回调
     */
    @Override
    public void play(String path, final PlaybackController.PlayCompleteListener completeListener) {
        // Reset or create first so a new data source can be set whatever state the player was left
        // in.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        }

        try {
            File file = new File(path);
            // The stream is closed only in the completion callback, which keeps its descriptor
            // open while the player reads from it.
            final FileInputStream fis = new FileInputStream(file);
            mediaPlayer.setDataSource(fis.getFD());
            // Marked prepared before prepare() runs; isPlaying() reports true in this state.
            state = PlaybackController.PlaybackState.MEDIA_PREPARED;

            bindErrorListener();
            // MediaPlayer keeps one error listener, so this replaces the one just bound; any
            // playback error is reported to both listeners as completion.
            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int arg2) {
                    state = PlaybackController.PlaybackState.MEDIA_FINISHED;
                    if (MediaPlayerController.this.listener != null) {
                        MediaPlayerController.this.listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    state = PlaybackController.PlaybackState.MEDIA_FINISHED;
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Synchronous prepare, so playback can start and the media length is known as soon as
            // it returns.
            mediaPlayer.prepare();
            mediaPlayer.start();
            duration = mediaPlayer.getDuration();
            state = PlaybackController.PlaybackState.MEDIA_STARTED;
            playedTime = 0;
            startTime = System.currentTimeMillis();

            if (listener != null) {
                Logger.log("start", "start11");
                listener.onStart();
            }

        } catch (IllegalArgumentException e) {
            // Every failure ends in MEDIA_FINISHED with both listeners told the clip completed, so
            // callers get no separate failure signal.
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        } catch (FileNotFoundException e) {
            // A missing file is also reported as plain completion; this catch must precede the
            // IOException one because FileNotFoundException is its subclass.
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackController.PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        }
    }

    /**
     * 通过文件流播放本地音频, duration 为 0 时使用音频实际时长
     */
    @Override
    public void playWithDuration(String path, final int duration, final PlaybackController.PlayCompleteListener completeListener) {

        // Same flow as play(path, listener) but with a caller-given length; the parameter shadows
        // the field, hence this.duration below.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        }

        try {
            File file = new File(path);
            final FileInputStream fis = new FileInputStream(file);
            mediaPlayer.setDataSource(fis.getFD());
            state = PlaybackController.PlaybackState.MEDIA_PREPARED;

            // Here the shared handler stays in place, so only error code 261 has an effect and no
            // listener hears of other errors.
            bindErrorListener();

            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    state = PlaybackController.PlaybackState.MEDIA_FINISHED;
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            mediaPlayer.prepare();
            mediaPlayer.start();
            // Example: passing 0 for a 42000 ms clip stores 42000; passing 15000 stores 15000, and
            // getPosition then stops at 15 s even if the clip runs longer.
            if (duration == 0) {
                this.duration = mediaPlayer.getDuration();
            } else {
                this.duration = duration;
            }
            state = PlaybackController.PlaybackState.MEDIA_STARTED;
            playedTime = 0;
            startTime = System.currentTimeMillis();

            if (listener != null) {
                Logger.log("start", "start11");
                listener.onStart();
            }

        } catch (IllegalArgumentException e) {
            Logger.log("IllegalArgumentException","IllegalArgumentException");
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        } catch (IllegalStateException e) {
            Logger.log("IllegalStateException","IllegalStateException");
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            state = PlaybackController.PlaybackState.MEDIA_FINISHED;
            e.printStackTrace();
        } catch (IOException e) {
            Logger.log("IOException","IOException");
            e.printStackTrace();
            notifyPlayFailed(completeListener);
        }
    }


    /**
     * Shared failure path: marks the clip finished, then tells both listeners it completed.
     */
    private void notifyPlayFailed(PlaybackController.PlayCompleteListener completeListener) {
        state = PlaybackController.PlaybackState.MEDIA_FINISHED;
        if (listener != null) {
            listener.onComplete();
        }
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public void bindErrorListener() {
        mediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.log("MediaPlayerController", "Media Player error  " + what);
                // Only code 261 is acted on, with a toast and stop(); returning true for every
                // code consumes the error, so MediaPlayer does not go on to call the completion
                // listener.
                switch (what) {
                    case 261:
                        CommonUtils.showToast(OwnApplicationLike.getOauthApplicationContext(), "网络连接失败,请检查网络设置");
                        MediaPlayerController.this.stop();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 播放音乐, 已下载到本地时播放本地文件
     *
     * @param path             音频路径
     * @param completeListener 播放完成回调
     * @param duration         设置播放时长
     */
    @Override
    public void play(String path, final PlayCompleteListener completeListener, int duration) {
        // A previously downloaded copy is played from disk with the given duration; only otherwise
        // is path handed to the player directly.
        String filepath = DownloadManager.getFinalPath(2, 0L, path);
        if (FileUtils.exists(filepath)) {
            playWithDuration(filepath, duration, completeListener);
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        } else {
            mediaPlayer = new MediaPlayer();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        }


        // An empty path is reported as completed at once; the player has already been reset and
        // state stays idle.
        if (TextUtils.isEmpty(path)) {
            if (listener != null) {
                listener.onComplete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }

        try {
            this.duration = duration;
            // The string overload of setDataSource accepts a file path or a network URL.
            mediaPlayer.setDataSource(path); // 指定音频文件的路径

            // Playback starts from this callback once asynchronous preparation finishes; until
            // then state is MEDIA_PREPARED and isPlaying() returns true.
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.start();
                    playedTime = 0;
                    // A caller duration of 0 is replaced by the media length only now, because the
                    // length is unknown before preparation.
                    if (MediaPlayerController.this.duration == 0) {
                        MediaPlayerController.this.duration = mediaPlayer.getDuration();
                    }
                    Logger.log("prepare", mediaPlayer.getDuration() + "");
                    startTime = System.currentTimeMillis();
                    state = PlaybackController.PlaybackState.MEDIA_STARTED;
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
            state = PlaybackController.PlaybackState.MEDIA_PREPARED; // 把播放器置于已准备状态

            // Returns immediately; start, timing and onStart all happen in onPrepared above.
            mediaPlayer.prepareAsync();

            bindErrorListener();
            // Replaces the handler from bindErrorListener, so any error, including one during
            // preparation, ends the clip as completed.
            mediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    state = PlaybackController.PlaybackState.MEDIA_FINISHED;
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            // In this method failures are only logged; no listener is notified and state stays as
            // last set.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放 assets 中的音频
     */
    public void playAsset(AssetFileDescriptor afd, final PlayCompleteListener completeListener) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        } else {
            mediaPlayer = new MediaPlayer();
            state = PlaybackController.PlaybackState.MEDIA_IDE;
        }

        try {
            // An asset is a slice of a shared descriptor, hence the start offset and length
            // arguments.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            // Prepared synchronously, so duration always comes from the media here rather than
            // from a caller.
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            state = PlaybackController.PlaybackState.MEDIA_PREPARED;

            bindErrorListener();

            mediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Records the full length as played when the asset finishes.
                    playedTime = duration;
                    if (listener != null) {
                        listener.onComplete();
                    }
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });
            mediaPlayer.start();
            playedTime = 0;
            startTime = System.currentTimeMillis();
            state = PlaybackController.PlaybackState.MEDIA_STARTED;
            if (listener != null) {
                listener.onStart();
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新开始
     */
    @Override
    public void restart() {
        // seekTo acts only when 0 is below duration, so rewinding needs a positive stored
        // duration; the timing lines below then open a fresh segment.
        seekTo(0);
        mediaPlayer.start();
        state = PlaybackController.PlaybackState.MEDIA_STARTED;
        playedTime = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * 重置
     */
    @Override
    public void reset() {
        // Clears state and playedTime only; startTime and duration keep their values until the
        // next play.
        mediaPlayer.reset();
        state = PlaybackController.PlaybackState.MEDIA_IDE;
        playedTime = 0;
    }

    /**
     * @return Returns the duration.
     */
    @Override
    public int getDuration() {
        // A stored 0 defers to the player's own length; before any play the stored -1 is returned.
        return duration != 0 ? duration : mediaPlayer.getDuration();
    }

    @Override
    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        boolean b = false;
        try {
            if (mediaPlayer != null) {
                // Prepared counts as playing so a clip awaiting asynchronous preparation is not
                // mistaken for idle.
                if (state == PlaybackController.PlaybackState.MEDIA_PREPARED) {
                    b = true;
                } else {
                    b = mediaPlayer.isPlaying();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * 获得当前播放器状态
     */
    @Override
    public PlaybackController.PlaybackState getState() {
        return state;
    }

    @Override
    /**
     * 播放进度
     */
    public int getPosition() {
        // Shadows the field; stays 0 when the clip is neither playing nor paused, such as after
        // stop or completion.
        int playedTime = 0;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Example: playedTime 3000, startTime 10000 and now 12000 give 5000, capped at
                // duration.
                playedTime = (int) Math.min(this.playedTime + System.currentTimeMillis() - startTime, duration);
            } else if (state == PlaybackController.PlaybackState.MEDIA_PAUSED) {
                playedTime = (int) Math.min(this.playedTime, duration);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return playedTime;
    }

    /**
     * 设置播放器位置
     */
    @Override
    public void seekTo(int msec) {
        // Targets at or past duration are ignored; an accepted seek makes msec the played total
        // and starts a new wall-clock segment.
        if (mediaPlayer != null && msec < duration) {
            mediaPlayer.seekTo(msec);
            playedTime = msec;
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setVolume(float volume) {
        // 不支持设置音量
        new UnsupportedOperationException("MediaPlayer no support");
    }
}
