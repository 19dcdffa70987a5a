/*
 * Base for the classes that own a native handle. A process-wide reference count makes the first
 * instance initialize the native library and the last release uninitialize it. Subclasses create
 * their handle into handle after super() returns. Nonzero native return codes are turned into
 * exceptions.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.IDisposable;
import com.bravira.common.exception.LicenseException;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

class SegmentationBase implements IDisposable {

	/**
	 * NULL means no handle exists. dispose resets it to NULL, so a second dispose does nothing.
	 */
	protected final PointerByReference handle = new PointerByReference(Pointer.NULL);
	/**
	 * Counts instances holding the initialized library and is changed only under initLock.
	 */
	private static Integer initCounter = 0;
	// fixed monitor for the library reference counter
	private static final Object initLock = new Object();

	/**
	 * Only the step from 0 to 1 calls TSInitialize. If that throws, the counter is not raised, so
	 * the next instance tries again.
	 */
	private void initializeTS() throws TwoPrintSegmentationException, LicenseException {
		synchronized (initLock) {
			if (initCounter == 0) {
				generateException(this.getNativeApi().TSInitialize(""));
			}
			initCounter++;
		}
	}

	/**
	 * Returns early at 0 so the counter never goes below zero. TSUninitialize runs only on the
	 * step from 1 to 0.
	 */
	private void uninitializeTS() throws TwoPrintSegmentationException, LicenseException {
		synchronized (initLock) {
			if (initCounter == 0) {
				return;
			}
			initCounter--;
			if (initCounter == 0) {
				generateException(this.getNativeApi().TSUninitialize());
			}
		}
	}

	protected TwoPrintSegmentationApi getNativeApi() {		
		return TwoPrintSegmentationApi.INSTANCE;
	}

	public SegmentationBase() throws LicenseException, TwoPrintSegmentationException {
		this.initializeTS();		
	}

	protected Pointer getHandle() {
		return handle.getValue();
	}
	
	@Override
	public void dispose() {
		if (handle.getValue() != Pointer.NULL) {
			try {
				generateException(getNativeApi().TSDestroyHandle(handle));
			} catch (Throwable exc) { }
			try {
				uninitializeTS();
			} catch (Throwable exc) { }
			handle.setValue(Pointer.NULL);
		}
	}
	
	/**
	 * For a constructor that fails: gives back the handle if it was made, and this instance's hold
	 * on the library, which dispose gives back only together with a handle.
	 */
	protected void disposeAfterFailure() {
		if (handle.getValue() != Pointer.NULL) {
			dispose();
		} else {
			try {
				uninitializeTS();
			} catch (Throwable exc) { }
		}
	}

	/**
	 * 0 means success. -3 becomes a LicenseException and any other code a
	 * TwoPrintSegmentationException, both carrying the library's description.
	 */
	public static void generateException(NativeLong error) throws TwoPrintSegmentationException, LicenseException {
		if (error.intValue() != 0) {
			if (error.intValue() == -3) {
				throw new LicenseException(error.intValue(), TwoPrintSegmentationApi.INSTANCE.TSGetErrorDescriptionA(error));
			}
			throw new TwoPrintSegmentationException(error.intValue(), TwoPrintSegmentationApi.INSTANCE.TSGetErrorDescriptionA(error));
		}
	}
}
