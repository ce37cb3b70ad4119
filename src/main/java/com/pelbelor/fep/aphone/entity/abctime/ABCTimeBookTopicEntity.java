/*
 * Holds one topic: a type, title, audio and its quiz items.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class ABCTimeBookTopicEntity implements Serializable
{

    public int type;
    public String title;
    public String audio;
    public List<Quiz> quiz;


    /**
     * Non-static inner class: each item holds a hidden reference to its enclosing topic, which
     * serialization writes too.
     */
    private class Quiz implements Serializable
    {
        public String title;
        public String pic_path;
        public String flag;
    }

}
