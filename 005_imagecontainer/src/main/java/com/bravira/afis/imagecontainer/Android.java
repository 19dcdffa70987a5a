package com.bravira.afis.imagecontainer;

import android.content.Context;

import com.bravira.afis.imagecontainer.internal.SDKWrapper;

//----------------------------------------------------------------------------------------------

/**
 * This class is to set the Android context. SetContext(...) must called prior
 * any object instanciation. Only on Android.
 */
public class Android {
	// ----------------------------------------------------------------------------------------------

	/**
	 * This function is to set the Android context. SetContext(...) must called
	 * prior any object instanciation. Only on Android. Android specific!
	 * 
	 * @param context
	 *            The application context.
	 */
	static public void SetContext(Context context) {
		// INSTANCE_PROTECT does not run DICInitialize, so this can be called before any SDK object
		// exists.
		if (null != SDKWrapper.INSTANCE_PROTECT()) {
			SDKWrapper.INSTANCE_PROTECT().DICSetContext(context);
			if (null != context) {
				// Skipped for a null context, because reading its application info would throw.
				System.setProperty("BRAVIRA_NATIVE_LIBRARY_DIR", context.getApplicationInfo().nativeLibraryDir);
			}
		}
	}

	/**
	 * Function to set the license. Android specific!
	 * 
	 * @param license
	 *            Specifies the licence key (byte array!). This parameter may be
	 *            null.
	 * @param context
	 *            The application context.
	 */
	static public void SetLicense(byte[] license, Context context) {
		// A null license is passed on with a size of 0.
		SDKWrapper.SetLicense(license, context);
	}
	// ----------------------------------------------------------------------------------------------
}
