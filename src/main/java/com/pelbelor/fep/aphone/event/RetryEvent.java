/*
 * Carries no data; the type of the instance alone is the signal.
 */
package com.pelbelor.fep.aphone.event;

public class RetryEvent {
}
