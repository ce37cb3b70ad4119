/*
 * Drives a hold-to-record button for oral evaluation. Touches on the button time the press, cancel
 * or submit an evaluator session, and show a processing dialog, a recording dialog with a 100 ms
 * countdown, and a score dialog. Evaluator callbacks from OralEvalHelper.OralEvalListener are
 * moved onto the UI thread with host.runOnUiThread and forwarded to a RecordListener. session is
 * non-null from startRecording until a callback clears it, and pressTime, speechMillis and
 * ignoreStart tie the gesture to the moment recording really begins. Touches do nothing until
 * setListener is called, and after release the controller must not be used again.
 */
package com.pelbelor.fep.aphone.util.c;

import android.app.Application;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.pelbelor.fep.aphone.dialog.ReadyGoDialog;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderTipsDialog;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.support.OralEvalHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.IOException;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

public class RecordController implements OralEvalHelper.OralEvalListener {
    /**
     * Message that makes the handler call onLongPress; a short release or cancelRecording removes
     * it.
     */
    private static final int longPressMessage = 1;
    private static final int tapTimeoutMillis = 300; // 分辨长按和短按操作，按住超过300毫秒为长按
    /**
     * event.getY() is relative to the button's top edge, so the finger must be more than 80 pixels
     * above the button to cancel.
     */
    private static final int cancelDistance = 80;   // 取消录音的距离
    /**
     * Scores below 70 play the low sound in finishWithScore; 70 and above play the high sound.
     */
    private static final int lowVolumeThreshold = 70; // 成绩达到该分数时播放高分提示音
    /**
     * Example: a volume of 50 is drawn as level 65 in onStop.
     */
    private static final double gainFactor = 1.3;     // 音量显示的放大系数
    private BaseActivity host;
    private View button;
    private RecordSuccessDialog successDialog;
    private ReadyGoDialog processingDialog;
    private RecorderTipsDialog recordingDialog;
    /**
     * Non-null from startRecording until onCancel, onSentencePlay, onResult or onPlayback clears
     * it, and a non-null value makes startRecording cancel instead of starting.
     */
    private SpeechEvaluator session;
    private MediaPlayer player;
    private long pressTime; // 用于区分长短按
    private long speechMillis; // 按下按钮到录音开始的间隔
    private long startTime; // 录音开始时的时间
    private boolean ignoreStart; // 录音开始时如果已松开则不显示录音状态
    private boolean skipRelease; // 评测结束后跳过一次松开手指的处理
    private RecordListener listener;
    private Toast toast;
    private long remainingMillis; // 剩余录音时间，用于倒计时显示
    private long maxDurationMillis; // 最大允许的录音时间
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the controller; it carries the long-press message, the countdown ticks and the deferred
     * dialog cleanup.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case longPressMessage:
                    if (listener != null) {
                        listener.onLongPress();
                    }
                    break;
            }
        }

    };
    /**
     * Each tick shows remainingMillis in seconds, subtracts 100 and reposts itself; once the label
     * reads 0.0 it submits the recording. Example: a 2550 ms limit becomes 2500 in setMaxDuration,
     * so the label runs from 2.5 down to 0.0 over 26 ticks. onProgress starts it, and a release,
     * stopCountdown or cancelRecording removes it.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            recordingDialog.setTipText(String.format("%.1f", remainingMillis / 1000.0) + "s");
            if (remainingMillis > 0) {
                remainingMillis -= 100;
                // Keeps the last label at 0.0 if remainingMillis is not a multiple of 100.
                if (remainingMillis < 0) remainingMillis = 0;
                handler.postDelayed(this, 100);
            } else {
                submitRecording();
                dismissRecordingDialog();
                resetButtonBackground();
            }
        }
    };

    /**
     * The recording and processing dialogs are built here; the score dialog is created only when
     * finishWithScore first needs it.
     */
    public RecordController(BaseActivity host, View button) {
        this.host = host;
        this.button = button;
        recordingDialog = new RecorderTipsDialog(host);
        processingDialog = new ReadyGoDialog(host);

        setupTouchListener();
    }

    private void dismissProcessingDialog() {
        if (processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
    }

    /**
     * Resets the dialog to the volume view and the full-time label before closing, so the next
     * recording opens in a fresh state.
     */
    private void dismissRecordingDialog() {
        if (recordingDialog.isShowing()) {
            recordingDialog.showVolumeState();
            recordingDialog.setTipText(String.format("%.1f", maxDurationMillis / 1000.0) + "s");
            recordingDialog.dismiss();
        }
    }

    /**
     * Dismisses only when the dialog exists and getFragmentManager returns non-null.
     */
    private void dismissSuccessDialog() {
        if (successDialog != null && successDialog.getFragmentManager() != null) {
            successDialog.dismiss();
        }
    }

    private void resetButtonBackground() {
        button.setBackground(host.getResources().getDrawable(R.drawable.recorder_white_normal));
    }

    /**
     * Dismissing the score dialog notifies the listener and re-enables the button that
     * submitRecording or stopRecording disabled.
     */
    private void showSuccessDialog(int score) {
        successDialog = RecordSuccessDialog.newInstanceWithScore(false, score);
        successDialog.setListener(new RecordSuccessDialog.RecordSuccessListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onSuccessDialogDismissed();
                }
                button.setEnabled(true);
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * A call while a session is active cancels it instead, so repeated calls alternate between
     * starting and cancelling. Auto stop is off, so recording ends only through submitRecording,
     * stopRecording or the countdown. startTime set here is overwritten in onProgress when
     * recording really begins.
     */
    public void startRecording(Object tag, String text, float similarity, int maxDurationMillis) {
        if (session == null) {
            processingDialog.show();

            OralEvalHelper.OralEvalOptions opts = new OralEvalHelper.OralEvalOptions();
            opts.setTag(tag).setAutoStop(false);
            session = OralEvalHelper.evaluate(text, similarity, opts, this);
            startTime = System.currentTimeMillis();
            setMaxDuration(maxDurationMillis);

            Vibrator vibrator = (Vibrator) host.getSystemService(Application.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        } else {
            cancelRecording();
        }
    }

    /**
     * Rounds down to a multiple of 100 so the 100 ms countdown lands exactly on zero; 2550 becomes
     * 2500, and anything under 100 becomes 0.
     */
    public void setMaxDuration(long maxDurationMillis) {
        this.maxDurationMillis = maxDurationMillis / 100 * 100;
        remainingMillis = this.maxDurationMillis;
    }

    /**
     * Returns the controller to its idle state; it does no harm when nothing is active.
     */
    public void cancelRecording() {
        if (handler != null) {
            // Clears the long-press message and the countdown first; the cleanup posted below is
            // queued after this call, so it survives.
            handler.removeCallbacksAndMessages(null);
        }
        if (session != null) {
            stopRecording();
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        // stopRecording has just disabled the button, so it is enabled again to allow a new
        // attempt.
        button.setEnabled(true);
        host.hideLoadingDialog();
        ignoreStart = false;
        skipRelease = false;
        speechMillis = 0;
        remainingMillis = 0;
        maxDurationMillis = 0;

        // Posting defers the dialog dismissal until the current touch event or callback has
        // finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissSuccessDialog();
                dismissProcessingDialog();
                dismissRecordingDialog();
                resetButtonBackground();
            }
        });
    }

    /**
     * skipRelease makes the next ACTION_UP, from the finger that is still held, do nothing.
     */
    private void stopCountdown() {
        skipRelease = true;
        handler.removeCallbacks(countdownTask);
        dismissProcessingDialog();
        dismissRecordingDialog();
        resetButtonBackground();
    }

    /**
     * Reuses one MediaPlayer and resets it before each new raw resource; the file descriptor is
     * closed once the data source is set.
     */
    private void playSound(int resid) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        AssetFileDescriptor afd = host.getResources().openRawResourceFd(resid);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.start();
    }

    /**
     * Closes the recording UI and shows the score in a dialog that is created on first use and
     * reused after that.
     */
    public void finishWithScore(int score) {
        if (score < lowVolumeThreshold) {
            playSound(R.raw.recorder_success_low);
        } else {
            playSound(R.raw.recorder_success_high);
        }
        dismissRecordingDialog();
        resetButtonBackground();
        if (successDialog == null) {
            showSuccessDialog(score);
        } else {
            successDialog.showScore(score);
        }
        successDialog.showDialog(host);
    }

    /**
     * Cancels any session and frees the player and dialogs, then sets host, button, listener and
     * handler to null. onCancel checks host because it can still arrive after this.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (successDialog != null) {
            successDialog.clearImages();
            successDialog = null;
        }
        if (processingDialog != null) {
            processingDialog.releaseAnimations();
            processingDialog = null;
        }
        recordingDialog = null;
        if (session != null) {
            session.cancel();
        }
        session = null;
        host = null;
        listener = null;
        button = null;
    }

    /**
     * Returns true for every touch so the button consumes the whole gesture, but acts only while a
     * listener is set.
     */
    private void setupTouchListener() {
        // 按住录音，上滑超过取消距离后松开则取消录音
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            pressTime = System.currentTimeMillis();
                            // Keeps the parent from intercepting the rest of this gesture while
                            // the finger is held.
                            button.getParent().requestDisallowInterceptTouchEvent(true);
                            ignoreStart = false;
                            skipRelease = false;
                            speechMillis = 0;
                            button.setBackground(host.getResources().getDrawable(R.drawable.recorder_white_press));
                            listener.onPressDown();
                            // If the finger is still down after 300 ms, the handler calls
                            // onLongPress; a short release removes this message.
                            handler.sendEmptyMessageDelayed(longPressMessage, tapTimeoutMillis);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // speechMillis is non-zero only after onProgress has shown the
                            // recording dialog, so earlier moves change nothing.
                            if (speechMillis != 0) {
                                if (event.getY() < -cancelDistance) {
                                    recordingDialog.showCancelState();
                                } else {
                                    recordingDialog.showVolumeState();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP: {
                            if (skipRelease) {
                                skipRelease = false;
                                break;
                            }

                            long time = System.currentTimeMillis();
                            long duration = time - pressTime;
                            // A release within 300 ms counts as a tap: only the begin sound plays
                            // and the pending long press is dropped.
                            if (duration < tapTimeoutMillis) {
                                playSound(R.raw.recorder_begin);
                                handler.removeMessages(longPressMessage);
                            } else {
                                // The press was long but recording had not begun, so ignoreStart
                                // makes a late onProgress skip the recording UI and the session is
                                // cancelled.
                                if (speechMillis == 0) {
                                    ignoreStart = true;
                                    dismissProcessingDialog();
                                    stopRecording();
                                } else if (time - pressTime < speechMillis + maxDurationMillis) {
                                    handler.removeCallbacks(countdownTask);
                                    // At or below the cancel line the speech is submitted for
                                    // scoring; above it the session is cancelled and one reused
                                    // toast is shown.
                                    if (event.getY() >= -cancelDistance) {
                                        submitRecording();
                                    } else if (event.getY() < -cancelDistance) {
                                        stopRecording();
                                        if (toast == null) {
                                            toast = Toast.makeText(host, "配音录音已取消", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                        }
                                        toast.show();
                                    }
                                    dismissRecordingDialog();
                                }
                            }
                            resetButtonBackground();
                            button.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                        // The gesture was taken away, so the session is cancelled and all state is
                        // reset.
                        case MotionEvent.ACTION_CANCEL:
                            button.getParent().requestDisallowInterceptTouchEvent(false);
                            stopRecording();
                            cancelRecording();
                            break;
                    }
                }
                return true;
            }
        });
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * The loading dialog stays up until onSentencePlay, onResult or onPlayback hides it.
     */
    private void submitRecording() {
        if (session != null) {
            host.showLoadingDialog("正在评测");
            button.setEnabled(false);
            session.stop();
        }
    }

    /**
     * Discards the recording; session stays set until a callback such as onCancel clears it.
     */
    private void stopRecording() {
        if (session != null) {
            button.setEnabled(false);
            session.cancel();
        }
    }

    @Override
    public void onProgress(SpeechEvaluator evaluator, int volume) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ignoreStart) {
                    // 按钮已松开，忽略本次开始
                    ignoreStart = false;
                } else {
                    startTime = System.currentTimeMillis();
                    speechMillis = System.currentTimeMillis() - pressTime;
                    dismissProcessingDialog();
                    recordingDialog.show();
                    handler.post(countdownTask);
                    if (listener != null) {
                        listener.onRecordBegin();
                    }
                }
            }
        });
    }

    @Override
    public void onStop(SpeechEvaluator evaluator, final int volume) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordingDialog.setVolumeLevel((int) (volume * gainFactor)); // 放大音量显示
            }
        });
    }

    @Override
    public void onCancel() {
        if (host == null) {
            return;
        }
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancelled((int) (System.currentTimeMillis() - startTime));
                }
                session = null;
                if (button != null) {
                    button.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onStart() {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVolumeChanged((int) (System.currentTimeMillis() - startTime));
                }
            }
        });
    }

    @Override
    public void onSentencePlay(String result, String resultTag, ErrorType type, Object tag) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type != ErrorType.UserAction) {
                    stopCountdown();
                }
                if (listener != null) {
                    // 经PCResult解析后重新序列化
                    PCResult pc = JsonHp.getGson().fromJson(result, PCResult.class);
                    String s = JsonHp.getGson().toJson(pc);
                    listener.onEvaluationResult(s, resultTag, type, tag);
                }
                session = null;
                host.hideLoadingDialog();
            }
        });
    }

    @Override
    public void onResult(final SpeechEvaluator evaluator, final EvalException e, final EvalMode mode, final Object tag) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvaluationFailed(evaluator, e, mode);
                }
                session = null;
                button.setEnabled(true);
                host.hideLoadingDialog();
            }
        });
    }

    @Override
    public void onPlayback(final ErrorType type, final Object tag) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvaluationError(type, tag);
                }
                session = null;
                button.setEnabled(true);
                host.hideLoadingDialog();
            }
        });
    }

    /**
     * The callbacks driven by the evaluator arrive through host.runOnUiThread. onPressDown comes
     * from the touch listener and onLongPress from the handler.
     */
    public interface RecordListener {
        void onPressDown();

        void onSuccessDialogDismissed();

        void onLongPress();

        void onRecordBegin();

        void onVolumeChanged(int duration);

        void onCancelled(int duration);

        void onEvaluationResult(String result, String refText, ErrorType type, Object tag);

        void onEvaluationFailed(SpeechEvaluator evaluator, EvalException e, EvalMode mode);

        void onEvaluationError(ErrorType type, Object tag);
    }
}
