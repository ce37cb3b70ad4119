/*
 * Holder for the units of words that a dictation command carries.
 */
package com.velvalix.booksdk.event;

import java.util.List;

/**
 * 听写命令带来的单元词语
 */
public class WordsGather {
    private List<UnitOfWords> units;

    public List<UnitOfWords> getUnits() {
        return units;
    }
}
