/*
 * Declares the native library's functions as a JNA binding, with one subinterface per calling
 * convention so that SDKWrapper can load the same method set as cdecl or stdcall. Most functions
 * return a status as NativeLong, which SDKWrapper.GenerateException turns into an FC3Exception.
 * Output values come back through by-reference holders. Variable-length outputs pair a byte array
 * with a size_tByReference that carries the length in and out. Handles are passed as HandleBase
 * objects, which JNA sends as their underlying pointer.
 */
package com.bravira.afis.fingercode3.internal;

import com.bravira.afis.fingercode3.generic.HandleBase;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface SDKInterface {

    /**
     * The cdecl binding, which SDKWrapper loads on Linux and Android.
     */
    interface Cdecl extends SDKInterface, Library {
    }

    /**
     * The stdcall binding, which SDKWrapper loads on Windows.
     */
    interface Std extends SDKInterface, StdCallLibrary {
    }

    String FC3GetErrorDescriptionA(NativeLong lError);

    String FC3GetLastErrorMessageA();

    NativeLong FC3Initialize(String pLicenceString);

    NativeLong FC3Uninitialize();

    NativeLong FC3GetVersionA(byte[] o_pVersion, size_tByReference io_piVersionLen);

    NativeLong FC3GetInfoA(byte[] o_pInfo, size_tByReference io_piInfoLen);

    /**
     * The callback has its own Cdecl and Std variants so that it can use the same calling
     * convention as the library that invokes it.
     */
    interface LogFuncInterface {
        void LogFunc(int level, String message);

        interface Cdecl extends LogFuncInterface, Callback {
        }

        interface Std extends LogFuncInterface, StdCallLibrary.StdCallCallback {
        }
    }

    NativeLong FC3SetLogHandler(LogFuncInterface pFunction);

    NativeLong FC3SetLogLevel(int iLevel);

    NativeLong FC3GetLogLevel(IntByReference o_piLoglevel);

    /**
     * HandleBase.close passes its current pointer wrapped in a new reference, then sets its own
     * pointer to NULL, so a later close makes no second native call.
     */
    NativeLong FC3DestroyHandle(PointerByReference pHandle);

    NativeLong FC3SetPropertyA(HandleBase hObject, String pPropertyName, String pPropertyValue);

    /**
     * HandleBase.getProperty first calls this with an empty array. When the status is
     * ERROR_TEMPLATE_SIZE, it reads the required length from io_piPropertyValueLen and calls again
     * with an array of exactly that size.
     */
    NativeLong FC3GetPropertyA(HandleBase hObject, String pPropertyName, byte[] o_pPropertyValue, size_tByReference io_piPropertyValueLen);

    NativeLong FC3SetPropertyLongA(HandleBase hObject, String pPropertyName, NativeLong PropertyValue);

    NativeLong FC3GetPropertyLongA(HandleBase hObject, String pPropertyName, NativeLongByReference o_pPropertyValue);

    NativeLong FC3SetPropertyDoubleA(HandleBase hObject, String pPropertyName, double PropertyValue);

    NativeLong FC3GetPropertyDoubleA(HandleBase hObject, String pPropertyName, DoubleByReference o_pPropertyValue);

    NativeLong FC3SetPropertyBlobA(HandleBase hObject, String pPropertyName, byte[] pPropertyValue, size_t iPropertyValue_Length);

    /**
     * HandleBase.getPropertyBlob follows the same two-step length query, but it passes null as the
     * buffer in the first call.
     */
    NativeLong FC3GetPropertyBlobA(HandleBase hObject, String pPropertyName, byte[] o_pPropertyValue, size_tByReference io_piPropertyValueLen);

    NativeLong FC3Match(HandleBase hASDK_Matcher, HandleBase hATemplate_A, HandleBase hATemplate_B, DoubleByReference o_pdScore);

    /**
     * The Create functions write the new native handle into the PointerByReference, and the caller
     * wraps it afterwards.
     */
    NativeLong FC3CreateMatcher(PointerByReference o_phASDK_Matcher);

    NativeLong FC3Encode(HandleBase hASDK_Coder, byte[] pImage, size_t iImage_Length, HandleBase hTemplate);

    NativeLong FC3EncodeImage(HandleBase hASDK_Coder, com.bravira.afis.imagecontainer.generic.HandleBase hImage, HandleBase hTemplate);

    interface ProgressCallBackInterface {
        void ProgressCallBack(int p, Pointer pUser);

        interface Cdecl extends ProgressCallBackInterface, Callback {
        }

        interface Std extends ProgressCallBackInterface, StdCallLibrary.StdCallCallback {
        }
    }

    NativeLong FC3EncodeSetProgressCallBack(HandleBase hFC3_Coder, ProgressCallBackInterface pCallBackFunction, Pointer pUser);

    NativeLong FC3CreateEncoder(PointerByReference o_phASDK_Coder);

    NativeLong FC3LatentEncode(HandleBase hASDK_Coder, byte[] pImage, size_t iImage_Length, byte[] pMask, size_t iMask_Length, HandleBase hTemplate);

    NativeLong FC3LatentEncodeImage(HandleBase hASDK_Coder, com.bravira.afis.imagecontainer.generic.HandleBase hImage, com.bravira.afis.imagecontainer.generic.HandleBase hMask, HandleBase hTemplate);

    NativeLong FC3LatentEnrich(HandleBase hASDK_Coder, byte[] pImage, size_t iImage_Length, HandleBase hATemplate, byte[] pMask, size_t iMask_Length, HandleBase hEnrichedTemplate);

    NativeLong FC3LatentEnrichImage(HandleBase hASDK_Coder, com.bravira.afis.imagecontainer.generic.HandleBase hImage, HandleBase hATemplate, com.bravira.afis.imagecontainer.generic.HandleBase hMask, HandleBase hEnrichedTemplate);

    NativeLong FC3CreateLatentCoder(PointerByReference o_phASDK_Coder);

    NativeLong FC3GetTemplateData(HandleBase hTemplate, byte[] o_pTemplateData, size_tByReference io_iTemplateData_Length);

    NativeLong FC3SetTemplateData(HandleBase hTemplate, byte[] pTemplateData, size_t iTemplate_Length, String pPropertyName);

    NativeLong FC3CreateTemplate(PointerByReference o_phTemplate);

    /**
     * The context is an android.content.Context, typed as Object so that the interface also binds
     * where Android's classes are absent. JNA passes it on only where the library was loaded with
     * OPTION_ALLOW_OBJECTS (SDKWrapper's Android branch); elsewhere only null gets through.
     */
    NativeLong FC3SetContext(Object context);

    NativeLong FC3SetLicense(byte[] license, size_t licenseSize, Object context);

    //Utils
    public static class size_t extends IntegerType {
        public size_t() {
            this(0);
        }

        public size_t(long value) {
            super(Native.SIZE_T_SIZE, value, true);
        }
    }

    /**
     * Allocates exactly SIZE_T_SIZE bytes of native memory, which the native side reads as the
     * buffer length and overwrites with the length it needs or wrote.
     */
    public static class size_tByReference extends ByReference {
        public size_tByReference() {
            this(new size_t());
        }

        public size_tByReference(size_t i) {
            super(Native.SIZE_T_SIZE);
            setValue(i);
        }

        public void setValue(size_t value) {
            Pointer p = getPointer();
            // The access width must match the allocation. A setLong into 4 allocated bytes would
            // write past the end. For example, a length of 1024 in a 32-bit process is stored with
            // setInt.
            if (Native.SIZE_T_SIZE == 8) {
                p.setLong(0, value.longValue());
            } else {
                p.setInt(0, value.intValue());
            }
        }

        public size_t getValue() {
            Pointer p = getPointer();
            // Reads back with the same width as setValue. Wrapping the result in size_t treats the
            // value as unsigned.
            return new size_t(Native.SIZE_T_SIZE == 8 ? p.getLong(0) : p.getInt(0));
        }
    }
    //Utils-end
}
