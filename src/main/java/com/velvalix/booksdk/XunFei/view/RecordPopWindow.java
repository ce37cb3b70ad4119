/*
 * Popup that shows the first word of a list with its phonetic text. It plays the word through
 * synthesis when the speaker image is tapped, and records it through a RecordButton for
 * evaluation. The constructor creates the evaluator and synthesizer, gives the evaluator to the
 * button as its strategy, and registers this popup as the evaluator's EvaluateResult. Scores,
 * microphone levels and failure text therefore come back through showResult, setDialogImg and
 * setEvaluateFailerText. The activity window is dimmed during construction, and dismissal restores
 * it and destroys both engines.
 */
package com.velvalix.booksdk.XunFei.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvalix.booksdk.R;
import com.velvalix.booksdk.XunFei.XFEvaluate;
import com.velvalix.booksdk.XunFei.XFSynthesize;
import com.velvalix.booksdk.XunFei.callback.EvaluateResult;
import com.velvalix.booksdk.event.Cmd;

import java.util.List;

/**
 * 录音评测弹出框
 */
public class RecordPopWindow extends PopupWindow implements View.OnClickListener, EvaluateResult {
    private final int width;
    private final View contentView;
    private ImageView speakIv;
    private TextView score;
    private final XFSynthesize xfSynthesize;
    private XFEvaluate xfEvaluate;
    private RecordButton record;
    private Activity activity;
    private String pinYin;
    private String word;
    private TextView phoneticTv;
    private List<Cmd.words> wordList;

    public RecordPopWindow(Activity activity, List<Cmd.words> wordList) {
        this.activity = activity;
        // Display width in pixels, used to size the popup at 8/9 of it.
        width = activity.getWindowManager().getDefaultDisplay().getWidth();
        contentView = activity.getLayoutInflater().inflate(R.layout.layout_record_pop_layout, null);
        this.wordList = wordList;
        setContentView(contentView);
        xfEvaluate = new XFEvaluate(activity);
        xfSynthesize = new XFSynthesize(activity);
        // initView must run first, because initData and initListener use the views it finds.
        initView();
        initData();
        initListener();
        setValues();
    }

    private void initView() {
        phoneticTv = (TextView) contentView.findViewById(R.id.str);
        speakIv = (ImageView) contentView.findViewById(R.id.speek_iv);
        record = (RecordButton) contentView.findViewById(R.id.record_tv);
        score = (TextView) contentView.findViewById(R.id.score_tv);
    }

    private void initData() {
        // Only element 0 is used, and an empty list throws IndexOutOfBoundsException here.
        phoneticTv.setText(wordList.get(0).phoneticize);
        pinYin = wordList.get(0).spell;
        word =  wordList.get(0).word;
        record.setEvaluateText(word, pinYin);
    }

    private void initListener() {
        speakIv.setOnClickListener(this);
        record.setRecordStrategy(xfEvaluate);
        xfEvaluate.setOnEvaluateResult(this);
    }

    private void setValues() {
        // For example, a 1080 px display gives 1080 * 8 / 9 = 960 px.
        setWidth(width * 8 / 9);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.ClickRecordPopMenuStyle);
        // Opaque white background behind the content, which PopupWindow needs for outside touches
        // to dismiss it.
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOnDismissListener(dismissListener);
        // The activity window is dimmed to alpha 0.4 here, at construction, not when the popup is
        // shown.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.4f;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Restores full window alpha and releases the synthesis and evaluation engines whenever the
     * popup closes.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.alpha = 1f;
            activity.getWindow().setAttributes(params);
            if (xfSynthesize != null) {
                xfSynthesize.destroyTts();
            }
            if (xfEvaluate != null) {
                xfEvaluate.destroyIse();
            }
        }
    };

    //未显示时显示在中间，已显示时关闭
    public void showPopupWindow() {
        // Acts as a toggle: it shows the popup centered over the decor view, or dismisses it if
        // already showing.
        if (!isShowing()) {
            this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            this.dismiss();
        }
    }

    public void onDestroy() {
        if (xfEvaluate != null) {
            xfEvaluate.destroyIse();
        }
        if (xfSynthesize != null) {
            xfSynthesize.destroyTts();
        }
    }

    /**
     * 控件点击监听
     *
     * @param v 被点击的控件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.speek_iv) {
            // Speaks the current word, passing its pinyin along.
            xfSynthesize.startSynthesize(word, pinYin);
        }
    }

    /**
     * 设置评测结果
     *
     * @param result 评测分数
     */
    @Override
    public void showResult(float result) {
        String resultText;
        // The score is a float, so 85 shows as "85.0分" with congratulations. A score of 70 falls
        // in the 60–79 band, and 59.5 gets the encouragement text.
        if (result >= 80) {
            resultText = result + "分！恭喜您！";
        } else if (result >= 60) {
            resultText = result + "分！再接再厉！";
        } else {
            resultText = result + "分！加油！付出练习一定有回报！";
        }
        score.setText(resultText);
    }

    /**
     * 设置话筒图片
     *
     * @param level 话筒图片等级
     */
    @Override
    public void setDialogImg(int level) {
        // Forwards the evaluator's volume level to the button's clip drawable.
        record.setDialogImage(level);
    }

    /**
     * 评测失败后 设置评测下方Text
     *
     * @param string 失败提示文本
     */
    @Override
    public void setEvaluateFailerText(String string) {
        // Replaces any previous score text with the failure message.
        score.setText(string);
    }
}
