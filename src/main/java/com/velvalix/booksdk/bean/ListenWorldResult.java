/*
 * Dictation result sent to the web page as JSON, holding a command, the unit id and an untyped
 * list of test entries, all set through setters.
 */
package com.velvalix.booksdk.bean;

import java.util.ArrayList;

/**
 * 听写结果, 转成 json 发给网页
 */
public class ListenWorldResult {
    private String command;
    private String unitId;
    private ArrayList testList;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setTestList(ArrayList testList) {
        this.testList = testList;
    }
}
