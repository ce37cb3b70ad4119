package com.e.oraleval.core;

import android.os.Handler;

/**
 * One evaluation: recording, sending the voice to the scoring server and reporting to an {@link EvalListener}.
 */
public interface SpeechEvaluator {

    /** Ends the recording and asks for the result. */
    void stop();

    /** Drops the evaluation; the listener gets onCancel. */
    void cancel();

    void release();

    void waitForExit();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    Handler getHandler();

    /** Why the recording ended. */
    enum ErrorType {
        /**
         * Handed back as the stop reason with the result in onPlay.
         */
        UserAction, VoiceEnd, NoVoice, InputStreamEnd
    }

    /**
     * Reported alongside the error in onEvalResult.
     */
    enum EvalMode {
        NOERROR, WRONG_MODEL, WRONG_STATE, TIMEOUT
    }

    interface EvalListener {

        /** The voice has ended (or the recording failed). */
        void onRecordStart();

        /** The recording has started; the int is the audio session id. */
        void onRecordProgress(SpeechEvaluator engine, int audioSessionId);

        /** The volume, 0-100. */
        void onRecordStop(SpeechEvaluator engine, int volume);

        /**
         * Only length bytes of data, starting at offset, belong to this call.
         */
        void onRecordData(SpeechEvaluator engine, byte[] data, int offset, int length);

        void onEncodedData(SpeechEvaluator engine, byte[] data, int offset, int length);

        /** The evaluation ended: the result JSON, whether it came from the offline engine, the audio URL and why the recording ended. */
        void onPlay(SpeechEvaluator engine, String json, boolean isOffline, String audioUrl, ErrorType reason);

        /** The evaluation failed. */
        void onEvalResult(SpeechEvaluator engine, EvalException error, EvalMode mode);

        /** The URL where the result will be found later. */
        void onInterrupt(SpeechEvaluator engine, String url);

        void onCancel();
    }
}
