/*
 * Entry points an Android app calls before using the library: SetContext hands the app Context to
 * the native code and records its native library directory, and SetLicense forwards the license
 * bytes.
 */
package com.bravira.afis.nistqualitycheck;

import android.content.Context;

import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;

public class Android {
    public static void SetContext(Context context) {
        if (SDKWrapper.INSTANCE_PROTECT() != null) {
            SDKWrapper.INSTANCE_PROTECT().NistQualityCheckSetContext(context);

            // Publish the native library directory of the app
            if (context != null) {
                System.setProperty("BRAVIRA_NATIVE_LIBRARY_DIR", context.getApplicationInfo().nativeLibraryDir);
            }
        }
    }

    public static void SetLicense(byte[] bytLic, Context context) {
        SDKWrapper.SetLicense(bytLic, context);
    }
}
