/*
 * Base for the format encoders: each subclass constructor creates its own native encoder handle,
 * and this class adds the shared Cipher and Password properties and the Encode call that turns a
 * RawImage into bytes.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Encoder extends HandleBase {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Properties
	public String getCipher() throws DICException {
		return getProperty("Cipher");
	}

	public void setCipher(String value) throws DICException {
		setProperty("Cipher", value);
	}

	public void setPassword(String value) throws DICException {
		setProperty("Password", value);
	}

	// Ctor; the native handle is created by the concrete subclass
	public Encoder() throws DICException {
	}

	// Ctor
	public Encoder(Pointer ptr) throws DICException {
		super(ptr);
	}

	public byte[] Encode(RawImage rawImage) throws DICException {
		byte[] buffer=null;
		DICException.ErrorCode ret;
		SDKInterface.size_tByReference bufferSize = new SDKInterface.size_tByReference();
		// The first call passes a null buffer. While the native side answers ERROR_TEMPLATE_SIZE,
		// a buffer of the length it wrote into bufferSize is allocated and the call is repeated.
		// Any other code ends the loop, and if the first call already returns SUCCESS, null is
		// returned.
		do {
			ret = DICException.ErrorCode.fromInt(SDKWrapper.INSTANCE().DICEncoderEncode(this,  rawImage, buffer, bufferSize).intValue());
			if (ret == DICException.ErrorCode.ERROR_TEMPLATE_SIZE) { // buffer is to small, realloc
				buffer = new byte[bufferSize.getValue().intValue()];
			}
		} while (ret == DICException.ErrorCode.ERROR_TEMPLATE_SIZE);
		// Handle error codes
		SDKWrapper.GenerateException(null, ret);
		return buffer;
	}
}
