/*
 * Lists the analytics events that can be reported, each with a fixed id, event name and page
 * label. OssEventEntity reads a constant's three fields into each record it builds, so changing a
 * constant's values changes every record sent for that event. The click and submit events name the
 * screen they come from. The duration events carry the literal string "null" as their page.
 */
package com.pelbelor.fep.aphone.entity.oss;

import java.io.Serializable;

public enum OssEvent implements Serializable {
    HOMEWORK_ABC("10000", "homework_abctime", "homework"),
    CLICK_ABC("10001", "click_abctime", "app_index"),
    CLICK_LEVEL("10002", "click_level", "abctime_index"),
    CLICK_THEME("10003", "click_theme", "abctime_index"),
    BUY_DIALOG("10004", "buy_dialog", "abctime_index"),
    CLICK_BOOK("10005", "click_book", "abctime_index"),
    CLICK_START("10006", "click_start", "abctime_preview"),
    CLICK_DOWNLOAD("10007", "click_download", "abctime_preview"),
    CLICK_QUIZ("10008", "click_quiz", "abctime_preview"),
    CLICK_PK("10009", "click_pk", "abctime_preview"),
    CLICK_READ("100010", "click_reading", "abctime_preview"),
    CLICK_PRACTICE("100011", "click_oral", "abctime_preview"),
    READ_SUBMIT("100012", "reading_submit", "abctime_reading"),
    PRACTICE_SUBMIT("100013", "oral_submit", "abctime_oral"),
    QUIZ_SUBMIT("100014", "quiz_submit", "abctime_quiz"),
    PK_WORD_SUBMIT("100015", "pk_words_submit", "abctime_pk_words"),
    PK_SENTENCE_SUBMIT("100016", "pk_sentence_submit", "abctime_pk_sentence"),
    CLICK_TO_BUY("100017", "click_to_buy", "abctime_buy_dialog"),

    /**
     * The duration events from here to the end all use "null" as their page.
     */
    ABC_DURATION("100018", "abctime_duration", "null"),
    READ_DURATION("100019", "read_duration", "null"),
    QUIZ_DURATION("100020", "quiz_duration", "null"),
    WORD_DURATION("100021", "pk_words_duration", "null"),
    SENTENCE_DURATION("100022", "pk_sentence_duration", "null"),
    PRACTICE_DURATION("100023", "pk_followup_duration", "null");

    /**
     * These fields are public and not final, so any code holding a constant can reassign them for
     * every later user of that constant.
     */
    public String event_id;
    public String event_name;
    public String page;

    OssEvent(String event_id, String event_name, String page) {
        this.event_id = event_id;
        this.event_name = event_name;
        this.page = page;
    }
}
