/*
 * Serializable word card for reciting: Chinese and English text, audio, images, British and
 * American phonetics with URLs, and example sentences in three lists.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ReciteWordEntity implements Serializable {
    public int id;
    public String chinese_text;
    public String english_text;
    public String audio_url;
    public String type_name;
    public int if_importance;
    public String image_url;
    public String thumb_image_url;
    public ArrayList<String> sentence_audio_url;
    public ArrayList<String> sentence_text;
    public ArrayList<String> sentence_chinese_text;
    public int material_id;
    public String phonetic_en;
    public String phonetic_am;
    public String phonetic_en_url;
    public String phonetic_am_url;

    /**
     * Builds a minimal card from the two texts and the audio URL; every other field keeps its
     * default, so the sentence lists stay null.
     */
    public ReciteWordEntity(String chinese_text, String english_text, String audio_url) {
        this.chinese_text = chinese_text;
        this.english_text = english_text;
        this.audio_url = audio_url;
    }
    /**
     * No-argument constructor, for code that creates an empty card and fills fields later.
     */
    public ReciteWordEntity(){};

}
