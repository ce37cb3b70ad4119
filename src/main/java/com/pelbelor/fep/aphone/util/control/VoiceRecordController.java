/*
 * Controls a press-and-hold record button for spoken evaluation: touch events begin and end a
 * SpeechEvaluator session, which startRecord creates through OralEvalHelper. While it runs,
 * dialogs show a ready state, then volume with a countdown, then a final score. The evaluator
 * reports through the OralEvalListener methods, each of which moves to the UI thread, returns
 * early once release has cleared activity, and passes results to RecordCallback. The timing fields
 * pressTime, recordedDuration, maxDuration and remainingTime let ACTION_UP tell apart a tap, a
 * release before recording began, a recording that is too short, and a normal release. A non-null
 * recorder marks a session in progress, and the listener callbacks clear it.
 */
package com.pelbelor.fep.aphone.util.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.pelbelor.fep.aphone.dialog.ReadyGoDialog;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderTipsDialog;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.support.OralEvalHelper;
import com.pelbelor.fep.aphone.support.OralEvalHelper.OralEvalOptions;
import com.pelbelor.fep.aphone.util.OralTextUtils;
import com.pelbelor.gjyy.aphone.R;

import java.io.IOException;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

/**
 * 录音评测控制器
 */
public class VoiceRecordController implements OralEvalHelper.OralEvalListener {

    private static final int SECOND_MS = 1000;
    // 音量显示放大系数
    private static final double SCORE_SCALE = 1.3;
    private static final int PASS_SCORE = 70;
    private BaseActivity activity;
    private View button;

    /**
     * Touch y is measured from the button's top, so a finger more than 80 px above the button (y <
     * -80) is in the cancel zone for both ACTION_MOVE and ACTION_UP.
     */
    private static final int CANCEL_Y = 80;

    /**
     * The touch callbacks come from the touch listener, and the evaluator callbacks are delivered
     * through runOnUiThread, so every method here is called on the UI thread.
     */
    public interface RecordCallback {

        /**
         * 手指放下
         */
        void onPressDown();

        /**
         * 录音开始
         */
        void onRecordStart();

        /**
         * 按下超过300ms时回调
         */
        void onLongPressTip();

        /**
         * 录音被取消
         *
         * @param durationMs 从录音开始到取消的时长
         */
        void onCancelled(int durationMs);

        /**
         * 评测结束回调
         *
         * @param eval          评测对象
         * @param errorType     ERROR类型
         * @param tag           标记对象
         * @param durationMs    录音时长
         */
        void onEvaluated(SpeechEvaluator eval, EvalException ex, EvalMode type, ErrorType errorType, Object tag, int durationMs);


        void onResult(String result, String text, ErrorType type, Object tag, int durationMs);

        void onDialogDismissed();

    }

    /**
     * Serves both as the delay before onLongPressTip and as the cutoff under which ACTION_UP
     * counts as a tap.
     */
    private static final int TAP_THRESHOLD_MS = 300;
    private static final int MSG_LONG_PRESS = 1;
    private RecordCallback callback;
    private ReadyGoDialog recordingDialog;
    private RecorderTipsDialog scoreDialog;
    private RecordSuccessDialog successDialog;

    private SpeechEvaluator recorder;
    private long pressTime;

    private long recordStartTime;
    /**
     * Allowed recording length in whole seconds of ms, taken from the estimated duration of the
     * text; remainingTime counts down from it.
     */
    private long maxDuration;
    private long remainingTime;
    /**
     * Milliseconds from the press until the recorder reported its start in onProgress; 0 means
     * recording has not begun yet.
     */
    private long recordedDuration;

    /**
     * Recording length passed to the callbacks; onStart and onCancel set it from recordStartTime.
     */
    private int durationMs;
    private boolean keepEnabled;
    private boolean passed;
    private boolean cancelled;
    /**
     * Set when the finger lifts before recording starts, so the next onProgress is ignored once
     * and the recording UI does not appear.
     */
    private boolean suppressStart;
    /**
     * Set by abort: it mutes the long-press tip and swallows the next ACTION_UP.
     */
    private boolean suppressTip;
    private int normalBackground = R.drawable.recorder_orange_normal_small;
    private int pressedBackground = R.drawable.recorder_orange_press_small;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONG_PRESS:
                    // 按下超过300ms后回调提示
                    if (!suppressTip && callback != null) {
                        callback.onLongPressTip();
                    }
                    break;
            }
        }
    };


    public VoiceRecordController(BaseActivity activity, View button) {
        this(activity, button, false);
    }

    /**
     * scoreRight is passed to setCentered on both the ready dialog and the score dialog.
     */
    public VoiceRecordController(BaseActivity activity, View button, boolean scoreRight) {
        this.activity = activity;
        this.button = button;
        this.scoreDialog = new RecorderTipsDialog(activity);
        this.recordingDialog = new ReadyGoDialog(activity);

        scoreDialog.setCentered(scoreRight);
        recordingDialog.setCentered(scoreRight);

        setupTouchListener();
    }


    /**
     * Each run takes one second off remainingTime, clamped at 0, and the run that finds it at 0
     * submits the recording. Example: maxDuration 3000 posted at t=0 gives 2000, then 1000 at 1 s,
     * 0 at 2 s, and evaluation at 3 s.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (remainingTime > 0) {
                remainingTime -= SECOND_MS;
                remainingTime = (remainingTime < 0) ? 0 : remainingTime;
                handler.postDelayed(this, SECOND_MS);
            } else {
                stopAndEvaluate();
                dismissScore();
                resetBackground();
            }
        }
    };
    private MediaPlayer player;


    /**
     * On dismissal the dialog tells the callback and re-enables the button unless keepEnabled is
     * set.
     */
    private void showSuccessDialog(boolean passed, int score) {

        successDialog = RecordSuccessDialog.newInstanceWithScore(passed, score);
        successDialog.setListener(new RecordSuccessDialog.RecordSuccessListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) callback.onDialogDismissed();

                if (!keepEnabled) button.setEnabled(true);
            }

            @Override
            public void onShow(DialogInterface dialog) {
            }

        });
    }

    /**
     * The sound depends on score >= 70 (69 plays the low sound, 70 the high one). The first call
     * creates the dialog with the passed flag from setPassed, and later calls reuse it and only
     * update the score.
     */
    public void showScore(int score) {
        boolean success = score >= PASS_SCORE;
        if (!success) {
            playSound(R.raw.recorder_success_low);
        } else {
            playSound(R.raw.recorder_success_high);
        }
        dismissScore();
        resetBackground();

        if (successDialog == null) {
            showSuccessDialog(passed, score);
        } else {
            successDialog.showScore(score);
        }
        successDialog.showDialog(activity);
    }


    public void setPassed(boolean passed) {
        this.passed = passed;
    }


    public void setKeepEnabled(boolean keepEnabled) {
        this.keepEnabled = keepEnabled;
    }

    /**
     * One MediaPlayer is reused, reset before each new raw resource, and prepared synchronously
     * before playback.
     */
    private void playSound(int id) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }

        AssetFileDescriptor fd = activity.getResources().openRawResourceFd(id);
        try {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        player.start();
    }

    /**
     * 释放资源
     */
    public void release() {
        // After release, every listener callback returns early because activity is null.
        if (recorder != null) {
            recorder.cancel();
        }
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

        if (recordingDialog != null) {
            recordingDialog.releaseAnimations();
            recordingDialog = null;
        }

        scoreDialog = null;
        recorder = null;
        activity = null;
        callback = null;
        button = null;
    }


    public void reset() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (recorder != null) stopRecording();
        if (player != null && player.isPlaying()) {
            player.stop();
        }

        // stopRecording above disables the button, so enabling it must come after that call.
        button.setEnabled(true);
        activity.hideLoadingDialog();
        suppressStart = false;
        cancelled = false;
        suppressTip = false;
        recordStartTime = 0;
        durationMs = 0;

        recordedDuration = 0;
        remainingTime = 0;
        maxDuration = 0;

        // Dismissing the dialogs is posted rather than done directly, so it runs after the current
        // event has been handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissSuccessDialog();
                dismissRecordingDialog();
                dismissScore();
                resetBackground();
            }

        });
    }

    /**
     * @param tag        tag is for the entity which the evaluation is based on
     */
    public void startRecord(Object tag, String text, String accessDomain, float threshold) {

        // A new session starts only when none is active; a call while a recorder exists resets
        // instead of starting a second one.
        if (recorder == null) {

            recordingDialog.show();
            // The division truncates to whole seconds, e.g. an estimate of 4700 ms gives 4000 ms.
            maxDuration = OralTextUtils.estimateDuration(text) / SECOND_MS * SECOND_MS;
            remainingTime = maxDuration;

            OralEvalOptions options = new OralEvalOptions();
            options.setTag(tag);

            String textStripped = OralTextUtils.normalizeText(text, accessDomain);
            recorder = OralEvalHelper.evaluate(textStripped, threshold, options, this);
            // This start time is provisional; onProgress sets it again when recording really
            // begins.
            recordStartTime = System.currentTimeMillis();

            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        } else {
            reset();
        }

    }


    private void setupTouchListener() {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Without a callback, every touch is consumed and ignored.
                if (callback == null) return true;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Clears all per-press state, so values from the previous press cannot
                        // affect how this release is classified.
                        pressTime = System.currentTimeMillis();

                        recordStartTime = 0;
                        recordedDuration = 0;
                        remainingTime = 0;
                        maxDuration = 0;
                        durationMs = 0;

                        suppressStart = false;
                        cancelled = false;
                        suppressTip = false;

                        button.setBackground(activity.getResources().getDrawable(pressedBackground));
                        callback.onPressDown();
                        handler.sendEmptyMessageDelayed(MSG_LONG_PRESS, TAP_THRESHOLD_MS);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The hint changes only while the volume dialog is showing, which
                        // onProgress shows once recording has begun.
                        if (scoreDialog.isShowing()) {
                            if (event.getY() >= -CANCEL_Y) {
                                scoreDialog.showSlideUpToCancel();
                            } else {
                                scoreDialog.showReleaseToCancel();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        reset();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (suppressTip) {
                            suppressTip = false;
                            break;
                        }
                        // cancelRecording sets this after an evaluator error, so the release that
                        // follows does nothing more.
                        if (cancelled) {
                            cancelled = false;
                            break;
                        }

                        long now = System.currentTimeMillis();
                        // released within 300ms;
                        if ((now - pressTime) < TAP_THRESHOLD_MS) {
                            // A tap only plays the begin sound and stops the pending tip; no
                            // recording is cancelled on this path.
                            playSound(R.raw.recorder_begin);
                            handler.removeMessages(MSG_LONG_PRESS);
                            resetBackground();
                            break;
                        }

                        // click before recording start
                        if (recordedDuration == 0) {
                            // recordedDuration stays 0 until onProgress, so a hold past 300 ms
                            // that ends before recording began lands here; suppressStart makes the
                            // coming onProgress be ignored.
                            suppressStart = true;
                            dismissRecordingDialog();
                            stopRecording();
                            resetBackground();
                            break;
                        }

                        // released less than 1000ms after recording started
                        if (now - pressTime < recordedDuration + SECOND_MS) {
                            // Example: press at 0, recording began at 500 (recordedDuration 500),
                            // release at 1200; 1200 < 1500, so the audio is discarded, with the
                            // too-short hint unless the finger is in the cancel zone.
                            handler.removeCallbacks(countdownTask);
                            stopRecording();
                            if (event.getY() >= -CANCEL_Y) {
                                showScoreHint();
                            } else {
                                dismissScore();
                            }
                            resetBackground();
                            break;
                        }

                        // A release before the countdown ends submits the audio inside the
                        // boundary and discards it above. Example: recordedDuration 500 with
                        // maxDuration 4000 covers releases before 4500 ms; later releases leave
                        // evaluation to countdownTask.
                        if (now - pressTime < maxDuration + recordedDuration) {

                            handler.removeCallbacks(countdownTask);
                            float y = event.getY();
                            if (y >= -CANCEL_Y) {
                                stopAndEvaluate();
                            } else if (y < -CANCEL_Y) {
                                stopRecording();
                            }
                            dismissScore();
                        }
                        resetBackground();
                        break;

                }

                return true;
            }
        });
    }

    /**
     * The too-short hint stays on screen for 500 ms.
     */
    private void showScoreHint() {
        scoreDialog.showRecordingTooShort();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissScore();
            }

        }, 500);
    }

    private void cancelRecording() {
        // Marks the current press as finished, so the ACTION_UP that follows is ignored.
        cancelled = true;
        handler.removeCallbacks(countdownTask);
        dismissRecordingDialog();
        dismissScore();
        resetBackground();
    }

    public void abort() {
        // suppressTip is set before reset, which leaves it unchanged, so the tip stays muted and
        // the next release is swallowed.
        suppressTip = true;
        reset();
    }




    public void setNormalBackground(int normalBackground) {
        this.normalBackground = normalBackground;
    }

    public void setPressedBackground(int pressedBackground) {
        this.pressedBackground = pressedBackground;
    }

    public void setListener(RecordCallback listener) {
        this.callback = listener;
    }

    private void dismissScore() {
        if (scoreDialog.isShowing()) {
            scoreDialog.dismiss();
        }
    }

    private void dismissRecordingDialog() {
        if (recordingDialog.isShowing()) {
            recordingDialog.dismiss();
        }
    }

    private void dismissSuccessDialog() {
        // A non-null fragment manager is taken as the sign that the dialog has been added and can
        // be dismissed.
        if (successDialog != null && successDialog.getFragmentManager() != null) {
            successDialog.dismiss();
        }
    }

    private void resetBackground() {
        button.setBackground(activity.getResources().getDrawable(normalBackground));
    }

    /**
     * stop() submits the audio for evaluation, whereas cancel() in stopRecording discards it; both
     * disable the button until a listener callback enables it again.
     */
    private void stopAndEvaluate() {
        if (recorder != null) {
            activity.showLoadingDialog("正在评测");
            button.setEnabled(false);
            recorder.stop();
        }
    }


    private void stopRecording() {
        if (recorder != null) {
            button.setEnabled(false);
            recorder.cancel();
        }
    }

    // the recorder has started
    @Override
    public void onProgress(SpeechEvaluator evaluator, int progress) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                // This consumes the flag set by an early release, so that session shows no
                // recording UI.
                if (suppressStart) {
                    suppressStart = false;
                    return;
                }

                recordStartTime = System.currentTimeMillis();
                // Example: press at 0 and recording reported at 700 give recordedDuration 700,
                // which shifts the release limits in ACTION_UP.
                recordedDuration = (System.currentTimeMillis() - pressTime);

                dismissRecordingDialog();
                scoreDialog.show();
                handler.post(countdownTask);

                if (callback != null) callback.onRecordStart();
            }

        });
    }

    // volume update
    @Override
    public void onStop(final SpeechEvaluator evaluator, final int volume) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                // The volume is scaled for display, e.g. 50 becomes 65.
                scoreDialog.setVolumeLevel((int) (volume * SCORE_SCALE));
            }
        });

    }

    @Override
    public void onCancel() {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                if (callback != null) {
                    // Measured from the start time set in onProgress, or from startRecord if
                    // onProgress never ran.
                    durationMs = (int) (System.currentTimeMillis() - recordStartTime);
                    callback.onCancelled(durationMs);
                }

                recorder = null;
                button.setEnabled(true);
            }
        });
    }

    @Override
    public void onStart() {
        // Runs on the caller's thread with no UI hop and only records the duration used by
        // onSentencePlay and onPlayback.
        durationMs = (int) (System.currentTimeMillis() - recordStartTime);
    }

    @Override
    public void onSentencePlay(final String result, final String sentence,
                               final ErrorType type, final Object tag) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (activity == null) return;
                // Any error type other than UserAction tears down the recording UI and marks the
                // pending release to be ignored.
                if (type != ErrorType.UserAction) {
                    cancelRecording();
                }

                if (callback != null) {
                    // Passing the result through PCResult means the callback receives JSON made
                    // only from that class's fields.
                    PCResult pcResult = JsonHp.getGson().fromJson(result, PCResult.class);
                    String resultJson = JsonHp.getGson().toJson(pcResult);
                    callback.onResult(resultJson, sentence, type, tag, durationMs);
                }
                recorder = null;
                activity.hideLoadingDialog();
            }

        });
    }


    @Override
    public void onResult(final SpeechEvaluator evaluator, final EvalException ex,
                         final EvalMode type, final Object tag) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                if (callback != null) {
                    // This path reports no error type and a duration of 0, then resets the whole
                    // controller.
                    callback.onEvaluated(evaluator, ex, type, null, tag, 0);
                }
                recorder = null;
                reset();

            }
        });
    }


    @Override
    public void onPlayback(final ErrorType type, final Object tag) {

        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) return;
                if (callback != null) {
                    // Only the error type and tag are reported, with the duration recorded in
                    // onStart.
                    callback.onEvaluated(null, null, null, type, tag, durationMs);
                }
                recorder = null;
                button.setEnabled(true);
                activity.hideLoadingDialog();
            }

        });
    }
}
