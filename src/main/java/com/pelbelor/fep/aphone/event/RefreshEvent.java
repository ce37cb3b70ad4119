/*
 * An empty marker type; only its arrival carries meaning.
 */
package com.pelbelor.fep.aphone.event;

public class RefreshEvent {
	
	public RefreshEvent(){};
}
