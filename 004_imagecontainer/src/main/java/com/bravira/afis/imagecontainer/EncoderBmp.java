/*
 * Creates a native BMP encoder handle; encoding is inherited from Encoder, and BMP adds no
 * settings of its own.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderBmp extends Encoder {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Ctor
	public EncoderBmp() throws DICException {
		PointerByReference ptr = new PointerByReference();
		// The create call writes the new handle into ptr, which is stored only after its return
		// code has gone to GenerateException.
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateEncoderBmp(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public EncoderBmp(Pointer ptr) throws DICException {
		super(ptr);
	}
}
