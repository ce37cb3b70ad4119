/*
 * Cleans text for oral evaluation, estimates a recording time limit from the word count, and
 * builds a JSON list of stress and linking markers. buildOralEvalText walks a space-separated
 * marked copy of the sentence alongside the plain text. It keeps a running character offset and
 * uses indexOf from that offset, so each token maps to its own position in the plain text. A word
 * tagged [1] yields a SentenceStress marker, and a word tagged [2] yields a Linking marker that
 * spans it and the following word. The result is serialized with the Gson instance from Response.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.entity.OralEvalTextEntity;

import java.util.ArrayList;

import zhl.common.request.Response;

public class OralTextUtils {

    public enum TextColor {
        /**
         * Each value is a packed ARGB int whose leading 0xff byte is full opacity.
         */
        RED(0xffE60013), BLACK(0xff3C3C3C), GREEN(0xff00C205);

        public int argbValue;

        private TextColor(int value) {
            argbValue = value;
        }
    }

    public static String normalizeText(String text, String markSequence) {
        return text
        		.replace("\r\n", "")
                .replace("\n", "")
                .trim();
    }

    public static int estimateDuration(String text) {
        // Counts space-separated pieces, so runs of spaces add empty pieces and raise the
        // estimate.
        String[] components = text.split(" ");
        // Allows 1000 ms per piece plus 10000 ms, capped at 180000 ms; for example, 20 words give
        // 30000 ms, and 170 or more words hit the cap.
        return Math.min(components.length * 1000 + 10 * 1000, 180 * 1000);
    }

    /**
     * 获取重读、连读标记
     * @param markText 以空格分隔、带[1]/[2]标记的文本
     */
    private static String buildOralEvalText(String text, String markText) {
        OralEvalTextEntity oralText = new OralEvalTextEntity();
        oralText.DisplayText = text
        		.replace("\r\n", "")
                .replace("\n", "")
                .trim();
        oralText.Markers = new ArrayList<>();
        String[] words = markText.split(" ");
        int offset = 0;
        for (int i = 0; i < words.length; i++) {
            // Strips both tags so the bare word can be searched for in the untagged text.
            String word = words[i].replace("[1]", "").replace("[2]", "");
            // Searching from the previous offset makes repeated words resolve to successive
            // occurrences rather than the first one.
            offset = text.indexOf(word, offset);
            // Untagged words add no marker and leave the offset at their own start.
            if (words[i].contains("[")) {
                boolean continuousStress = false;
                int length = word.length();

                // 重读
                if (words[i].contains("[1]")) {
                    // 解析"["
                    OralEvalTextEntity.Marker marker = new OralEvalTextEntity.Marker();
                    marker.Position = new OralEvalTextEntity.Position();
                    marker.Type = "SentenceStress";
                    marker.Position.Start = offset;
                    // 清除符号
                    char lastWord = word.charAt(word.length() - 1);
                    // Trailing punctuation is left out of the stressed span; for example, "today."
                    // gives length 5, not 6.
                    if (lastWord == '!'
                            || lastWord == ','
                            || lastWord == '.'
                            || lastWord == ':'
                            || lastWord == '?'
                            || lastWord == ';') {
                        length--;
                    }
                    marker.Position.Length = length;
                    oralText.Markers.add(marker);
                }

                // 连读
                if (words[i].contains("[2]")) {
                    // 解析"["
                    OralEvalTextEntity.Marker marker = new OralEvalTextEntity.Marker();
                    marker.Position = new OralEvalTextEntity.Position();
                    marker.Type = "Linking";
                    marker.Position.Start = offset;
                    // 解析下一个单词
                    int nextOffset = text.indexOf(" ", offset + word.length() + 1);
                    // A result of -1 means the next word is the last one, so the span runs to the
                    // end of the text.
                    nextOffset = nextOffset == -1 ? text.length() : nextOffset;
                    // 清除符号
                    char lastWord = text.charAt(nextOffset - 1);
                    if (lastWord == '!'
                            || lastWord == ','
                            || lastWord == '.'
                            || lastWord == ':'
                            || lastWord == '?'
                            || lastWord == ';') {
                        nextOffset--;
                    }
                    // Continuing the example, the length is 7 - 0 = 7, so the marker covers "come
                    // on".
                    length = nextOffset - offset;
                    marker.Position.Length = length;
                    oralText.Markers.add(marker);

                    continuousStress = true;
                    // Skips the next token, because the linking marker already covers it, so any
                    // tag on that word is ignored.
                    i++;
                }

                // After a linking marker the offset jumps to the space after the linked pair;
                // otherwise it moves just past the current word. A word tagged with both [1] and
                // [2] gets two markers with the same start.
                if (continuousStress) {
                    offset = text.indexOf(" ", offset + word.length() + 1);
                } else {
                    offset = offset + word.length();
                }
            }
        }

        return Response.getGson().toJson(oralText);
    }

}
