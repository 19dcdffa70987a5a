package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public class Functions {

    public static String getVersion() throws DICException {
        SDKInterface.size_tByReference stringSize = new SDKInterface.size_tByReference();
        // The first call passes a null buffer only to learn the needed size. ERROR_TEMPLATE_SIZE
        // means stringSize now holds that size. SUCCESS makes this method return null, and any
        // other result is thrown.
        DICException.ErrorCode error = DICException.ErrorCode.fromInt(SDKWrapper.INSTANCE().DICGetVersionA(null, stringSize).intValue());
        if (error == DICException.ErrorCode.ERROR_TEMPLATE_SIZE) {
            byte[] strMem = new byte[stringSize.getValue().intValue()];
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICGetVersionA(strMem, stringSize));
            return Native.toString(strMem);
        }
        SDKWrapper.GenerateException(null, error);
        return null;
    }

    public static LogLevel getLogLevel() throws DICException {
        // A failed call throws. Whatever logLevel holds afterwards is mapped, with LogError as the
        // preset value.
        IntByReference logLevel = new IntByReference(LogLevel.LogError.getValue());
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICGetLogLevel(logLevel));
        return LogLevel.fromValue(logLevel.getValue());
    }

    public static void setLogLevel(LogLevel logLevel) throws DICException {
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICSetLogLevel(logLevel.getValue()));
    }
}
