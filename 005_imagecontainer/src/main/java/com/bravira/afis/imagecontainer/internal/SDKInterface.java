package com.bravira.afis.imagecontainer.internal;

import android.content.Context;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.sun.jna.NativeLong;

/**
 * DICCOM SDK interface definition.<p>
 * <i><b>Internal use only!</b></i>
 *
 */
public interface SDKInterface {

  //----------------------------------------------------------------------------------------------

  public static interface Cdecl extends SDKInterface, com.sun.jna.Library {
  }

  /**
   * The stdcall binding is used on Windows, and Cdecl on Android and Linux; see SDKWrapper.
   */
  public static interface Std extends SDKInterface, com.sun.jna.win32.StdCallLibrary {
  }

  //----------------------------------------------------------------------------------------------

  public static interface LogFuncInterface {

    void LogFunc(int level, String message);

    /**
     * Callback variants mirror the library bindings. A Cdecl callback goes with the Cdecl library
     * and Std with Std, or the calling conventions would not match.
     */
    public static interface Cdecl extends LogFuncInterface, com.sun.jna.Callback {
    }

    public static interface Std extends LogFuncInterface, com.sun.jna.win32.StdCallLibrary.StdCallCallback {
    }
  }

  /**
  * This function is to initialize the use of the Bravira BraviraImageContainer Library.<p>
  * @param options Specifies an (UTF-8) encoded null-terminated options string.
  * @return Function result code.
  */
  public NativeLong DICInitialize(java.lang.String options);

  /**
  * This function is to close the use of the Bravira BraviraImageContainer Library.<p>
  * @return Function result code.
  */
  public NativeLong DICUninitialize();

  /**
  * This function is to get a formatted ASCII string describing the BraviraImageContainer Library version.
  * @return Function result code.
  */
  public NativeLong DICGetVersionA(byte[] pszVersion, size_tByReference lSize);

  /**
  * This function is to get a formatted ASCII string describing the main features of the BraviraImageContainer Library.
  * @param pszInfo Destination buffer for the NULL-terminated ASCII string.
  * @param lSize On call: size of the destination buffer in bytes.<br>
  * On return: number of bytes written in \p pszInfo.
  * @return Function result code.
  */
  public NativeLong DICGetInfoA(byte[] pszInfo, size_tByReference lSize);

  /**
  * This function is to register the native logging handler.
  * @param listener Callback that receives the internal SDK log messages.
  * @return Function result code.
  */
  public NativeLong DICSetLogHandler(LogFuncInterface listener);

  /**
  * This function is to define the log level.
  * @param level Log level.
  * @return Function result code.
  */
  public NativeLong DICSetLogLevel(int level);

  /**
  * This function is to get the current log level.
  * @param level Pointer to log level variable. The return value will be valid after function call.
  * @return Function result code.
  */
  public NativeLong DICGetLogLevel(com.sun.jna.ptr.IntByReference level);

  /**
  * This function is to release a generic Bravira BraviraImageContainer object handle.
  * @param pDicObject Pointer to handle (or derived) object. Calling this function with handle will release object. The return value will be invalid after function call.
  * @return Function result code.
  */
  public NativeLong DICDestroyHandle(com.sun.jna.ptr.PointerByReference pDicObject);

  /**
  * This function is to set as string value to a named property on a Bravira BraviraImageContainer object.
  * @param handle Handle of the BraviraImageContainer object on which the property shall be set.
  * @param pszName Null-terminated, UTF-8 encoded string specifying the name of the property.
  * @param pszValue Null-terminated, UTF-8 encoded string specifying the value of the property.
  * @return Function result code.
  */
  public NativeLong DICSetPropertyA(HandleBase handle, java.lang.String pszName, java.lang.String pszValue);

  /**
  * This function is to get the property of any Bravira BraviraImageContainer object type as string.
  * @param handle Handle of the BraviraImageContainer object from which the property shall be read.
  * @param pszName Null-terminated, UTF-8 encoded string specifying the name of the property to get.
  * @param pszValue Destination buffer that is filled with the value of the property as null-terminated, UTF-8 encoded string.
  * @param lSize On call: size of the destination buffer in bytes.<br>
  * On return: number of bytes written in \p pszValue.
  * @return Function result code.
  */
  public NativeLong DICGetPropertyA(HandleBase handle, java.lang.String pszName, byte[] pszValue, size_tByReference lSize);

  /**
   * Starts a property-name enumeration on the handle; continue with DICPropertyEnumerateNextA. The
   * buffer and lSize follow the in/out convention of DICGetPropertyA.
   */
  public NativeLong DICPropertyEnumerateFirstA(HandleBase handle, byte[] pszName, size_tByReference lSize);

  public NativeLong DICPropertyEnumerateNextA(HandleBase handle, byte[] pszName, size_tByReference lSize);

  public NativeLong DICGetPropertyTypeA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.IntByReference pType);

  public NativeLong DICGetPropertyAccessA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.IntByReference pAccess);

  /**
   * Both range bounds are returned through the two references.
   */
  public NativeLong DICGetPropertyRangeLongA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.LongByReference pMin, com.sun.jna.ptr.LongByReference pMax);

  public NativeLong DICGetPropertyRangeDoubleA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.DoubleByReference pMin, com.sun.jna.ptr.DoubleByReference pMax);

  /**
   * Starts a value enumeration for the named property; continue with
   * DICGetPropertyValueEnumerateNextA, using the same buffer convention.
   */
  public NativeLong DICGetPropertyValueEnumerateFirstA(HandleBase handle, java.lang.String pszName, byte[] pszValue, size_tByReference lSize);

  public NativeLong DICGetPropertyValueEnumerateNextA(HandleBase handle, byte[] pszValue, size_tByReference lSize);

  public NativeLong DICSetPropertyLongA(HandleBase handle, java.lang.String pszName, long lValue);

  public NativeLong DICGetPropertyLongA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.LongByReference pValue);

  public NativeLong DICSetPropertyDoubleA(HandleBase handle, java.lang.String pszName, double dValue);

  public NativeLong DICGetPropertyDoubleA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.DoubleByReference pValue);

  /**
   * A native cell of SIZE_T_SIZE bytes holding a size_t, used for in/out buffer sizes.
   */
  public class size_tByReference extends com.sun.jna.ptr.ByReference {
    public size_tByReference() {
        this ( new size_t() );
    }

    public size_tByReference(size_t value) {
        // Allocates exactly SIZE_T_SIZE bytes and then writes the initial value; the no-argument
        // form starts at 0.
        super ( com.sun.jna.Native.SIZE_T_SIZE);
        setValue(value);
    }

    public void setValue ( size_t value ) {
        com.sun.jna.Pointer p = getPointer();

        // The width is chosen at run time. For example, 4096 is written as an 8-byte long when
        // SIZE_T_SIZE is 8 and as a 4-byte int otherwise.
        if ( com.sun.jna.Native.SIZE_T_SIZE == 8 ) {
            p.setLong ( 0, value.longValue() );
        } else {
            p.setInt ( 0, value.intValue() );
        }
    }

    public size_t getValue() {
        com.sun.jna.Pointer p = getPointer();

        // Reads with the same width that setValue writes; the two must agree or half of the cell
        // is misread.
        return new size_t (
                com.sun.jna.Native.SIZE_T_SIZE == 8 ? p.getLong(0) : p.getInt(0)
                );
    }
  }

  public class size_t extends com.sun.jna.IntegerType {
    public size_t( ) {
        this ( 0 );
    }

    public size_t ( long value ) {
        // An unsigned integer of the platform's size_t width, matching native buffer lengths.
        super( com.sun.jna.Native.SIZE_T_SIZE, value, true );
    }
  };

  public NativeLong DICSetPropertyPointerA(HandleBase handle, java.lang.String pszName, com.sun.jna.Pointer pValue);

  /**
   * Out-pointer; the native side stores the property's pointer value into pValue.
   */
  public NativeLong DICGetPropertyPointerA(HandleBase handle, java.lang.String pszName, com.sun.jna.ptr.PointerByReference pValue);

  public NativeLong DICRawImageConstruct(HandleBase image, int type, int format, int width, int height, double pelsX, double pelsY);

  /**
   * dataBytes gives the length of data as a native size_t.
   */
  public NativeLong DICRawImageConstructCopy(HandleBase image, int type, int format, int width, int height, double pelsX, double pelsY, byte[] data, size_t dataBytes, int stride);

  public NativeLong DICRawImageConstructAttach(HandleBase image, int type, int format, int width, int height, double pelsX, double pelsY, com.sun.jna.Pointer data, size_t dataBytes, int stride);

  public NativeLong DICRawImageClone(HandleBase image, HandleBase other);

  /**
   * Each DICCreate* function returns the new handle through the PointerByReference; release it
   * with DICDestroyHandle.
   */
  public NativeLong DICCreateRawImage(com.sun.jna.ptr.PointerByReference image);

  public NativeLong DICDecoderDecode(HandleBase decoder, HandleBase image, byte[] data, size_t dataBytes);

  public NativeLong DICDecoderDetectFormat(HandleBase decoder, byte[] data, size_t dataBytes, com.sun.jna.ptr.IntByReference format);

  public NativeLong DICCreateDecoder(com.sun.jna.ptr.PointerByReference decoder);

  /**
   * dataBytes is passed by reference, so the native side can read and update the size in the same
   * cell.
   */
  public NativeLong DICEncoderEncode(HandleBase encoder, HandleBase image, byte[] data, size_tByReference dataBytes);

  public NativeLong DICCreateEncoderBmp(com.sun.jna.ptr.PointerByReference encoder);

  public NativeLong DICCreateEncoderPng(com.sun.jna.ptr.PointerByReference encoder);

  public NativeLong DICCreateEncoderWsq(com.sun.jna.ptr.PointerByReference encoder);

  public NativeLong DICCreateEncoderJpeg(com.sun.jna.ptr.PointerByReference encoder);

  public NativeLong DICCreateEncoderJpeg2000(com.sun.jna.ptr.PointerByReference encoder);

  /**
   * Context is a plain Java object, so passing it needs the OPTION_ALLOW_OBJECTS option, which
   * SDKWrapper sets only on Android. licenseSize is 0 when the license is null.
   */
  public NativeLong DICSetLicense(byte[] license, size_t licenseSize, Context context);

  public NativeLong DICSetContext(Context context);

  public java.lang.String DICGetErrorDescriptionA(NativeLong errorCode);

  /**
   * Supplies the message text of every DICException raised by SDKWrapper.GenerateException.
   */
  public java.lang.String DICGetLastErrorMessageA();

}
