package com.velvalix.booksdk.event;

import java.util.List;

/**
 * 网页通过 prompt 发给 app 的命令
 */
public class Cmd {
    public String command;
    /** wordlisten 的方式: NewWordsTest 读词, ListenAndSay 跟读评测 */
    public String port;
    public List<words> wordList;
    public WordsGather wordsGather;
    public String[] message_name;

    public static class Menu {
        public String id;
        public String name;
        /** hide 时不显示 */
        public String action;
    }

    public static class words {
        public String word;
        /** 拼音(带声调数字), 用于合成和评测 */
        public String spell;
        /** 显示用的注音 */
        public String phoneticize;
    }
}
