package com.bravira.common.exception;

/**
 * Checked exception for a failure reported by a native library, with the library's error code.
 */
public class BraviraException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int error;

	public BraviraException(int errorCode, String message) {
		super(message);
		this.error = errorCode;
	}

	public int getError() {
		return error;
	}
}
