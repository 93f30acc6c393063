/*
 * Checked push-related exception with an optional detail message.
 */
package com.moe.pushlibrary.exceptions;

public class PushException extends Exception {
	public PushException() {
		super();
	}

	public PushException(String detailMessage) {
		super(detailMessage);
	}
}
