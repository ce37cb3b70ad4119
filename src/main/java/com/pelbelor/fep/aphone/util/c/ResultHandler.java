/*
 * Abstract handler of result strings that holds a text; create always returns a TextResultHandler.
 */
package com.pelbelor.fep.aphone.util.c;

public abstract class ResultHandler {
	String text;

	ResultHandler(String text) {
		this.text = text;
	}

	public static ResultHandler create(String text) {
		return new TextResultHandler(text);
	}

	public abstract void handle(String result);
}
