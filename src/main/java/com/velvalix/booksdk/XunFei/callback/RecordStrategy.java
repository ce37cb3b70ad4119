/*
 * Contract for a speech-evaluation engine, started with text plus an index, listener or file, then
 * stopped, cancelled or parsed. RecordButton calls startEvaluate(word, pinYin) on press, then
 * stopEvaluate, then either cancelEvaluate or parseResult.
 */
package com.velvalix.booksdk.XunFei.callback;

import com.iflytek.cloud.EvaluatorListener;

import java.io.File;

/**
 * 语音录入策略接口，调用语音评测时请实现该接口
 */

public interface RecordStrategy {
    /**
     * @param word  评测内容
     */
    void startEvaluate(String word, String index);

    void startEvaluate(String word, EvaluatorListener listener);

    void startEvaluate(String word, String index, EvaluatorListener listener);

    void startEvaluate(String word, File f, EvaluatorListener listener);

    void stopEvaluate();

    void cancelEvaluate();

    void startEvaluate(String index);

    void parseResult();
}
