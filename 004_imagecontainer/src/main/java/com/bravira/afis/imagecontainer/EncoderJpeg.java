/*
 * Creates a native JPEG encoder handle and exposes its Quality, Smoothing and OptimizedHuffman
 * settings. Each is a named property on the handle that the inherited Encode uses.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderJpeg extends Encoder {

	private static Logger LOG = null;

	static {
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
		} catch (Throwable th) {
		}
	}

	// Properties
	public int getQuality() throws DICException {
		// The native property is a long, and the cast to int keeps only its low 32 bits.
		return (int) getPropertyLong("Quality");
	}

	public void setQuality(int value) throws DICException {
		setProperty("Quality", value);
	}

	public int getSmoothing() throws DICException {
		return (int) getPropertyLong("Smoothing");
	}

	public void setSmoothing(int value) throws DICException {
		setProperty("Smoothing", value);
	}

	public boolean getOptimizedHuffman() throws DICException {
		// Booleans are stored as 1 or 0, so any stored value other than 1 reads back as false.
		return 1L==getPropertyLong("OptimizedHuffman");
	}

	public void setOptimizedHuffman(boolean value) throws DICException {
		setProperty("OptimizedHuffman", value?1L:0L);
	}

	// Ctor
	public EncoderJpeg() throws DICException {
		PointerByReference ptr = new PointerByReference();
		SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateEncoderJpeg(ptr));
		setPointer(ptr.getValue());
	}

	// Ctor
	public EncoderJpeg(Pointer ptr) throws DICException {
		super(ptr);
	}
}
