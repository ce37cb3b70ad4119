/*
 * An empty marker type with no fields; only its arrival carries meaning.
 */
package com.pelbelor.fep.aphone.event;

public class SyncEvent {
    public SyncEvent() {

    }
}
