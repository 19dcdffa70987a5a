/*
 * Creates a native JPEG 2000 encoder handle with a codestream-only flag, a double Rate and a long
 * TargetSize. All three are kept as named properties on the handle that the inherited Encode uses.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderJpeg2000 extends Encoder {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Properties
	public boolean getCodestreamOnly() throws DICException {
		// The flag is stored as 1 or 0, so any value other than 1 reads back as false.
		return 1L==getPropertyLong("CodestreamOnly");
	}

	public void setCodestreamOnly(boolean value) throws DICException {
		setProperty("CodestreamOnly", value?1L:0L);
	}

	public double getRate() throws DICException {
		return getPropertyDouble("Rate");
	}

	public void setRate(double value) throws DICException {
		setProperty("Rate", value);
	}

	public long getTargetSize() throws DICException {
		return getPropertyLong("TargetSize");
	}

	public void setTargetSize(long value) throws DICException {
		setProperty("TargetSize", value);
	}

	// Ctor
	public EncoderJpeg2000() throws DICException {
		PointerByReference ptr = new PointerByReference();
		// The handle written into ptr is stored only after the create call's return code has gone
		// to GenerateException.
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateEncoderJpeg2000(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public EncoderJpeg2000(Pointer ptr) throws DICException {
		super(ptr);
	}
}
