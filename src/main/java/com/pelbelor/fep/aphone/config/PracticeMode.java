/*
 * Source types for whole-lesson spoken practice, each carrying the integer code that is submitted.
 */
package com.pelbelor.fep.aphone.config;

/**
 * 口语整课提交的来源（source_type）；单句练习提交固定为 1
 */
public enum PracticeMode {
    Emigrated(2),       // 闯关
    ChallengeSelf(3),   // 挑战自我
    Recite(4);          // 读课本、背课文

    private final int code;

    PracticeMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
