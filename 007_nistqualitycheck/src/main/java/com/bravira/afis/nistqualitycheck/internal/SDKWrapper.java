/*
 * Loads the native library once per process and hands out its JNA binding. The static block binds
 * the platform's library build when the class loads. INSTANCE_PROTECT returns that binding as it
 * is, while INSTANCE also runs native initialization, under a one-permit semaphore, the first time
 * it succeeds. GenerateException turns native status codes into NistQualityCheckException carrying
 * the library's last error message, and is used both here and by LogFunc.
 */
package com.bravira.afis.nistqualitycheck.internal;

import android.content.Context;

import com.bravira.afis.nistqualitycheck.LogFunc;
import com.bravira.afis.nistqualitycheck.NistQualityCheckException;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SDKWrapper {
    /**
     * A fair semaphore with one permit acts as a lock, so concurrent first calls to INSTANCE
     * cannot initialize twice.
     */
    static private Semaphore semaphore = new Semaphore(1, true);
    /**
     * Read and written only inside INSTANCE, while the semaphore is held.
     */
    static private boolean bInitialized = false;

    static private SDKInterface INSTANCE = null;

    private static void loadLibraryOptional(String libraryName) {
        try {
            // A missing library raises UnsatisfiedLinkError, which is swallowed so loading
            // continues.
            System.loadLibrary(libraryName);
        }
        catch(UnsatisfiedLinkError e) {
            // The library is optional
        }
    }

    static {
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
                INSTANCE = Native.loadLibrary("dermalognistqualitycheck", SDKInterface.Std.class);
                break;
            case Platform.ANDROID:    // NOTE: Android uses __cdecl
                // The library file name carries a 64 or 32 suffix that matches the process
                // bitness.
                String strPostfix = Platform.is64Bit() ? "64" : "32";
                // Loaded before the quality-check library, and its absence is tolerated.
                SDKWrapper.loadLibraryOptional("dermalogimagecontainer");
                Map<String, Object> mapOptions = new HashMap<>();
                // Allows Java objects such as Context to be passed as arguments to native
                // functions.
                mapOptions.put(com.sun.jna.Library.OPTION_ALLOW_OBJECTS, true);
                System.loadLibrary("dermalognistqualitycheck.clang.android.Release." + strPostfix);
                INSTANCE = Native.loadLibrary("dermalognistqualitycheck.clang.android.Release." + strPostfix, SDKInterface.Cdecl.class, mapOptions);
                break;
            case Platform.LINUX:
                INSTANCE = Native.loadLibrary("dermalognistqualitycheck", SDKInterface.Cdecl.class);
                break;
            default:
                // Thrown from the static initializer, this makes the class unusable on any other
                // OS.
                throw(new UnsatisfiedLinkError("Can't detect OS"));
        }
    }

    /** Sets the JAVA context (only Android).
     */
    static public void SetContext(Context context) {
        if (INSTANCE != null) {
            INSTANCE.NistQualityCheckSetContext(context);
        }
    }

    static public void SetLicense(byte[] bytLic, Context context) {
        if (INSTANCE != null) {
            // A null license is passed with size 0; otherwise the size is the array length, for
            // example 512 for a 512-byte array.
            SDKInterface.size_t iLicSize = new SDKInterface.size_t(0);
            if (bytLic != null) {
                iLicSize = new SDKInterface.size_t(bytLic.length);
            }

            INSTANCE.NistQualityCheckSetLicense(bytLic, iLicSize, context);
        }
    }

    /** Returns the interface to the JNA library without initializing it.
     */
    static public SDKInterface INSTANCE_PROTECT() {
        return INSTANCE;
    }

    /** Initializes the library once and returns the singleton interface to the JNA library.
     * @throws NistQualityCheckException Generic error.
     */
    static public SDKInterface INSTANCE() throws NistQualityCheckException {
        boolean acquired = false;
        try {
            //should only called one time, after license should available
            semaphore.acquire();
            // The flag lets finally release the permit only when it was actually taken, because
            // releasing after an interrupted acquire would add a second permit.
            acquired = true;
            // Only the first call that succeeds initializes, with an empty configuration directory.
            if(bInitialized == false) {
                // If initialization fails, GenerateException throws before bInitialized is set, so
                // the next call tries again.
                SDKWrapper.GenerateException(null, INSTANCE.NistQualityCheckInitialize(""));
                // Calling into LogFunc forces its static block to run and install the native log
                // handler; the null listener itself is ignored.
                LogFunc.RegisterListener(null);
                bInitialized = true;
            }

        } catch (InterruptedException e) {
            throw new NistQualityCheckException(NistQualityCheckException.ErrorCode.ERROR_INTERNAL, "An error occurred during NistQualityCheckInitialize");
        } finally {
            if(acquired) {
                semaphore.release();
            }
        }

        return INSTANCE;
    }

    // NOTE: Convenience function, throws an exception for an error, otherwise does nothing.
    public static void GenerateException(Object obj, NativeLong iResult) throws NistQualityCheckException {
        NistQualityCheckException.ErrorCode eResult = NistQualityCheckException.ErrorCode.fromInt(iResult.intValue());

        GenerateException(obj, eResult);
    }

    public static void GenerateException(Object obj, NistQualityCheckException.ErrorCode eResult) throws NistQualityCheckException {
        if (eResult != NistQualityCheckException.ErrorCode.SUCCESS) {
            // obj is used only for its toString in this stderr line, and null falls back to a
            // fixed library name.
            System.err.println("Error " + eResult + " in " + (obj != null ? obj.toString() : "BraviraNistQualityCheck"));

            String strAdditionalInfo = "";

            // NOTE: For Android a missing licence gets an extended error message
            if (Platform.getOSType() == Platform.ANDROID) {
                if (eResult == NistQualityCheckException.ErrorCode.ERROR_NO_LICENCE) {
                    strAdditionalInfo = "\n(dermalognistqualitycheck.Android.SetContext(...) must be called prior any object instanciation.)";
                }
            }

            // Uses the unprotected instance, so reporting an error from inside INSTANCE never
            // re-enters it and waits on its own semaphore.
            String strMessage = SDKWrapper.INSTANCE_PROTECT().NistQualityCheckGetLastErrorMessageA();
            strMessage += strAdditionalInfo;

            throw new NistQualityCheckException(eResult, strMessage);
        }
    }
}
