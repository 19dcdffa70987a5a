/*
 * Turns nonzero status codes from the native fourprint segmentation library into thrown
 * exceptions. checkError returns on zero; otherwise the shared builder fetches the code's
 * description from the native library and logs it. It then stores a LicenseException for -3 or a
 * FourprintSegmentationException for any other code, and checkError throws what getException
 * returns.
 */
package com.bravira.afis.fourprint.segmentation.exception;

import com.bravira.afis.fourprint.segmentation.cwrap.BraviraFourprintSegmentation2Library;
import com.bravira.common.exception.BraviraException;
import com.bravira.common.exception.BraviraExceptionBuilder;
import com.bravira.common.exception.LicenseException;
import com.sun.jna.NativeLong;

import org.apache.log4j.Logger;

public class FourprintSegmentationExceptionBuilder extends BraviraExceptionBuilder{
	
	/**
	 * The single instance both static checkError methods build into, so its stored exception is
	 * shared state.
	 */
	private final static FourprintSegmentationExceptionBuilder exceptionBuilder = new FourprintSegmentationExceptionBuilder();
	private static final Logger LOG = Logger.getLogger(FourprintSegmentationExceptionBuilder.class);
	
	@Override
	public void createException(int error) {
		// getString(0) reads the native description as a C string starting at offset zero of the
		// returned pointer.
		String msg = BraviraFourprintSegmentation2Library.INSTANCE.FS2GetErrorDescriptionA(new NativeLong(error)).getString(0);
		
		LOG.debug("Error: "+ error +" - " + msg);
		switch(error) {
			// -3 is mapped to a licence error
			case -3:
				exception = new LicenseException(error,msg);
				break;
			default:
				exception = new FourprintSegmentationException(error,msg);
				break;
		}
	}

	public static void checkError(NativeLong error) throws BraviraException {
		checkError(error.intValue());
	}

	public static void checkError(int error) throws BraviraException {
		if (error == 0)
			return;
		
		// createException stores the result in the shared builder for getException, so one thread
		// at a time builds and takes its exception.
		synchronized (exceptionBuilder) {
			exceptionBuilder.createException(error);
			throw exceptionBuilder.getException();
		}

			
	}
	
	
}
