package com.bravira.common.exception;

/**
 * Thrown when a native library reports that no valid licence is installed.
 */
public class LicenseException extends BraviraException {

	private static final long serialVersionUID = 1L;

	public LicenseException(int errorCode, String message) {
		super(errorCode, message);
	}
}
