/*
 * Callback through which an evaluation reports its score, microphone level and failure text.
 */
package com.velvalix.booksdk.XunFei.callback;

public interface EvaluateResult {
    void showResult(float score);

    void setDialogImg(int imageLevel);

    void setEvaluateFailerText(String str);
}
