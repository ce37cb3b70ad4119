/*
 * Drives a press-and-hold record view for reading a sentence aloud, with a delete area above it. A
 * touch state machine moves from NONE to DELAY on press (callback.onDelayEnd fires after 100 ms),
 * and the evaluator's onProgress callback moves it to RECORDING, showing the recording dialog and
 * animation. Releasing in RECORDING cancels over the delete area or under one second after
 * startRecording, and submits otherwise; the view's TouchEndListener returns the state to NONE.
 * Evaluator callbacks run on the UI thread, reach the Callback, and clear the session so the next
 * startRecording can create one.
 */
package com.pelbelor.fep.aphone.util.abctime;

import android.content.Context;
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
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.RecordingDialog;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.support.OralEvalHelper;
import com.pelbelor.fep.aphone.ui.abctime.RecordView;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

public class ReadRecordController implements OralEvalHelper.OralEvalListener {

    private BaseActivity activity;
    private RecordView recordView;
    private RecordingDialog recordingDialog;
    private long startTime;
    private float startY;
    /**
     * NONE accepts a new press, DELAY waits for recording to begin, RECORDING is set by
     * onProgress.
     */
    private TouchState state = TouchState.NONE;
    private SpeechEvaluator session;
    private MediaPlayer player;
    private Callback callback;

    private static final float SCALE = 1.8f;
    private static final int DELAY_MS = 100;
    private static final String TAG = "ReadRecordController";
    private static final int MIN_RECORD_MS = 1000;

    /**
     * MSG_DELAY_END is sent 100 ms after a press and cleared on release in DELAY, by
     * cancelRecording or by release.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY_END:
                    notifyReady();
                    break;
            }
        }
    };

    private enum TouchState {
        NONE, DELAY, RECORDING
    }

    public interface Callback {
        void onResult(Object tag, String json, String audioPath);

        void onError(String result);

        void onPress();

        void onDelayEnd();

        void onRecordingShow();

        void onCanceled();

        void onFinished();
    }

    public static ReadRecordController create(BaseActivity activity, RecordView recordView) {
        return new ReadRecordController(activity, recordView);
    }

    private ReadRecordController(BaseActivity activity, RecordView recordView) {
        this.activity = activity;
        this.recordView = recordView;
        initRecordingHint();
        initTouchListener();
    }

    /**
     * Creates a session only when none exists; autoStop is off, so it records until
     * submitRecording or cancelSession. A call while a session is alive cancels it instead of
     * starting.
     */
    public void startRecording(Object identifier, String sentence, int gradeId) {
        if (session == null) {
            OralEvalHelper.OralEvalOptions options = new OralEvalHelper.OralEvalOptions();
            options.setTag(identifier).setAutoStop(false);

            session = OralEvalHelper.evaluate(sentence, gradeId, options, this);

            // The one-second minimum on release is measured from here, not from when recording
            // showed; e.g. a release 800 ms after this call is too short.
            startTime = System.currentTimeMillis();

            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        } else {
            cancelRecording();
        }
    }

    /**
     * The cancelled session is reported through onCancel, which clears session and notifies
     * onCanceled.
     */
    public void cancelRecording() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (session != null) {
            cancelSession();
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        recordView.setEnabled(true);
        activity.hideLoadingDialog();
    }

    /**
     * Final teardown; afterwards activity and recordView are null, and of the evaluator callbacks
     * only onCancel checks for that.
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
        cancelSession();
        session = null;
        activity = null;
        recordView = null;
    }

    private static final int MSG_DELAY_END = 1;

    private void initRecordingHint() {
        this.recordingDialog = new RecordingDialog(activity);
    }

    private void notifyReady() {
        if (callback != null) {
            callback.onDelayEnd();
        }
    }

    private void initTouchListener() {

        // The state returns to NONE here rather than on ACTION_UP, so after a release in RECORDING
        // a new press is refused until the view reports the touch end.
        recordView.setOnTouchEndListener(new RecordView.TouchEndListener() {
            @Override
            public void onTouchEnd() {
                recordingDialog.dismiss();
                state = TouchState.NONE;
                startTime = 0;
            }
        });

        recordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only an idle controller takes a press; otherwise the listener returns
                        // false so the event falls through to the view's own touch handling.
                        if (state == TouchState.NONE) {
                            recordView.getParent().requestDisallowInterceptTouchEvent(true);

                            if (callback != null) {
                                callback.onPress();
                            }

                            startY = event.getRawY();
                            // After 100 ms held, notifyReady tells the callback onDelayEnd.
                            handler.sendEmptyMessageDelayed(MSG_DELAY_END, DELAY_MS);
                            state = TouchState.DELAY;
                        } else {
                            // a press while a recording is still pending is not consumed
                            return ret;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Released before recording began: the pending delay message is dropped
                        // and the session cancelled.
                        if (state == TouchState.DELAY) {
                            state = TouchState.NONE;

                            handler.removeCallbacksAndMessages(null);
                            cancelSession();
                        } else if (state == TouchState.RECORDING) {
                            // Raw y grows downward, so a y smaller than the delete area's bottom
                            // means the finger is over or above that area.
                            int bottom = recordView.getDeleteBottom();

                            // releasing above the delete area discards the recording
                            if (event.getRawY() < bottom) {
                                cancelSession();
                            } else {
                                // E.g. released 800 ms after startRecording: too short, so the
                                // session is cancelled with a toast.
                                if (System.currentTimeMillis() - startTime < MIN_RECORD_MS) {
                                    showTooShort();
                                } else {
                                    submitRecording();
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // While recording, the view's delete highlight and the dialog state follow
                        // the finger: 2 inside the delete area, 1 outside.
                        if (state == TouchState.RECORDING) {
                            int bottom = recordView.getDeleteBottom();
                            if (event.getRawY() < bottom) {
                                recordView.setInDeleteZone(true);
                                recordingDialog.setState(2);
                            } else {
                                recordView.setInDeleteZone(false);
                                recordingDialog.setState(1);
                            }
                        }
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    private void showTooShort() {
        activity.toast("录音太短");
        cancelSession();
    }

    /**
     * Stopping submits the audio; the outcome comes through onSentencePlay, onResult or
     * onPlayback.
     */
    private void submitRecording() {
        if (session != null) {
            session.stop();
        }
    }

    private void cancelSession() {
        if (session != null) {
            session.cancel();
        }
    }

    /**
     * Stops the record animation and tells the callback the recording finished.
     */
    @Override
    public void onStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordView.stopRecordAnim();
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Marks the gesture as RECORDING, which the release and move branches need before they act.
     */
    @Override
    public void onProgress(SpeechEvaluator session, int volume) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state = TouchState.RECORDING;
                recordView.startRecordAnim();
                recordingDialog.show();
                if (callback != null) {
                    callback.onRecordingShow();
                }
            }
        });
    }

    /**
     * The volume is not shown by this controller.
     */
    @Override
    public void onStop(SpeechEvaluator session, int volume) {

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
                recordView.stopRecordAnim();
                session = null;
                if (callback != null) {
                    callback.onCanceled();
                }
            }
        });
    }

    /**
     * The JSON is parsed into PCResult and serialized again with Gson, so the callback gets it in
     * the form PCResult maps.
     */
    @Override
    public void onSentencePlay(final String json, final String audioPath, final ErrorType errorType, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (callback != null) {
                    PCResult pcResult = JsonHp.getGson().fromJson(json, PCResult.class);
                    String sb = JsonHp.getGson().toJson(pcResult);
                    callback.onResult(tag, sb, audioPath);
                }
                session = null;
                activity.hideLoadingDialog();
            }
        });
    }

    /**
     * Error codes -1001 and -1002 open the record-permission dialog through AppDialogs; any other
     * error goes to the callback as the exception's text.
     */
    @Override
    public void onResult(final SpeechEvaluator session, final EvalException ex, final EvalMode mode, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ex.errorCode == -1001 || ex.errorCode == -1002) {
                    AppDialogs.showRecordPermissionDialogAndFinish(activity, true);
                } else {
                    if (callback != null) {
                        callback.onError(ex.toString());
                    }
                }
                ReadRecordController.this.session = null;
            }
        });
    }

    /**
     * Reports a fixed failure message; the error type and tag are not passed on.
     */
    @Override
    public void onPlayback(final ErrorType errorType, final Object tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError("评测失败");
                }
                ReadRecordController.this.session = null;
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
