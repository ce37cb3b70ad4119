/*
 * Drives a hold-to-record button for timed speech evaluation. A press shows the recording
 * background, and after 300 ms held the Listener's onLongPress fires; startRecording then creates
 * the evaluation session, and the evaluator's onProgress callback opens the recording dialog and
 * starts a 100 ms countdown over the set duration. Releasing early, or the countdown reaching
 * zero, stops the session for scoring, while releasing before recording began cancels it.
 * Evaluator callbacks run on the UI thread, reach the Listener and clear the session so the next
 * startRecording can begin anew; release must be the last call, since it nulls the handler, views
 * and activity.
 */
package com.pelbelor.fep.aphone.util.abctime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.pelbelor.fep.aphone.dialog.ReadyGoDialog;
import com.pelbelor.fep.aphone.dialog.RecordSuccessDialog;
import com.pelbelor.fep.aphone.dialog.RecorderDialog;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.support.OralEvalHelper;
import com.pelbelor.gjyy.aphone.R;

import java.io.IOException;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

public class AbcRecordController implements OralEvalHelper.OralEvalListener {

    private BaseActivity activity;
    private View button;

    private RecorderDialog recordingDialog;
    private RecordSuccessDialog successDialog;
    private ReadyGoDialog waitDialog;
    private Toast toast;
    private Listener listener;

    /**
     * Countdown length in ms, a multiple of 100 after setRecordDuration; on release it also tells
     * whether the countdown has already run out.
     */
    private long recordDuration;
    /**
     * Time in ms from the press to the evaluator's onProgress; zero means recording has not
     * started in the current gesture, which decides between cancelling and submitting on release.
     */
    private long touchDuration;
    /**
     * Set by startRecording and reset by onProgress; onStart and onCancel report the ms elapsed
     * since it.
     */
    private long startTime;
    private long countdownRemaining;
    private long pressStartTime;

    private static final double VOLUME_GAIN = 1.3;
    private static final int DEFAULT_LEVEL = 80;
    private static final int SCORE_THRESHOLD = 70;

    private SpeechEvaluator session;
    private MediaPlayer player;

    /**
     * Set when the finger lifts before recording began, so that one onProgress arriving afterwards
     * is swallowed instead of opening the recording dialog.
     */
    private boolean ignoreNextStart;
    /**
     * Set by abortRecording so the following ACTION_UP only clears it and does nothing else.
     */
    private boolean stopped;

    private static final int MSG_AUTO_STOP = 1;
    private static final int LONG_PRESS_MS = 300;

    /**
     * MSG_AUTO_STOP is sent 300 ms after ACTION_DOWN and removed on a shorter tap, so onLongPress
     * reaches the listener only for a press held that long.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_STOP:
                    if (AbcRecordController.this.listener != null) {
                        AbcRecordController.this.listener.onLongPress();
                    }
                    break;
            }
        }
    };

    public AbcRecordController(BaseActivity act, View button) {
        this.activity = act;
        this.button = button;

        this.recordingDialog = new RecorderDialog(act);
        this.waitDialog = new ReadyGoDialog(act);
        initTouchListener();
    }

    public interface Listener {
        void onRecordStart();

        void onRecordEnd(int duration);

        void onAborted(int duration);

        void onEvalFailed(ErrorType errorType, Object tag);

        void onErrorDetail(SpeechEvaluator session, EvalException ex, EvalMode mode);

        void onResultShown();

        void onPressDown();

        void onEvaluated(String json, String soundPath, ErrorType errorType, Object tag);

        void onLongPress();
    }

    // Counts the remaining time down in 100 ms steps; at zero the recording is submitted.
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The text is shown before the check, so the last run displays 0.0s and then submits;
            // e.g. 2300 ms gives 24 runs, 2.3s down to 0.0s, about 2.3 s in all.
            recordingDialog.setTipText(String.format("%.1f", countdownRemaining / 1000.0) + "s");
            if (countdownRemaining > 0) {
                countdownRemaining -= 100;
                // Clamping keeps the value from going negative, so the zero branch is reached on
                // the next run.
                if (countdownRemaining < 0) {
                    countdownRemaining = 0;
                }
                handler.postDelayed(this, 100);
            } else {
                // Stopping the session submits the audio; the result comes later through
                // onSentencePlay, onResult or onPlayback.
                startEvaluating();
                hideRecordingDialog();
                resetButtonBackground();
            }
        }
    };

    /**
     * Switches the dialog back to its volume view and shows the full duration before dismissing,
     * so it reopens in that state.
     */
    private void hideRecordingDialog() {
        if (recordingDialog.isShowing()) {
            recordingDialog.showVolumeState();
            recordingDialog.setTipText(String.format("%.1f", recordDuration / 1000.0) + "s");
            recordingDialog.dismiss();
        }
    }

    private void hideWaitDialog() {
        if (waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Only dismisses when the dialog reports a fragment manager; otherwise the call does nothing.
     */
    private void dismissSuccessDialog() {
        if (successDialog != null && successDialog.getFragmentManager() != null) {
            successDialog.dismiss();
        }
    }

    private void resetButtonBackground() {
        button.setBackground(activity.getResources().getDrawable(R.drawable.bg_abc_record_selected_right));
    }

    /**
     * Creates a session only when none exists; autoStop is off, so recording runs until
     * startEvaluating or cancelSession ends it. Calling this while a session is alive resets the
     * controller instead, so a new start must wait for a callback that clears session.
     */
    public void startRecording(Object tag, String refText, float scale, int duration) {
        if (this.session == null) {
            OralEvalHelper.OralEvalOptions options = new OralEvalHelper.OralEvalOptions();
            options.setTag(tag).setAutoStop(false);

            session = OralEvalHelper.evaluate(refText, scale, options, this);
            startTime = System.currentTimeMillis();

            // The countdown is only armed here; onProgress starts it.
            setRecordDuration(duration);

            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        } else {
            reset();
        }
    }

    /**
     * E.g. 2350 becomes 2300, so the countdown lands exactly on zero after 23 steps.
     */
    public void setRecordDuration(long dur) {
        // rounded down to whole 100 ms steps of the countdown
        recordDuration = ((dur / 100) * 100);
        countdownRemaining = recordDuration;
    }

    /**
     * Returns the controller to idle: drops pending messages and the countdown, cancels any
     * session (whose onCancel then clears it), stops playback, re-enables the button and zeroes
     * the gesture state.
     */
    public void reset() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (session != null) {
            cancelSession();
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        button.setEnabled(true);
        activity.hideLoadingDialog();

        ignoreNextStart = false;
        stopped = false;
        touchDuration = 0;
        countdownRemaining = 0;
        recordDuration = 0;
        // The dialog cleanup is posted after removeCallbacksAndMessages, so that clear does not
        // remove it, and it runs after the current event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissSuccessDialog();
                hideWaitDialog();
                hideRecordingDialog();
                resetButtonBackground();
            }
        });
    }

    /**
     * Used when evaluation ended by other than user action while the finger may still be down; the
     * countdown is removed so it cannot submit a second time.
     */
    private void abortRecording() {
        stopped = true;
        this.handler.removeCallbacks(this.countdownTask);
        hideWaitDialog();
        hideRecordingDialog();
        resetButtonBackground();
    }

    /**
     * One MediaPlayer is reused and reset before each new source. The raw resource is read through
     * a descriptor with offset and length, because it lies inside the package file; the descriptor
     * is closed once the source is set, and prepare runs synchronously before start.
     */
    private void playSound(int rawId) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }

        AssetFileDescriptor fd = activity.getResources().openRawResourceFd(rawId);
        try {
            player.setDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(),
                    fd.getLength());
            fd.close();
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        player.start();
    }

    /**
     * Scores below 70 play the low sound and 70 or more the high one, e.g. 69 low and 70 high. The
     * success dialog is built on first use, later only given the new score.
     */
    public void showScoreResult(int score) {
        if (score < SCORE_THRESHOLD) {
            playSound(R.raw.recorder_success_low);
        } else {
            playSound(R.raw.recorder_success_high);
        }
        hideRecordingDialog();
        resetButtonBackground();

        if (successDialog == null) {
            showSuccessDialog(score);
        } else {
            successDialog.showScore(score);
        }
        successDialog.showDialog(activity);
    }

    /**
     * Final teardown: afterwards the handler, button, activity and dialogs are null, and of the
     * evaluator callbacks only onCancel checks for that.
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
        if (waitDialog != null) {
            waitDialog.releaseAnimations();
            waitDialog = null;
        }
        recordingDialog = null;
        if (session != null) {
            session.cancel();
        }
        session = null;
        activity = null;
        listener = null;
        button = null;
    }

    private void initTouchListener() {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener the gesture is consumed and ignored, so nothing is shown or
                // recorded.
                if (listener == null) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressStartTime = System.currentTimeMillis();

                        // Keeps scrolling parents from taking the gesture while the button is
                        // held; undone on release and cancel.
                        button.getParent().requestDisallowInterceptTouchEvent(true);

                        ignoreNextStart = false;
                        stopped = false;
                        touchDuration = 0;
                        button.setBackground(activity.getResources().getDrawable(R.drawable.abc_recording_btn));

                        listener.onPressDown();

                        // Fires onLongPress only if the press lasts 300 ms; a shorter release
                        // removes it.
                        handler.sendEmptyMessageDelayed(MSG_AUTO_STOP, LONG_PRESS_MS);
                        break;

                    case MotionEvent.ACTION_UP:
                        // abortRecording already tore down the UI for this gesture, so the release
                        // is swallowed.
                        if (stopped) {
                            stopped = false;
                            return true;
                        } else {
                            long pressEndTime = System.currentTimeMillis();

                            // a short tap only plays the start sound
                            if ((pressEndTime - pressStartTime) < LONG_PRESS_MS) {
                                playSound(R.raw.recorder_begin);
                                // Removing the pending message keeps onLongPress from firing after
                                // a tap shorter than 300 ms.
                                handler.removeMessages(MSG_AUTO_STOP);
                            } else if (touchDuration == 0) {
                                // Held past 300 ms but onProgress has not arrived: the session is
                                // cancelled and its late onProgress ignored.
                                ignoreNextStart = true;
                                hideWaitDialog();
                                cancelSession();
                            } else if (pressEndTime - pressStartTime < recordDuration + touchDuration) {
                                // Released before the countdown ended, which is at touchDuration +
                                // recordDuration after the press, e.g. 400 + 3000 = 3400 ms; a
                                // release at 2000 ms submits here, while one at 3500 ms falls
                                // through because countdownTask already submitted.
                                handler.removeCallbacks(countdownTask);

                                float y = event.getY();

                                startEvaluating();

                                hideRecordingDialog();
                            }

                            resetButtonBackground();

                            button.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Only once recording has started, i.e. after onProgress set
                        // touchDuration.
                        if (touchDuration != 0) {
                            float y = event.getY();
                            recordingDialog.showVolumeState();
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture is treated as abandoned: the session is cancelled
                        // and all state reset.
                        button.getParent().requestDisallowInterceptTouchEvent(false);
                        cancelSession();
                        reset();
                        break;
                }
                return true;
            }
        });
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the loading dialog and stops the session so the audio is scored; onSentencePlay,
     * onResult and onPlayback hide that dialog again.
     */
    private void startEvaluating() {
        if (session != null) {
            activity.showLoadingDialog("正在评测");
            button.setClickable(false);
            session.stop();
        }
    }

    /**
     * Cancelling discards the audio; onCancel later clears session and re-enables the button.
     */
    private void cancelSession() {
        if (session != null) {
            button.setClickable(false);
            session.cancel();
        }
    }

    /**
     * Every evaluator callback is run through runOnUiThread because it touches views and dialogs;
     * this one reports onRecordEnd with the ms since startTime.
     */
    @Override
    public void onStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AbcRecordController.this.listener != null) {
                    int dur = (int) (System.currentTimeMillis() - startTime);
                    listener.onRecordEnd(dur);
                    AbcRecordController.this.button.setEnabled(true);
                }
            }
        });
    }

    /**
     * Treated as the moment recording really starts: unless ignoreNextStart swallows it, it
     * restarts startTime, stores touchDuration (e.g. 450 ms after the press), swaps the wait
     * dialog for the recording dialog and starts the countdown.
     */
    @Override
    public void onProgress(SpeechEvaluator session, final int volume) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ignoreNextStart) {
                    ignoreNextStart = false;
                    return;
                }

                startTime = System.currentTimeMillis();

                touchDuration = System.currentTimeMillis() - pressStartTime;

                hideWaitDialog();

                recordingDialog.show();

                handler.post(countdownTask);

                if (listener != null) {
                    listener.onRecordStart();
                }
            }
        });
    }

    /**
     * Scales the volume by 1.3 before showing it, e.g. 50 becomes 65.
     */
    @Override
    public void onStop(SpeechEvaluator session, final int volume) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordingDialog.setVolumeLevel((int) (volume * VOLUME_GAIN));
            }
        });
    }

    /**
     * activity is null only after release, so a cancel arriving then is dropped.
     */
    @Override
    public void onCancel() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    int dur = (int) (System.currentTimeMillis() - startTime);
                    listener.onAborted(dur);
                }
                session = null;
                AbcRecordController.this.button.setEnabled(true);
            }
        });
    }

    /**
     * The dismiss handler reports onResultShown and re-enables the button, so the next press can
     * follow the score.
     */
    private void showSuccessDialog(int score) {
        successDialog = RecordSuccessDialog.newInstanceWithScore(false, score);
        successDialog.setListener(new RecordSuccessDialog.RecordSuccessListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onResultShown();
                }
                button.setEnabled(true);
            }
        });
    }

    /**
     * An end not caused by user action tears down the recording UI and flags stopped. The JSON is
     * parsed into PCResult and serialized again with Gson, so the listener gets it in the form
     * PCResult maps.
     */
    @Override
    public void onSentencePlay(final String json, final String soundPath, final ErrorType errorType, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorType != ErrorType.UserAction) {
                    abortRecording();
                }

                if (listener != null) {
                    PCResult pcResult = JsonHp.getGson().fromJson(json, PCResult.class);
                    String sb = JsonHp.getGson().toJson(pcResult);
                    listener.onEvaluated(sb, soundPath, errorType, tag);
                }
                session = null;
                AbcRecordController.this.button.setEnabled(true);
                activity.hideLoadingDialog();
            }
        });
    }

    /**
     * Error path: passes the exception and mode on, clears the session, re-enables the button and
     * hides the loading dialog.
     */
    @Override
    public void onResult(final SpeechEvaluator session, final EvalException ex, final EvalMode mode, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onErrorDetail(session, ex, mode);
                }
                AbcRecordController.this.session = null;
                AbcRecordController.this.button.setEnabled(true);

                activity.hideLoadingDialog();
            }
        });
    }

    /**
     * Failure path carrying only the error type; clears the session as the other terminal
     * callbacks do.
     */
    @Override
    public void onPlayback(final ErrorType errorType, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvalFailed(errorType, tag);
                }
                AbcRecordController.this.session = null;
                AbcRecordController.this.button.setEnabled(true);

                activity.hideLoadingDialog();
            }
        });
    }
}
