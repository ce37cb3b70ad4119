/*
 * Word search hit: material and catalog ids, Chinese and English text, and audio and word URLs.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class SearchWordEntity implements Serializable {

    public int material_id;
    public int catalog_id;
    public String text_cn;
    public String text_en;
    public String audio_url;
    public String word_url;
}
