package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * The Functions class contain the wrapper functions that are used to get or set the current log level or version information
 */
public class Functions {


    /**
     * Gets the version string of the FingerCode3 SDK library
     * 
     * @return String
     * @throws FC3Exception 
     */
    public static String getVersion() throws FC3Exception {
        SDKInterface.size_tByReference s = new SDKInterface.size_tByReference();

        // Calling with a null buffer asks the library for the required length, which it writes
        // into s.
        FC3Exception.ErrorCode error = FC3Exception.ErrorCode.fromInt(SDKWrapper.INSTANCE().FC3GetVersionA(null, s).intValue());

        // ERROR_TEMPLATE_SIZE signals that s now holds the buffer size. SUCCESS ends in null, and
        // any other result is thrown.
        if (error == FC3Exception.ErrorCode.ERROR_TEMPLATE_SIZE)
        {
            byte[] bytes = new byte[s.getValue().intValue()];

            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3GetVersionA(bytes, s));

            // Native.toString stops at the first NUL byte, so the terminator is dropped.
            return Native.toString(bytes);
        }

        SDKWrapper.GenerateException(null, error);
        return null;
    }

    /**
     * Gets current Log Level
     * 
     * @return LogLevel

     * @throws FC3Exception
     */
    public static LogLevel getLogLevel() throws FC3Exception {
        // Preset to LogError, so that level is returned if the native call leaves the value
        // unchanged. A failed call throws.
        IntByReference result = new IntByReference(LogLevel.LogError.getValue());

        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3GetLogLevel(result));
        return LogLevel.fromValue(result.getValue());
    }

    /**
     * Sets new Log Level

     * @throws FC3Exception
     */
    public static void setLogLevel(LogLevel level) throws FC3Exception {
        // A rejected level raises an exception.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3SetLogLevel(level.getValue()));
    }
}
