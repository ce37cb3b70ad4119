// Small replacement of the iFlytek ISE demo's Result: the total score (0-5) of an evaluation.
package com.iflytek.ise.result;

public class Result {
    public float total_score;
}
