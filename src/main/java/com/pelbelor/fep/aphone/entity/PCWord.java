/*
 * One evaluated word with timing, volume, type, score and a sentence stress flag.
 */
package com.pelbelor.fep.aphone.entity;

public class PCWord {
    public String text;
    public double begin;
    public double end;
    public double volume;
    public int type;
    public double score;
    public String StressOfSent; //词的重音,重："S"
}
