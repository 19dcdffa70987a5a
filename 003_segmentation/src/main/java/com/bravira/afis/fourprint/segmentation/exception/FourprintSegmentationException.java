/*
 * Exception for a native segmentation error code and message; its protected constructor lets the
 * builder in this package create it.
 */
package com.bravira.afis.fourprint.segmentation.exception;

import com.bravira.common.exception.BraviraException;

public class FourprintSegmentationException extends BraviraException {
	private static final long serialVersionUID = 1L;

	protected FourprintSegmentationException(int errorCode, String msg) {
		super(errorCode, msg);
	}

}
