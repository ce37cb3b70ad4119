/*
 * Drives iFlytek SpeechEvaluator sessions that score the pronunciation of Chinese syllables or
 * sentences. Each startEvaluate overload clears the previous result, applies a fixed parameter set
 * to the shared evaluator and starts a session. The syllable variants use read_syllable; the File
 * variant uses read_sentence and can save the recorded audio to a wav path. Sessions started with
 * the internal listener parse the final XML result, scale its total score and push it, along with
 * volume updates and a fixed failure text, to the registered EvaluateResult. Overloads that take
 * an EvaluatorListener bypass that path entirely. destroyIse releases the evaluator, after which
 * the start methods only show a tip.
 */
package com.velvalix.booksdk.XunFei;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.velvalix.booksdk.XunFei.callback.EvaluateResult;
import com.velvalix.booksdk.XunFei.callback.RecordStrategy;
import com.velvalix.booksdk.tool.Logger;

import java.io.File;

/**
 * 评测
 *
 */
public class XFEvaluate  implements RecordStrategy {


    private Toast mToast;
    /**
     * Null when creation fails or after destroyIse; the start methods check for this, while
     * cancelEvaluate and stopEvaluate expect a live evaluator.
     */
    private SpeechEvaluator mIse;
    /**
     * Raw XML of the final result from the current internal-listener session; reset to null at
     * every start and on cancel so showResult never parses an earlier session's data.
     */
    private String mLastResult;
    /**
     * Optional UI callback; every use is null-checked, so evaluation still runs without one but
     * reports nothing.
     */
    private EvaluateResult evaluateResult;

    public XFEvaluate(Activity activity) {
        mIse = SpeechEvaluator.createEvaluator(activity, null);
        mToast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
    }

    public void setOnEvaluateResult(EvaluateResult result) {
        this.evaluateResult = result;
    }

    /**
     * 按拼音评测音节
     */
    @Override
    public void startEvaluate(String pinyin, String s) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        String text = null;
        // Parameters are applied before startEvaluating so the new session is created with the
        // syllable settings.
        setParams(null);
        // Builds a three-line text: the interphonic customizer header, then the pinyin, then s;
        // e.g. pinyin "ma1" and s "妈" give "<customizer: interphonic>\nma1\n妈".
        text = "<customizer: interphonic>\n" + pinyin + "\n" + s;
        mIse.startEvaluating(text, null, mEvaluatorListener);
    }


    /**
     * 评测音节
     *
     * @param text
     */
    @Override
    public void startEvaluate(String text) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);
        mIse.startEvaluating(text, null, mEvaluatorListener);
    }

    /**
     * Same as the plain-text overload, but results go only to the caller's listener, so
     * mLastResult stays null and EvaluateResult receives no score.
     */
    @Override
    public void startEvaluate(String s, EvaluatorListener listener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);
        mIse.startEvaluating(s, null, listener);
    }

    @Override
    public void startEvaluate(String text, String s, EvaluatorListener listener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);

        // Same three-line layout as the pinyin overload above, delivered to the caller's listener
        // instead of the internal one.
        String content = "<customizer: interphonic>\n" + text + "\n" + s;
        mIse.startEvaluating(content, null, listener);
    }

    /**
     * Sentence mode: setSentenceParams switches the category to read_sentence and, for a non-null
     * file, saves the session audio as wav at the file's absolute path.
     */
    @Override
    public void startEvaluate(String text, File file, EvaluatorListener evaluatorListener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setSentenceParams(file);
        mIse.startEvaluating(text, null, evaluatorListener);
    }

    /**
     * Identical to setParams except for the category value.
     */
    private void setSentenceParams(File file) {
        //评测语种
        mIse.setParameter("language", "zh_cn");
        //评测题型
        mIse.setParameter("category", "read_sentence");
        //结果等级
        mIse.setParameter("result_level", "complete");
        //测试文本编码格式
        mIse.setParameter("text_encoding", "utf-8");
        mIse.setParameter("vad_bos", "5000");
        mIse.setParameter("vad_eos", "1800");
        //网络请求最大时长ms
        mIse.setParameter("timeout", "3000");
        //录音状态下最大录音时候
        mIse.setParameter("speech_timeout", "-1");
        if (file != null) {
            mIse.setParameter("audio_format", "wav");//音频格式
            mIse.setParameter("ise_audio_path",
                    file.getAbsolutePath());
        }

    }

    private void setParams(File file) {
        //评测语种
        mIse.setParameter("language", "zh_cn");
        //评测题型
        mIse.setParameter("category", "read_syllable");
        //结果等级
        mIse.setParameter("result_level", "complete");
        //测试文本编码格式
        mIse.setParameter("text_encoding", "utf-8");
        mIse.setParameter("vad_bos", "5000");
        mIse.setParameter("vad_eos", "1800");
        //网络请求最大时长ms
        mIse.setParameter("timeout", "3000");
        //录音状态下最大录音时候
        mIse.setParameter("speech_timeout", "-1");
        if (file != null) {
            //音频格式
            mIse.setParameter("audio_format", "wav");
            mIse.setParameter("ise_audio_path",
                    file.getAbsolutePath());
        }

    }

    @Override
    public void parseResult() {

    }

    @Override
    public void cancelEvaluate() {
        // Cancel discards the running session, and clearing mLastResult ensures no value from it
        // is reused.
        mIse.cancel();
        mLastResult = null;
    }

    @Override
    public void stopEvaluate() {
        // Stops only when a session is active; stopping ends recording, so the session can still
        // deliver a result, unlike cancel.
        if (mIse.isEvaluating()) {
            mIse.stopEvaluating();
        }
    }

    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            Logger.d("evaluator result :" + isLast);

            // Only the final chunk is kept; earlier calls are logged and dropped.
            if (isLast) {
                StringBuilder builder = new StringBuilder();
                builder.append(result.getResultString());

                if (!TextUtils.isEmpty(builder)) {
                }
                mLastResult = builder.toString();
                showResult();
            }
        }

        @Override
        public void onError(SpeechError error) {
            if (error != null) {
                // On any error the UI gets a fixed failure text and the SDK's description is
                // toasted; a null error is only logged.
                if (evaluateResult != null) {
                    evaluateResult.setEvaluateFailerText("快来挑战！决胜全国");
                }
                showTip(error.getErrorDescription());
            } else {
                Logger.d("evaluator over");
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            Logger.d("evaluator begin");

        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            Logger.d("evaluator stoped");
        }

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            if (evaluateResult != null) {
                // The volume level drives the dialog image, and the byte array is used only for
                // its logged length.
                evaluateResult.setDialogImg(i);
            }
            Logger.d("返回音频数据：" + bytes.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            // 会话id事件
            if (20001 == eventType) {
                // The session id is read from the bundle only for event type 20001; all other
                // events are ignored.
                String sid = bundle.getString("session_id");
                Logger.d("session id =" + sid);
            }
        }
    };

    private void showTip(String str) {
        mToast.setText(str);
        mToast.show();
    }

    private void showResult() {
        if (!TextUtils.isEmpty(mLastResult)) {

            Result result = new XmlResultParser().parse(mLastResult);

            if (null != result) {
                // Scales the parser's total score by 20; for example, a total_score of 4.5 yields
                // 90.
                float score = 20 * result.total_score;
                if (evaluateResult != null) evaluateResult.showResult(score);

            } else {
                // Reached when the parser returns null for non-empty XML; an empty result skips
                // both the score and the tip.
                showTip("解析结果为空");
            }
        }
    }

    /**
     * Cancels any session before destroying, then nulls mIse so later starts show the tip instead
     * of using a destroyed object.
     */
    public void destroyIse() {
        if (null != mIse) {
            mIse.cancel();
            mIse.destroy();
            mIse = null;
        }
    }


}
