/*
 * One dictation unit with its id, name and words. Each word is Parcelable, so the list can travel
 * in an Intent, as ListenWordActivity receives it through its "words" extra and returns it as
 * "all_words_result".
 */
package com.velvalix.booksdk.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 一个单元的听写词语
 */
public class UnitOfWords {
    private String unit_id;
    private String unit_name;
    private List<WordsBean> words;

    public String getUnit_id() {
        return unit_id;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public List<WordsBean> getWords() {
        return words;
    }

    public static class WordsBean implements Parcelable {
        public String word;
        public String spell;
        /** 听写结果: 是否写对 */
        public boolean right;

        /**
         * Reads in the same order writeToParcel writes: word, spell, then right as one byte.
         * Changing one order without the other mixes up the values.
         */
        protected WordsBean(Parcel in) {
            word = in.readString();
            spell = in.readString();
            // Any nonzero byte reads as true.
            right = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(word);
            dest.writeString(spell);
            dest.writeByte((byte) (right ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this creator to rebuild each item when a list is read back, for
         * example by getParcelableArrayListExtra.
         */
        public static final Creator<WordsBean> CREATOR = new Creator<WordsBean>() {
            @Override
            public WordsBean createFromParcel(Parcel in) {
                return new WordsBean(in);
            }

            @Override
            public WordsBean[] newArray(int size) {
                return new WordsBean[size];
            }
        };
    }
}
