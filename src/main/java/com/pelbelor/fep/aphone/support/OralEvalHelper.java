/*
 * Starts speech evaluations of a given text on a speech evaluation engine and relays the engine's
 * callbacks to a simpler listener. createConfig combines the text, a ratio and an options object
 * with fixed settings into an engine config. evaluate passes that config and the application
 * context to the engine and returns the running evaluator. OralEvalOptions is a chainable builder
 * whose tag is handed back with results and playback callbacks, so the caller can tell evaluations
 * apart.
 */
package com.pelbelor.fep.aphone.support;

import android.text.TextUtils;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvalEngine;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import zhl.common.utils.Logger;

public class OralEvalHelper {
    /**
     * Engine type written into every config built here.
     */
    private static String engineType = "B";

    /**
     * Uses default options: auto stop on, 2000 for both start and end silence, and no tag.
     */
    public static SpeechEvalEngine.Config createConfig(String text, float ratio) {
        return createConfig(text, ratio, new OralEvalOptions());
    }

    public static SpeechEvalEngine.Config createConfig(String text, float ratio, OralEvalOptions options) {
        SpeechEvalEngine.Config config;
        config = new SpeechEvalEngine.Config(text);
        config.setAutoStop(options.autoStop);
        config.setStartSilence(options.startSilence);
        config.setEndSilence(options.endSilence);
        // Every evaluation saves its recorded audio, has debug logging off and gets a timeout of
        // 15000, whatever the options say.
        config.setSaveAudio(true);
        config.setDebugLog(false);
        config.setRatio(ratio);
        config.setEngineType(engineType);
        config.setTimeout(15000);
        return config;
    }

    /**
     * Same defaults as the two-argument createConfig, so the tag passed to the listener is null.
     */
    public static SpeechEvaluator evaluate(String text, float ratio, final OralEvalListener listener) {
        return evaluate(text, ratio, new OralEvalOptions(), listener);
    }

    public static SpeechEvaluator evaluate(String text, float ratio, OralEvalOptions options, final OralEvalListener listener) {
        SpeechEvalEngine.Config config = createConfig(text, ratio, options);
        // The tag is read once here, so changing the options after this call does not change the
        // tags this evaluation reports.
        final Object tag = options.tag;
        // Raw audio data, encoded data and interrupt callbacks are dropped; every other callback
        // is forwarded only when the listener is not null.
        return SpeechEvalEngine.startEval(OwnApplicationLike.getOauthApplicationContext(), config, new SpeechEvaluator.EvalListener() {
            @Override
            public void onRecordStart() {
                Logger.debug("onStartOralEval=====================");
                if (listener != null)
                    listener.onStart();
            }

            @Override
            public void onRecordData(SpeechEvaluator engine, byte[] entity, int beginPos, int endPos) {

            }

            @Override
            public void onEncodedData(SpeechEvaluator engine, byte[] entity, int beginPos, int endPos) {

            }

            @Override
            public void onRecordStop(SpeechEvaluator engine, int recordStatus) {
                if (listener != null)
                    listener.onStop(engine, recordStatus);
            }

            @Override
            public void onRecordProgress(SpeechEvaluator engine, int recordPrecent) {
                if (listener != null)
                    listener.onProgress(engine, recordPrecent);
            }

            @Override
            public void onEvalResult(SpeechEvaluator engine, EvalException result, EvalMode mode) {
                if (listener != null)
                    listener.onResult(engine, result, mode, tag);
            }

            @Override
            public void onInterrupt(SpeechEvaluator engine, String interuptFilepath) {

            }

            @Override
            public void onPlay(SpeechEvaluator engine, String url, boolean isEn, String errorCode, ErrorType et) {
                if (listener != null) {
                    // When both the URL and the error code are non-empty, the call goes to
                    // onSentencePlay; if either is null or empty, only the error type and tag
                    // reach onPlayback.
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(errorCode))
                        listener.onSentencePlay(url, errorCode, et, tag);
                    else
                        listener.onPlayback(et, tag);
                }
            }

            @Override
            public void onCancel() {
                Logger.debug("onCancel=====================");
                if (listener != null)
                    listener.onCancel();
            }
        });

    }

    /**
     * Receives the forwarded engine events; onResult, onSentencePlay and onPlayback also get the
     * tag from the options.
     */
    public interface OralEvalListener {

        /**
         * 开始录音
         */
        void onStart();

        /**
         * 回传评测结果
         */
        void onResult(SpeechEvaluator engine, EvalException result, EvalMode mode, Object tag);

        /**
         * url 与错误码都不为空时回调
         *
         * @param url       播放的url
         * @param postError 错误码
         * @param et        错误类型
         */
        void onSentencePlay(String url, String postError, ErrorType et, Object tag);

        /**
         * 当语音评测停止的时候触发，传回状态码
         *
         * @param recordStatus 状态码
         */
        void onStop(SpeechEvaluator engine, int recordStatus);

        /**
         * url 或错误码为空时回调
         *
         * @param et  错误类型
         */
        void onPlayback(ErrorType et, Object tag);

        /**
         * 录音进度
         */
        void onProgress(SpeechEvaluator engine, int prec);

        void onCancel();
    }


    /**
     * Each setter returns this so calls can be chained, e.g. new
     * OralEvalOptions().setEndSilence(1000).setTag(item).
     */
    public static class OralEvalOptions {

        /**
         * Defaults apply when a caller sets nothing: auto stop on and 2000 for each silence
         * setting.
         */
        private boolean autoStop = true;
        private int startSilence = 2000;
        private int endSilence = 2000;
        private Object tag;

        public OralEvalOptions setAutoStop(boolean autoStop) {
            this.autoStop = autoStop;
            return this;
        }

        public OralEvalOptions setStartSilence(int startSilence) {
            this.startSilence = startSilence;
            return this;
        }

        public OralEvalOptions setEndSilence(int endSilence) {
            this.endSilence = endSilence;
            return this;
        }

        public OralEvalOptions setTag(Object tag) {
            this.tag = tag;
            return this;
        }
    }

}
