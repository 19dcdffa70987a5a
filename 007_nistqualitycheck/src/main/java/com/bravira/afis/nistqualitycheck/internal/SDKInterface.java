/*
 * Declares the JNA view of the native quality-check library: its exported functions, a size_t type
 * for native size arguments and the log callback type. Functions return a NativeLong status code,
 * which callers turn into exceptions, and outputs come back through IntByReference or a
 * caller-supplied buffer. The Cdecl and Std subinterfaces let the loader bind the same function
 * set with either calling convention.
 */
package com.bravira.afis.nistqualitycheck.internal;

import android.content.Context;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface SDKInterface {
    @SuppressWarnings("serial")
    public static class size_t extends IntegerType {
        public size_t() {
            this(0);
        }
        public size_t(long value) {
            // An unsigned integer whose width follows the platform's native size_t, 4 or 8 bytes.
            super(Native.SIZE_T_SIZE, value, true);
        }
    }

    @SuppressWarnings("serial")
    public static class size_tByReference extends ByReference {
        public size_tByReference() {
            this(new size_t());
        }
        public size_tByReference(@SuppressWarnings("hiding") size_t value) {
            super(Native.SIZE_T_SIZE);
            // The memory is allocated at exactly the size_t width, so setValue and getValue must
            // read and write that same width.
            setValue(value);
        }
        public void setValue(@SuppressWarnings("hiding") size_t value) {
            Pointer p = getPointer();
            // This writes 8 bytes where size_t is 64-bit and 4 otherwise; with a 4-byte size_t,
            // intValue keeps only the low 32 bits.
            if (Native.SIZE_T_SIZE == 8) {
                p.setLong(0, value.longValue());
            } else {
                p.setInt(0, value.intValue());
            }
        }
        public size_t getValue() {
            Pointer p = getPointer();
            long value = Native.SIZE_T_SIZE == 8 ? p.getLong(0) : p.getInt(0);
            return new size_t(value);
        }
    }


    static public interface LogFuncInterface {
        /**
         * There is one callback flavour per calling convention, and LogFunc picks one per platform
         * so the native side calls it correctly.
         */
        static public interface Std extends LogFuncInterface, StdCallLibrary.StdCallCallback {

            }

        static public interface Cdecl extends LogFuncInterface, Callback {

        }

        void LogFunc(int iLogLevel, String szLogMessage);

    }

    public NativeLong NistQualityCheckInitialize(String strCfgDir);

    public NativeLong NistQualityCheckUninitialize();

    public NativeLong NistQualityCheckGetVersionA(byte[] szBuffer, size_tByReference iBufferSize);

    public NativeLong NistQualityCheckGetInfoA(byte[] szBuffer, size_tByReference iBufferSize);

    public String NistQualityCheckGetErrorDescriptionA(NativeLong iErrorCode);

    public String NistQualityCheckGetLastErrorMessageA();

    public NativeLong NistQualityCheckSetLogHandler(LogFuncInterface pLogFunc);

    public NativeLong NistQualityCheckSetLogLevel(int iLogLevel);

    public NativeLong NistQualityCheckGetLogLevel(IntByReference iLogLevel);

    /**
     * The quality score comes back through iQuality, separately from the returned status code.
     */
    public NativeLong NistQualityCheck(byte[] bytPackedImages, size_t uPackedImagesLength, IntByReference iQuality);

    public NativeLong NistQualityCheckImage(HandleBase pImageContainerHandle, IntByReference iQuality);

    public NativeLong NistQualityCheckImageNfiq2(HandleBase pImageContainerHandle, IntByReference iQuality);

    /**
     * The Context travels as a plain Java object, which needs the OPTION_ALLOW_OBJECTS setting
     * used when the library is loaded on Android.
     */
    public NativeLong NistQualityCheckSetLicense(byte[] bytLic, size_t iLicSize, Context context);

    public NativeLong NistQualityCheckSetContext(Context context);

    public static interface Cdecl extends SDKInterface, Library {

    }

    public static interface Std extends SDKInterface, StdCallLibrary {

    }

}
