/*
 * Carries five integer results and a status describing the outcome.
 */
package com.pelbelor.fep.aphone.event;

public class ResultEvent {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public ResultStatus status;

    /**
     * status sits between fourth and fifth: (1, 2, 3, 4, SUCCESS, 5) sets fifth to 5.
     */
    public ResultEvent(int first, int second, int third, int fourth, ResultStatus status,int fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.status = status;
    }

    public static enum ResultStatus{
        SUCCESS,FAILURE,LOADING,UPDATE,NO_DATA
    }
}
