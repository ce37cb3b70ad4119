/*
 * Serializable request body for an oral evaluation: display text plus markers, each tagging a span
 * by start offset and length, with defaults for version, language and empty grammar strings.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

public class OralEvalTextEntity implements Serializable {

    public int Version = 1;
    public String Language = "en";  //英文测试
    public List<Marker> Markers;
    public String DisplayText;
    public String Grammar = "";
    public String GrammarWeight = "";

    public static class Marker {
        public String Type;
        public Position Position;
    }

    public static class Position {
        public int Start;
        public int Length;
    }

}
