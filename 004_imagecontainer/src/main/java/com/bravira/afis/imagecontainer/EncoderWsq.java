/*
 * Creates a native WSQ encoder handle and exposes a double Ratio property stored on that handle,
 * which the inherited Encode then uses.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderWsq extends Encoder {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Properties
	public double getRatio() throws DICException {
		return getPropertyDouble("Ratio");
	}

	public void setRatio(double value) throws DICException {
		// The enum's ERROR_WSQ_RATIO_OUTOFRANGE code covers ratios below 7.0 or above 1000.0.
		setProperty("Ratio", value);
	}

	// Ctor
	public EncoderWsq() throws DICException {
		PointerByReference ptr = new PointerByReference();
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateEncoderWsq(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public EncoderWsq(Pointer ptr) throws DICException {
		super(ptr);
	}
}
