/*
 * Creates a native PNG encoder handle; PNG adds no settings, so only the inherited Cipher,
 * Password and Encode apply.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderPng extends Encoder {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Ctor
	public EncoderPng() throws DICException {
		PointerByReference ptr = new PointerByReference();
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateEncoderPng(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public EncoderPng(Pointer ptr) throws DICException {
		// Adopts a handle that already exists instead of creating a new one.
		super(ptr);
	}
}
