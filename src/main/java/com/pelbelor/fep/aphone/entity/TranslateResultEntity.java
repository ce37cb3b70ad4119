/*
 * Translation and word lookup result: id, source text, result string and search count, with nested
 * types for a detailed word entry, its parts of speech and its word forms. None of the nested
 * types is a field of the outer class, so each is used on its own.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 翻译，查词结果
 */
public class TranslateResultEntity implements Serializable {
    public int id;
    public String text;
    public String result;
    public int search_count;

    /**
     * Detailed word entry: id, both texts, British and American phonetics with audio URLs, audio
     * URLs for both texts, a part-of-speech list and the word forms.
     */
    public static class BaiDuResult {
        public int word_id;
        public String chinese_text;
        public String english_text;
        public String english_phonogram;
        public String american_phonogram;
        public String english_audio_url;
        public String american_audio_url;
        public String chinese_text_audio_url;
        public String english_text_audio_url;
        public ArrayList<TranslatePartEntity> parts;
        public TranslateExchangeEntity exchange;
    }

    /**
     * One part of speech: its name and its meanings as a single string.
     */
    public static class TranslatePartEntity {
        public String speech_means;
        public String speech_name;
    }

    public static class TranslateExchangeEntity {
        public List<String> word_pl;
        public List<String> word_past;
        public List<String> word_er;
        public List<String> word_third;
        public List<String> word_est;
        public List<String> word_ing;
        public List<String> word_done;
    }
}
