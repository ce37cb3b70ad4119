/*
 * An empty marker type; receiving an instance is the whole message.
 */
package com.pelbelor.fep.aphone.event;

public class ScrollEvent {

	public ScrollEvent(){};
}
