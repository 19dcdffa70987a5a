package com.bravira.common.exception;

/**
 * Turns a native error code into the matching exception; createException fills exception.
 */
public abstract class BraviraExceptionBuilder {

	protected BraviraException exception;

	public abstract void createException(int error);

	public BraviraException getException() {
		return exception;
	}
}
