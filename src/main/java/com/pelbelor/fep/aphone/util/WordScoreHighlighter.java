/*
 * Colours each scored word inside a TextView's spannable text using the JSON scoring result. The
 * JSON is parsed with the Gson instance from Response, words from every line are flattened and
 * type-4 words removed. Each remaining word is located in order in the text and coloured by its
 * ScoreUtil level. When the result has no word data for its first line, the whole text is coloured
 * red instead.
 */
package com.pelbelor.fep.aphone.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Response;

public class WordScoreHighlighter {

    private static boolean colorizeEnabled = true;
    private static boolean legacyMode = false;

    public static void highlightWords(SpannableString ssb, String text, TextView textView) {
        PCResult result = Response.getGson().fromJson(text, PCResult.class);

        // sb is a plain copy of the spannable's text, used only for searching, so its indices line
        // up with ssb's spans.
        StringBuilder sb = new StringBuilder(ssb);
        if (result != null && result.lines != null && !result.lines.isEmpty() && result.lines.get(0).words != null) {

            List<PCWord> words = new ArrayList<>();
            for (PCLine pcLine : result.lines) {
                if (pcLine.words != null) {
                    words.addAll(pcLine.words);
                }
            }

            //去除type为4的单词
            for (Iterator<PCWord> iterator = words.iterator(); iterator.hasNext(); ) {
                PCWord pcWord = iterator.next();
                if (pcWord.type == 4) {
                    iterator.remove();
                }
            }

            int stringStart, stringEnd;
            int searchIndex = 0;//查找单词索引
            for (int i = 0; i < words.size(); i++) {
                PCWord pcWord = words.get(i);

                // The search starts after the previous match, so repeated words are matched in
                // order; a word that is not found is skipped without moving the search position.
                stringStart = sb.indexOf(pcWord.text, searchIndex);
                if (stringStart == -1) {
                    continue;
                }
                stringEnd = stringStart + pcWord.text.length();

                if (stringEnd + 1 <= sb.length()) {
                    stringEnd += 1;
                }

                searchIndex = stringEnd;

                // When colorizeEnabled is false, no spans are added, but the text is still set on
                // the view below.
                if (colorizeEnabled) {
                    // Level 2 is coloured green, level 0 red and any other level black, all judged
                    // with the PracticeWord thresholds.
                    if (ScoreUtil.getScoreLevel((float) pcWord.score,ScoreUtil.ScoreType.PracticeWord)== 2) {
                        ssb.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.GREEN.argbValue),stringStart, stringEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (ScoreUtil.getScoreLevel((float) pcWord.score,ScoreUtil.ScoreType.PracticeWord) == 0) {
                        ssb.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.RED.argbValue),stringStart, stringEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ssb.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.BLACK.argbValue),stringStart, stringEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            textView.setText(ssb);
        } else {
            // Without usable word data, the entire text is marked red as a fallback before it is
            // shown.
            ssb.setSpan(new ForegroundColorSpan(OralTextUtils.TextColor.RED.argbValue),0, ssb.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(ssb);
        }
    }
}
