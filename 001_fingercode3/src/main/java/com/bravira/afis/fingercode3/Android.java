package com.bravira.afis.fingercode3;

import android.content.Context;

import com.bravira.afis.fingercode3.internal.SDKWrapper;

/**
 * This class contains methods only to be used on the Android Platform.
 */
public class Android {

    /**
     * Must be called in order to set the required Android context.
     *
     * @param context An instance of the android Context class (may be null)
     */
    public static void SetContext(Context context) {
        // When INSTANCE_PROTECT() returns null the call does nothing: the context is not passed on
        // and the property is not set.
        if (null != SDKWrapper.INSTANCE_PROTECT()) {
            SDKWrapper.INSTANCE_PROTECT().FC3SetContext(context);

            // A null context still reaches native code, but the property step is skipped, since
            // getApplicationInfo() on null would throw.
            if (null != context) {
                // Expose the native library directory through a system property
                System.setProperty("BRAVIRA_NATIVE_LIBRARY_DIR", context.getApplicationInfo().nativeLibraryDir);
            }
        }
    }

    public static void SetLicense(byte data[], Context context){
        SDKWrapper.SetLicense(data,context);
    }
}
