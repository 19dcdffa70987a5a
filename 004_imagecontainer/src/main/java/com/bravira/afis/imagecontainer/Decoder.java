/*
 * Wraps one native decoder handle from the SDK library loaded through JNA. The no-argument
 * constructor has the SDK create the handle, and the Pointer constructor adopts one that already
 * exists. Recover, Cipher and Password are kept as named properties on that handle, so they apply
 * to later Decode calls on the same object. Decode and DetectFormat pass the handle and the
 * caller's bytes to native code, and hand its return code to SDKWrapper.GenerateException.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decoder extends HandleBase {

	private static Logger LOG = null;

	static {
		// If the logger lookup throws, the Throwable is swallowed and LOG stays null, so loading
		// this class does not fail.
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Properties
	public Recover getRecover() throws DICException {
		return Recover.fromValue((int) getPropertyLong("Recover"));
	}

	public void setRecover(Recover value) throws DICException {
		setProperty("Recover", value.getValue());
	}

	public String getCipher() throws DICException {
		return getProperty("Cipher");
	}

	public void setCipher(String value) throws DICException {
		setProperty("Cipher", value);
	}

	public void setPassword(String value) throws DICException {
		setProperty("Password", value);
	}

	// Ctor
	public Decoder() throws DICException {
		PointerByReference ptr = new PointerByReference();
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateDecoder(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public Decoder(Pointer ptr) throws DICException {
		super(ptr);
	}

	public RawImage Decode(byte[] buffer) throws DICException {		
		RawImage rawImage = new RawImage();
		// buffer.length is read before the native call, so a null buffer fails with
		// NullPointerException in Java. The native result passes through fromInt, so a failure
		// outside the enum becomes ERROR_UNSPECIFIED_INTERNAL.
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICDecoderDecode(this, rawImage, buffer, new SDKInterface.size_t(buffer.length)));
		return rawImage;
	}

	public ImageFormat DetectFormat(byte[] buffer) throws DICException {
		IntByReference format = new IntByReference();
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICDecoderDetectFormat(this, buffer, new SDKInterface.size_t(buffer.length),format));
		// The native call writes an int format code into format, and ImageFormat.fromValue maps
		// that code to a constant.
		return ImageFormat.fromValue(format.getValue());
	}

}
