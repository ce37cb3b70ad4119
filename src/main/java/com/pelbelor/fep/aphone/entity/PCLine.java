/*
 * One evaluated line: its text, time span, overall and sub-scores, and the per-word results held
 * in words.
 */
package com.pelbelor.fep.aphone.entity;

import java.util.List;

public class PCLine {
    public String usertext;
    public String sample;
    public double begin;
    public double end;
    public double score;
    public double integrity;
    public double fluency;
    public double pronunciation;
    public List<PCWord> words;
}
