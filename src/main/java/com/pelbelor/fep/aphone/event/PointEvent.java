/*
 * Carries an integer x, y point in two public fields.
 */
package com.pelbelor.fep.aphone.event;

public class PointEvent {
	public int x,y;
	public PointEvent(int x , int y){
		this.x = x;
		this.y = y;
	}
}
