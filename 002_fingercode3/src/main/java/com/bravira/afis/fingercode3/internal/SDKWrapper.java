/*
 * Loads the native library once, in the static initializer, and chooses the calling convention by
 * operating system. On Linux and Windows the library is initialized right away, and any failure
 * aborts class initialization. On Android, initialization waits until the first INSTANCE() call,
 * which a semaphore serializes. Callers obtain the binding through INSTANCE() and pass each
 * returned status to GenerateException. GenerateException throws an FC3Exception for any status
 * other than SUCCESS, using the native library's last error message.
 */
package com.bravira.afis.fingercode3.internal;

import com.bravira.afis.fingercode3.FC3Exception;
import com.bravira.afis.fingercode3.LogFunc;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SDKWrapper {

    private static SDKInterface INSTANCE = null;

    static {
        switch (Platform.getOSType()) {
            case Platform.ANDROID: {
                String arch = (Platform.is64Bit() ? "64" : "32");
                // loadLibraryOptional ignores failures to load these, so only the main library
                // below is required.
                loadLibraryOptional("dermalogformatconversionansi378_2004");
                loadLibraryOptional("dermalogformatconversioncbeff");
                loadLibraryOptional("dermalogimagecontainer");
                Map<String, Object> options = new HashMap<>();
                // With this JNA option, the Object context parameters of FC3SetContext and
                // FC3SetLicense accept a Java object.
                options.put("allow-objects", true);
                System.loadLibrary("dermalogfingercode3.clang.android.Release." + arch);
                INSTANCE = Native.loadLibrary("dermalogfingercode3.clang.android.Release." + arch, SDKInterface.Cdecl.class, options);
                break;
            }
            case Platform.LINUX:
                INSTANCE = Native.loadLibrary("dermalogfingercode3", SDKInterface.Cdecl.class);
                break;
            case Platform.WINDOWS:
                INSTANCE = Native.loadLibrary("dermalogfingercode3", SDKInterface.Std.class);
                break;
            default:
                // On an unsupported system, class initialization fails, and this class cannot be
                // used.
                throw new UnsatisfiedLinkError("Can't detect OS");
        }

        // Wrapping the checked FC3Exception in a RuntimeException lets it escape the static block.
        // The class then fails to initialize, and later uses of it fail.
        if (Platform.getOSType() != Platform.ANDROID) {
            try {
                GenerateException(null, INSTANCE.FC3Initialize(""));
                LogFunc.RegisterListener(null);
            } catch (FC3Exception e) {
                throw new RuntimeException("An error occurred during FC3Initialize", e);
            }
        }
    }

    /**
     * A fair semaphore with one permit, so on Android only one thread at a time checks and
     * performs the lazy initialization.
     */
    static private Semaphore semaphore = new Semaphore(1, true);
    private static boolean bInitialized = false;

    private static void loadLibraryOptional(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * A null license is passed on with a size of 0. The context is an android.content.Context.
     */
    public static void SetLicense(byte[] license, Object context) {
        // Does nothing while INSTANCE is null. For example, a 256-byte license is passed with a
        // size of 256.
        if (INSTANCE != null) {
            SDKInterface.size_t licenseSize = new SDKInterface.size_t(license != null ? license.length : 0);
            INSTANCE.FC3SetLicense(license, licenseSize, context);
        }
    }

    /**
     * Returns the binding without the Android initialization step. GenerateException uses this
     * because it can run inside INSTANCE() while the semaphore is held, and the semaphore is not
     * reentrant, so calling INSTANCE() there would block forever.
     */
    public static SDKInterface INSTANCE_PROTECT() {
        return INSTANCE;
    }

    /**
     * On Android, every call passes through the semaphore, and the first call that succeeds
     * performs FC3Initialize. On other systems, the static block has already initialized the
     * library.
     */
    public static SDKInterface INSTANCE() throws FC3Exception {
        if (Platform.getOSType() == Platform.ANDROID) {
            boolean acquired = false;
            try {
                semaphore.acquire();
                acquired = true;
                if (!bInitialized) {
                    GenerateException(null, INSTANCE.FC3Initialize(""));
                    LogFunc.RegisterListener(null);
                    // Set only here, so a failed initialization is tried again by the next call.
                    bInitialized = true;
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for the permit is reported as ERROR_INTERNAL.
                throw new FC3Exception(FC3Exception.ErrorCode.ERROR_INTERNAL,
                    "An error occurred during FC3Initialize");
            } finally {
                // Releases only the permit that this call holds, so an interrupted acquire does
                // not free another thread's permit.
                if (acquired) {
                    semaphore.release();
                }
            }
        }
        return INSTANCE;
    }

    public static void GenerateException(Object Source, NativeLong InputStatus) throws FC3Exception {
        GenerateException(Source, FC3Exception.ErrorCode.fromInt(InputStatus.intValue()));
    }

    /**
     * Returns silently on SUCCESS. Otherwise it writes the code and source to standard error,
     * falling back to a fixed name when Source is null. On Android, ERROR_NO_LICENCE gets a hint
     * appended to the message.
     */
    public static void GenerateException(Object Source, FC3Exception.ErrorCode InputStatusCode) throws FC3Exception {
        if (InputStatusCode != FC3Exception.ErrorCode.SUCCESS) {
            final String errorSource = (Source != null ? Source.toString() : "DermalogFingerCode3");
            System.err.println("Error " + InputStatusCode + " in " + errorSource);
            String additionalInfo = "";
            if (Platform.getOSType() == Platform.ANDROID) {
                switch (InputStatusCode) {
                    case ERROR_NO_LICENCE:
                        additionalInfo = "\n(dermalogfingercode3.Android.SetContext(...) must be called prior any object instanciation.)";
                        break;
                }
            }
            // The exception message is the native library's last error message, plus any Android
            // hint.
            throw new FC3Exception(InputStatusCode, INSTANCE_PROTECT().FC3GetLastErrorMessageA() + additionalInfo);
        }
    }
}
