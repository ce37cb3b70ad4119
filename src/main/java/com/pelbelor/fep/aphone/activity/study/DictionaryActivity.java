/*
 * Looks up a word or phrase and shows its phonetics, meanings and word forms. The query button
 * trims the input, writes it back, stores it in queryText and sends TranslateRequest. onSuccess
 * parses the reply's result string with Gson into BaiDuResult and passes it to
 * showTranslateResult, which fills the views and saves the audio URLs. Tapping a phonogram row
 * plays the saved URL through the shared MediaPlayerController while that row's icon spins, and a
 * text watcher controls whether the clear button is visible.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.TranslateResultEntity;
import com.pelbelor.fep.aphone.request.course.TranslateRequest;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * 词典页面
 */
public class DictionaryActivity extends BaseActivity implements RequestCallback {
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.et_dictionary)
    EditText inputEditText;
    @ViewInject(R.id.iv_clear)
    ImageView clearButton;
    @ViewInject(R.id.btn_inquiry)
    Button queryButton;
    @ViewInject(R.id.sv_translate)
    ScrollView scrollView;

    // 翻译内容
    @ViewInject(R.id.tv_content)
    TextView contentView;
    @ViewInject(R.id.ll_phonogram_en)
    LinearLayout phonogramEnLayout;
    @ViewInject(R.id.tv_phonogram_en)
    TextView phonogramEnText;
    @ViewInject(R.id.iv_around_en)
    ImageView audioEnIcon;
    @ViewInject(R.id.ll_phonogram_us)
    LinearLayout phonogramUsLayout;
    @ViewInject(R.id.tv_phonogram_us)
    TextView phonogramUsText;
    @ViewInject(R.id.iv_around_us)
    ImageView audioUsIcon;
    @ViewInject(R.id.tv_translate_content)
    TextView translateContentView;
    @ViewInject(R.id.tv_other_forms)
    TextView otherFormsView;

    private String enAudioUrl;
    private String usAudioUrl;
    /**
     * One animation object is shared by both audio icons.
     */
    private Animation audioAnimation;
    /**
     * Shared singleton player. Each play first stops the current stream, so only one pronunciation
     * sounds at a time.
     */
    private MediaPlayerController audioController = MediaPlayerController.getInstance();
    /**
     * Holds the last submitted query, which is compared with the result's english_text to choose
     * the meaning text.
     */
    private String queryText = "";

    public static void start(BaseActivity baseActivity) {
        baseActivity.startActivity(new Intent(baseActivity, DictionaryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);
        ViewUtils.inject(this);

        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {
        // Turns the icon 359 degrees about its own center over 1000 ms. No repeat count is set, so
        // it turns once unless cleared earlier.
        audioAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        audioAnimation.setDuration(1000);
    }

    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        inputEditText.addTextChangedListener(new ClearButtonWatcher());
        clearButton.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        phonogramEnLayout.setOnClickListener(this);
        phonogramUsLayout.setOnClickListener(this);
    }

    private void showTranslateResult(TranslateResultEntity.BaiDuResult result) {
        if (result != null) {
            // 显示英文音标
            if (TextUtils.isEmpty(result.english_phonogram)) {
                phonogramEnLayout.setVisibility(View.GONE);
            } else {
                phonogramEnText.setText("英 [ " + result.english_phonogram + " ]");
                enAudioUrl = result.english_audio_url;
                phonogramEnLayout.setVisibility(View.VISIBLE);
            }
            // 显示美式音标
            if (TextUtils.isEmpty(result.american_phonogram)) {
                phonogramUsLayout.setVisibility(View.GONE);
            } else {
                phonogramUsText.setText("美 [ " + result.american_phonogram + " ]");
                usAudioUrl = result.american_audio_url;
                phonogramUsLayout.setVisibility(View.VISIBLE);
            }
            // 显示释义内容
            if (queryText.equals(result.english_text)){
                if (result.parts != null && !result.parts.isEmpty()) {
                    String temp = "";
                    for (int i = 0; i < result.parts.size(); i++) {
                        temp += result.parts.get(i).speech_name;
                        temp += result.parts.get(i).speech_means;
                        if (i != result.parts.size() - 1) {
                            temp += "\n";
                        }
                    }
                    translateContentView.setText(temp);
                } else {
                    if (TextUtils.isEmpty(result.chinese_text)) {
                        translateContentView.setText("暂无释义");
                    } else {
                        translateContentView.setText(result.chinese_text);
                    }
                }
            }else{
                if ( TextUtils.isEmpty(result.english_text) ) {
                    translateContentView.setText("暂无释义");
                } else {
                    translateContentView.setText(result.english_text);
                }

            }
            // 显示其他形式
            if (result.exchange != null) {
                showExchangeForms(result.exchange);
            } else {
                otherFormsView.setVisibility(View.GONE);
            }
        } else {
            // A null result hides both phonogram rows and the word forms and shows the no-meaning
            // text.
            phonogramEnLayout.setVisibility(View.GONE);
            phonogramUsLayout.setVisibility(View.GONE);
            translateContentView.setText("暂无释义");
            otherFormsView.setVisibility(View.GONE);
        }
    }

    /**
     * Each non-empty form is appended as its label plus the joined words. joinWords ends every
     * entry with a newline, so each form sits on its own line, and trim removes the last newline.
     * For example, plural ["books"] and past ["read"] give "复数：books\n过去式：read". If every list is
     * empty, the view is hidden.
     */
    private void showExchangeForms(TranslateResultEntity.TranslateExchangeEntity exchange) {
        String result = "";
        String wordThird = joinWords(exchange.word_third);
        if (!TextUtils.isEmpty(wordThird)) {
            result += "第三人称单数：" + wordThird;
        }
        String wordPl = joinWords(exchange.word_pl);
        if (!TextUtils.isEmpty(wordPl)) {
            result += "复数：" + wordPl;
        }
        String wordIng = joinWords(exchange.word_ing);
        if (!TextUtils.isEmpty(wordIng)) {
            result += "现在分词：" + wordIng;
        }
        String wordPast = joinWords(exchange.word_past);
        if (!TextUtils.isEmpty(wordPast)) {
            result += "过去式：" + wordPast;
        }
        String wordDone = joinWords(exchange.word_done);
        if (!TextUtils.isEmpty(wordDone)) {
            result += "过去分词：" + wordDone;
        }
        String wordEr = joinWords(exchange.word_er);
        if (!TextUtils.isEmpty(wordEr)) {
            result += "比较级：" + wordEr;
        }
        String wordEst = joinWords(exchange.word_est);
        if (!TextUtils.isEmpty(wordEst)) {
            result += "最高级：" + wordEst;
        }
        otherFormsView.setText(result.trim());

        if (TextUtils.isEmpty(result.trim())) {
            otherFormsView.setVisibility(View.GONE);
        }else{
            otherFormsView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Joins the words with ", " and appends one newline, so ["go","goes"] becomes "go, goes\n". A
     * null or empty list gives "".
     */
    public String joinWords(List<String> list) {
        String result = "";
        if (list != null && !list.isEmpty()) {
            String temp = "";
            for (int i = 0; i < list.size(); i++) {
                temp += list.get(i);
                if (i < list.size() - 1) {
                    temp += ", ";
                }
            }
            result = temp + "\n";
        }
        return result;
    }

    /**
     * Does nothing when no URL was saved. Otherwise it stops any playing stream, starts the spin,
     * and clears the spin in the completion callback.
     */
    private void playEnAudio() {
        if (!TextUtils.isEmpty(enAudioUrl)) {
            audioController.stop();
            audioEnIcon.startAnimation(audioAnimation);
            audioController.playStream(enAudioUrl, new PlaybackController.PlayCompleteListener() {
                @Override
                public void onComplete() {
                    audioEnIcon.clearAnimation();
                }
            }, audioController.getDuration());
        }
    }

    /**
     * Same steps as playEnAudio, using the American URL and icon.
     */
    private void playUsAudio() {
        if (!TextUtils.isEmpty(usAudioUrl)) {
            audioController.stop();
            audioUsIcon.startAnimation(audioAnimation);
            audioController.playStream(usAudioUrl, new PlaybackController.PlayCompleteListener() {
                @Override
                public void onComplete() {
                    audioUsIcon.clearAnimation();
                }
            }, audioController.getDuration());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_clear:
                inputEditText.setText("");
                break;
            case R.id.btn_inquiry:
                // Input that is empty after trimming is refused with a toast. Otherwise the
                // trimmed text replaces the field and becomes queryText before the request, so
                // showTranslateResult compares against exactly the text that was sent.
                String query = inputEditText.getText().toString().trim();
                if (query.length() > 0) {
                    inputEditText.setText(query);
                    queryText = query;
                    executeLoadingCanStop(TranslateRequest.translate(query), this);
                } else {
                    toast("查询内容不能为空哦");
                }
                break;
            case R.id.ll_phonogram_en:
                playEnAudio();
                break;
            case R.id.ll_phonogram_us:
                playUsAudio();
                break;
        }
    }

    @Override
    public void onSuccess(Request req, Response resp) {
        // The loading dialog closes first. A response that is not successful then shows nothing
        // further.
        hideLoadingDialog();
        if (resp.isSuccess()) {
            TranslateResultEntity translateResultEntity = (TranslateResultEntity) resp.getData();
            // The reply carries the translation as a JSON string in result, which is parsed a
            // second time into BaiDuResult. Any exception while parsing or filling the views hides
            // the scroll area and shows the no-meaning toast.
            if (translateResultEntity != null && !TextUtils.isEmpty(translateResultEntity.result)) {
                scrollView.setVisibility(View.VISIBLE);
                try {
                    TranslateResultEntity.BaiDuResult baiDuResult = JsonHp.getGson().fromJson(translateResultEntity.result, TranslateResultEntity.BaiDuResult.class);
                    contentView.setText(baiDuResult.english_text);
                    showTranslateResult(baiDuResult);
                } catch (Exception e) {
                    scrollView.setVisibility(View.GONE);
                    toast("暂无释义，请确认输入的内容是否有效");
                }

            } else {
                scrollView.setVisibility(View.GONE);
                toast("暂无释义，请确认输入的内容是否有效");
            }
        }
    }

    @Override
    public void onFailure(Request req, String errorMsg) {
        // A network failure closes the loading dialog and shows the error text.
        hideLoadingDialog();
        toast(errorMsg);
    }

    private class ClearButtonWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters the latest edit inserted, not the length of the
            // whole text. Typing shows the button, and any pure deletion hides it: deleting one
            // character from "abc" hides it even though "ab" remains.
            if (count > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
