package com.e.oraleval.core;

import android.content.Context;

import com.e.oraleval.core.util.AudioParams;
import com.e.oraleval.core.util.ChannelType;

import java.io.InputStream;

/**
 * The SDK's entry: starts one evaluation of a reference text. The scoring server's address is the setting read by
 * {@link com.e.oraleval.core.util.ChannelUtils}.
 */
public class SpeechEvalEngine {

    /**
     * There is no setter, so this is the connect limit for every evaluation. Both channels compare
     * their polls × interval against it.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * Each call makes a new evaluator with its own config and listener.
     */
    public static SpeechEvaluator startEval(Context context, Config config, SpeechEvaluator.EvalListener listener) {
        return new OralEvalEngine(context, config, listener);
    }

    /**
     * What to evaluate and how: the reference text, voice activity detection, the score coefficient, the engine
     * type and the result timeout.
     */
    public static class Config {
        private String text;
        private boolean encoded = true;
        private boolean vadEnabled = true;
        /**
         * Both silences default to 2000 ms.
         */
        private int frontSilenceMs = 2000;
        private int backSilenceMs = 2000;
        private boolean mp3Enabled;
        private boolean debug;
        private float ratio = 1.0f;
        /**
         * The default scoring mode. It is sent as getMachineId as well as getType.
         */
        private String type = "B";
        /**
         * Stays 0 unless setTimeout is called.
         */
        private int timeout;
        private boolean offlineEnabled;

        public Config(String text) {
            this.text = text;
        }

        /** Stop by itself when the voice ends (voice activity detection). */
        public void setAutoStop(boolean autoStop) {
            this.vadEnabled = autoStop;
        }

        public void setStartSilence(int ms) {
            this.frontSilenceMs = ms;
        }

        public void setEndSilence(int ms) {
            this.backSilenceMs = ms;
        }

        /** Hand the recorded audio to the listener as mp3. */
        public void setSaveAudio(boolean saveAudio) {
            this.mp3Enabled = saveAudio;
        }

        public void setDebugLog(boolean debug) {
            this.debug = debug;
        }

        /** The score coefficient. */
        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        /** The scoring mode. */
        public void setEngineType(String type) {
            this.type = type;
        }

        /** How long to wait for the result, in ms. */
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public String getConfigValue() {
            return text;
        }

        /**
         * Also changes what getLanguage and getCoefficient return, since all three read the same
         * text.
         */
        public void setConfigValue(String value) {
            this.text = value;
        }

        public void setEncoded(boolean encoded) {
            this.encoded = encoded;
        }

        public boolean isDebug() {
            return debug;
        }

        public ChannelType getChannelType() {
            // Always OnlineUS, so getServerHost and getServerPort always ask for the non-OnlineCH
            // address.
            return ChannelType.OnlineUS;
        }

        /**
         * Neither this nor isPrivOnly forces a single channel; both return false.
         */
        public boolean isHttpOnly() {
            return false;
        }

        public boolean isPrivOnly() {
            return false;
        }

        public boolean isOfflineEnabled() {
            return offlineEnabled;
        }

        public void setOfflineEnabled(boolean offlineEnabled) {
            this.offlineEnabled = offlineEnabled;
        }

        /** Whether the HTTP channel rotates over the server table instead of using {@link #getUrl()}. */
        public boolean isFallback() {
            return false;
        }

        /** Whether the result is fetched later from a URL instead of being delivered. */
        public boolean isOnline() {
            return false;
        }

        public boolean isHighQuality() {
            return false;
        }

        public boolean isMp3Enabled() {
            return mp3Enabled;
        }

        public boolean isVolumeEnabled() {
            // Always true; there is no setter.
            return true;
        }

        public boolean isVadEnabled() {
            return vadEnabled;
        }

        public int getFrontSilenceMs() {
            return frontSilenceMs;
        }

        public int getBackSilenceMs() {
            return backSilenceMs;
        }

        /** PCM to evaluate instead of the microphone's; none here. */
        public InputStream getAudioSource() {
            return null;
        }

        public int getConnectTimeout() {
            // Fixed at 3000 ms whatever the caller sets elsewhere.
            return CONNECT_TIMEOUT_MS;
        }

        public int getTimeout() {
            return timeout;
        }

        /** The HTTP channel's URL when not the server table's; none here. */
        public String getUrl() {
            return null;
        }

        /** The offline engine's host; there is no offline engine here. */
        public String getDns() {
            return null;
        }

        /** The offline engine's port; there is no offline engine here. */
        public int getPort() {
            return 0;
        }

        public String getType() {
            return type;
        }

        /** The product name sent at start; none, so the device id is sent. */
        public String getProduct() {
            return null;
        }

        /** The reference text (the private protocol's text attribute). */
        public String getLanguage() {
            return text;
        }

        /** The language sent over HTTP; none, so the device id is sent. */
        public String getLang() {
            return null;
        }

        /** The reference text (the HTTP request's text). */
        public String getCoefficient() {
            return text;
        }

        /** The scoring mode (the HTTP request's mode). */
        public String getMachineId() {
            return type;
        }

        /** The score coefficient (the HTTP request's score-coefficient). */
        public String getPrecision() {
            // The ratio as text, e.g. the default 1.0f gives "1.0".
            return String.valueOf(ratio);
        }

        /** The HTTP timeouts; 0 lets them follow the text's length. */
        public int getMinMs() {
            return 0;
        }

        public AudioParams getAudioParams() {
            // A new instance on every call.
            return new AudioParams();
        }
    }
}
