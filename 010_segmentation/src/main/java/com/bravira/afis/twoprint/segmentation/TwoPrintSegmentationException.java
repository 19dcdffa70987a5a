/*
 * Raised for nonzero native return codes other than the license code, and carries that code and
 * the library's text.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.exception.BraviraException;

public class TwoPrintSegmentationException extends BraviraException {

	private static final long serialVersionUID = -6281533547245380832L;
	
	public TwoPrintSegmentationException(int errorCode, String msg) {
		super(errorCode, msg);
	}
}
