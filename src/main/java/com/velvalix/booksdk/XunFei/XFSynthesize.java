/*
 * Wraps an iFlytek SpeechSynthesizer that speaks either plain text or a word with a forced pinyin
 * reading. Every startSynthesize call reapplies the full parameter set, then speaks through one
 * shared listener. That listener forwards buffering progress and successful completion to the
 * registered SynthesizeProgressListener and toasts any error. Initialization results arrive
 * through the init listener, which toasts non-zero codes. destroyTts stops playback and releases
 * the synthesizer.
 */
package com.velvalix.booksdk.XunFei;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.velvalix.booksdk.XunFei.callback.SynthesizeProgressListener;
import com.velvalix.booksdk.tool.Logger;

/**
 * 合成
 *
 */

public class XFSynthesize {

    private Activity activity;
    // 语音合成对象
    private SpeechSynthesizer mTts;

    private Toast mToast;
    private SynthesizeProgressListener synthesizeProgressListener;

    // 引擎类型
    private String mEngineType = "cloud";



    public XFSynthesize(Activity activity) {
        // Creation is reported asynchronously through mTtsInitListener; a non-zero code only
        // produces a tip and does not block later calls.
        mTts = SpeechSynthesizer.createSynthesizer(activity, mTtsInitListener);
        mToast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
        this.activity = activity;
    }

    private void showTip(String str) {
        mToast.setText(str);
        mToast.show();
    }

    /**
     * 初始化监听。
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Logger.d("InitListener init() code = " + code);
            if (code != 0) {
                showTip("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * 参数设置
     */
    private void setParams() {
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if (mEngineType.equals("cloud")) {
            // mEngineType is initialised to cloud and never reassigned in this class, so this
            // branch is the one that runs.
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", "xiaoyan");
            //设置合成语速
            mTts.setParameter("speed", "30");
            //设置合成音调
            mTts.setParameter("pitch", "50");
            mTts.setParameter("volume", "50");

            // cssml mode and GB2312 encoding match the markup and XML declaration built in
            // startSynthesize(text, pinyin).
            mTts.setParameter("ttp", "cssml"); // 开启类似SSML
            mTts.setParameter("text_encoding", "GB2312");

        }else {
            mTts.setParameter("engine_type", "local");
            // 设置本地合成发音人
            mTts.setParameter("voice_name","");

        }

        //设置播放器音频流类型
        mTts.setParameter("stream_type", "3");

        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");


    }

    /**
     * 合成监听器。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            if (synthesizeProgressListener != null) {
                // Only buffering progress is forwarded; the speaking-progress, pause and resume
                // callbacks do nothing.
                synthesizeProgressListener.setOnProgressListener(percent);
            }

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }


        @Override
        public void onCompleted(SpeechError error) {
            // Success tells the listener that playback finished; an error instead shows its plain
            // description, and the listener is not notified.
            if (error == null) {
                if (synthesizeProgressListener != null) {
                    synthesizeProgressListener.setOnPlayFinishedListener();
                }
            } else if (error != null) {
                showTip(error.getPlainDescription(true));
            }
        }


        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }


    };

    public void destroyTts() {
        if (null != mTts) {
            // Stops any ongoing speech before releasing the connection.
            mTts.stopSpeaking();
            // 退出时释放连接
            mTts.destroy();
        }

    }

    /**
     * 合成
     *
     * @param text
     * @param pinyin
     */
    public void startSynthesize(String text,String pinyin) {
        if (mTts == null) {
            // 创建合成对象失败
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
        } else {
            // Wraps text in a phoneme element with pinyin as its py attribute inside a
            // GB2312-declared speak document; e.g. "好" and "hao3" give "...<speak><phoneme
            // py=hao3>好</phoneme></speak>".
            String ssmlStr="<?xml version=\"1.0\" encoding=\"GB2312\"?><speak><phoneme py="+pinyin+">"+text+"</phoneme></speak>";

            // Parameters are cleared and reapplied before every start, so the encoding and markup
            // mode match the string built just above.
            setParams();
            mTts.startSpeaking(ssmlStr, mTtsListener);
        }
    }

    /**
     * 合成
     *
     * @param text
     */
    public void startSynthesize(String text) {
        if (mTts == null) {
            // 创建合成对象失败
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
        } else {
            setParams();
            // Plain text is spoken with the same cssml and GB2312 settings as the pinyin variant.
            mTts.startSpeaking(text, mTtsListener);
        }
    }

    /**
     * 停止合成
     */
    public void stopSynthesize() {
            // Ends current speech; unlike the start methods, this expects mTts to exist and does
            // not check for null.
            mTts.stopSpeaking();
    }

    public void setOnSynthesizeListener(SynthesizeProgressListener listener) {
        // Replaces any earlier listener; passing null turns off progress and completion
        // notifications.
        this.synthesizeProgressListener = listener;
    }


}
