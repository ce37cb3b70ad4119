/*
 * Span for one clickable word of a line. A click posts a TextEvent on the default EventBus with
 * the word, its TextView and the character range, and no underline is drawn.
 */
package com.pelbelor.fep.aphone.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelbelor.fep.aphone.event.TextEvent;
import com.pelbelor.fep.aphone.ui.normal.TextView;

import de.greenrobot.event.EventBus;

/**
 * 配音台词里可点的单词：点击后发 TextEvent，由页面高亮这个词并查释义
 */
public class HighlightSpan extends ClickableSpan {
    private final String word;
    private final TextView textView;
    private final int start;
    private final int end;

    public HighlightSpan(String word, TextView textView, int start, int end) {
        this.word = word;
        this.textView = textView;
        this.start = start;
        this.end = end;
    }

    @Override
    public void onClick(View widget) {
        EventBus.getDefault().post(new TextEvent(word, textView, start, end));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so besides the underline the default link colour is not applied
        // either, and the word keeps the TextView's normal paint.
        ds.setUnderlineText(false);
    }
}
