/*
 * Declares the native library's exported functions as a JNA mapping, plus the pointer-sized
 * integer types its signatures need. Almost every function returns a NativeLong status code, which
 * SDKWrapper.GenerateException turns into a DICException. Functions that hand back text or encoded
 * data take a caller buffer together with a size_tByReference that carries the size in both
 * directions. Std and Cdecl bind the same functions under the stdcall or cdecl calling convention,
 * and SDKWrapper loads the one that matches the platform.
 */
package com.bravira.afis.imagecontainer.internal;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * This interface defines the functions which are exported by the dermalogimagecontainer library.
 */
public interface SDKInterface 
{
	String DICGetErrorDescriptionA(NativeLong value);
	
	/**
	 * SDKWrapper.GenerateException reads this after a failed call and uses it as the exception
	 * message.
	 */
	String DICGetLastErrorMessageA();
		
	NativeLong DICInitialize(String pszConfiguration);
	
	NativeLong DICUninitialize();

	/**
	 * The buffer-and-inout-size pattern: HandleBase first passes an empty array, and on
	 * ERROR_TEMPLATE_SIZE it allocates an array of the reported size and calls again.
	 */
	NativeLong DICGetVersionA(byte[] pszVersion, size_tByReference inoutSize);

	NativeLong DICGetInfoA(byte[] pszInfo, size_tByReference inoutSize);

	NativeLong DICSetLogHandler(LogFuncInterface f);

	NativeLong DICSetLogLevel(int level);

	NativeLong DICGetLogLevel(IntByReference level);

	/**
	 * Takes the handle by reference; HandleBase.close wraps its own pointer for this call and
	 * afterwards sets its own pointer to NULL, so closing twice reaches the library only once.
	 */
	NativeLong DICDestroyHandle(PointerByReference handle);

    /**
     * A HandleBase is a JNA PointerType, so the native side receives the object's wrapped pointer
     * as the handle.
     */
    NativeLong DICSetPropertyA(HandleBase handle, String pszPropertyName, String pszPropertyValue);

	NativeLong DICGetPropertyA(HandleBase handle, String pszPropertyName, byte[] pszPropertyValue, size_tByReference inoutSize);

	/**
	 * HandleBase.getProperties calls First once and then Next repeatedly, stopping when the
	 * returned size is 0.
	 */
	NativeLong DICPropertyEnumerateFirstA(HandleBase handle, byte[] pszPropertyName, size_tByReference inoutSize);

	NativeLong DICPropertyEnumerateNextA(HandleBase handle, byte[] pszPropertyName, size_tByReference inoutSize);

	NativeLong DICGetPropertyTypeA(HandleBase handle, String pszPropertyName, IntByReference pPropertyType);

	NativeLong DICGetPropertyAccessA(HandleBase handle, String pszPropertyName, IntByReference pPropertyAccess);

	NativeLong DICGetPropertyRangeLongA(HandleBase handle, String pszPropertyName, LongByReference pValueMin, LongByReference pValueMax);

	NativeLong DICGetPropertyRangeDoubleA(HandleBase handle, String pszPropertyName, DoubleByReference pValueMin, DoubleByReference pValueMax);

	NativeLong DICGetPropertyValueEnumerateFirstA(HandleBase handle, String pszPropertyName, byte[] pszPropertyValue, size_tByReference inoutSize);

	/**
	 * There is no property-name parameter, so this continues the value enumeration that the last
	 * First call started on the same handle.
	 */
	NativeLong DICGetPropertyValueEnumerateNextA(HandleBase handle, byte[] pszPropertyValue, size_tByReference inoutSize);

	NativeLong DICSetPropertyLongA(HandleBase handle, String pszPropertyName, long lPropertyValue);
	
	NativeLong DICGetPropertyLongA(HandleBase handle, String pszPropertyName, LongByReference pPropertyValue);

	NativeLong DICSetPropertyDoubleA(HandleBase handle, String pszPropertyName, double dPropertyValue);

	NativeLong DICGetPropertyDoubleA(HandleBase handle, String pszPropertyName, DoubleByReference pPropertyValue);

	NativeLong DICSetPropertyPointerA(HandleBase handle, String pszPropertyName, Pointer pProperty);

	NativeLong DICGetPropertyPointerA(HandleBase handle, String pszPropertyName, PointerByReference pProperty);

	NativeLong DICRawImageConstruct(HandleBase handle, int type, int format, int width, int height, double pelsX, double pelsY);
	
	/**
	 * The Copy form takes a Java array, whose contents JNA copies to native memory for the call;
	 * the Attach form below passes a raw Pointer instead.
	 */
	NativeLong DICRawImageConstructCopy(HandleBase image, int type, int format, int width, int height, double pelsX, double pelsY, byte[] pMemBuffer, size_t memSize, int stride);

	NativeLong DICRawImageConstructAttach(HandleBase image, int type, int format, int width, int height, double pelsX, double pelsY, Pointer pMemBuffer, size_t memSize, int stride);

	NativeLong DICRawImageClone(HandleBase image, HandleBase originalImage);

	/**
	 * Each Create function returns the new native handle through the PointerByReference
	 * out-parameter.
	 */
	NativeLong DICCreateRawImage(PointerByReference image);
	
	NativeLong DICDecoderDecode(HandleBase decoder, HandleBase image, byte[] pMemBuffer, size_t memSize);

	NativeLong DICDecoderDetectFormat(HandleBase decoder, byte[] pMemBuffer, size_t memSize, IntByReference pFormat);

	NativeLong DICCreateDecoder(PointerByReference decoder);

	/**
	 * inOutSize carries the buffer size in and the encoded size out, as with the string getters.
	 */
	NativeLong DICEncoderEncode(HandleBase encoder, HandleBase image, byte[] pBuffer, size_tByReference inOutSize);
	
	NativeLong DICCreateEncoderBmp(PointerByReference encoder);

	NativeLong DICCreateEncoderPng(PointerByReference encoder);

	NativeLong DICCreateEncoderWsq(PointerByReference encoder);

	NativeLong DICCreateEncoderJpeg(PointerByReference encoder);

	NativeLong DICCreateEncoderJpeg2000(PointerByReference encoder);

	/**
	 * Log callback in two variants, so the callback's calling convention can match the convention
	 * the library was loaded with.
	 */
	static interface LogFuncInterface
	{
		void LogFunc(int level, String message);
		
		static interface Cdecl extends LogFuncInterface, Callback
		{
		}		
		static interface Std extends LogFuncInterface, StdCallLibrary.StdCallCallback
		{
		}
	}
	
    /**
     * Unsigned integer of Native.SIZE_T_SIZE bytes, which is 8 on a 64-bit JVM and 4 on a 32-bit
     * one.
     */
    @SuppressWarnings("serial")
	public static class size_t extends IntegerType
	{
        public size_t() 
        { 
        	this(0); 
        }
        
        public size_t(long value) 
        { 
        	super(Native.SIZE_T_SIZE, value, true); 
        }
    }

	/**
	 * Allocates SIZE_T_SIZE bytes of native memory, and the library reads and writes the size
	 * there.
	 */
	public static class size_tByReference extends ByReference
	{
	    public size_tByReference() 
	    { 
	    	this(new size_t()); 
	    }
	    
	    public size_tByReference(size_t value) 
	    {
	            super(Native.SIZE_T_SIZE);
	            setValue(value);
	    }
	    
	    public void setValue(size_t value) 
	    {
	    	Pointer p = getPointer();
            // The access width must match the allocation: an 8-byte read on a 4-byte slot would go
            // past the end of it.
            if (Native.SIZE_T_SIZE == 8) 
        		p.setLong(0, value.longValue());
            else 
        		p.setInt(0, value.intValue());
        }
	    
	    public size_t getValue() 
	    {
            Pointer p = getPointer();            
            long ret = Native.SIZE_T_SIZE == 8 ? p.getLong(0) : p.getInt(0);
            return new size_t(ret);
        }
	}
	
	/**
	 * Loaded on Windows.
	 */
	public static interface Std extends SDKInterface, StdCallLibrary{}
	
	/**
	 * Loaded on Linux and Android.
	 */
	public static interface Cdecl extends SDKInterface, Library{}
}
