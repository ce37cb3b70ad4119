/*
 * A sub-part of a word with its text, begin and end times and volume.
 */
package com.pelbelor.fep.aphone.entity;

public class PCSubword {
    public String subtext;
    public double begin;
    public double end;
    public double volume;
}
