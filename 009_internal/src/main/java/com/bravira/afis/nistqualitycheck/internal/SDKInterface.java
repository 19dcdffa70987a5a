/*
 * JNA mapping of the native quality-check library. Most functions return a NativeLong status code,
 * and results come back through by-reference arguments. The nested types model the C size_t width
 * and the log callback. SDKWrapper binds either the Std or the Cdecl variant, depending on the
 * operating system.
 */
package com.bravira.afis.nistqualitycheck.internal;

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
	
    /**
     * Unsigned integer as wide as the platform's size_t, for example 8 bytes when
     * Native.SIZE_T_SIZE is 8; the final true marks it unsigned.
     */
    public static class size_t extends IntegerType {
        public size_t() { this(0); }
        public size_t(long value) { super(Native.SIZE_T_SIZE, value, true); }
    }
    
    /**
     * Pointer-sized cell holding one size_t, for arguments the native side reads and may rewrite.
     */
    public static class size_tByReference extends ByReference {
        public size_tByReference() { this(new size_t()); }
        public size_tByReference(size_t value) {
            super(Native.SIZE_T_SIZE);
            setValue(value);
        }
        /**
         * Writes a long or an int to match the platform width, so the native side reads exactly
         * SIZE_T_SIZE bytes.
         */
        public void setValue(size_t value) {
          Pointer p = getPointer();
          if (Native.SIZE_T_SIZE == 8) { p.setLong(0, value.longValue()); }
          else { p.setInt(0, value.intValue()); }
        }
        public size_t getValue() {
          Pointer p = getPointer();
          return new size_t(Native.SIZE_T_SIZE == 8 ? p.getLong(0) : p.getInt(0));
        }
    }
    
	/**
	 * Log callback taking a level and a text; Cdecl and Std pick the calling convention, matching
	 * the library binding.
	 */
	public interface LogFuncInterface
	{
		void LogFunc(int Level, String Text);
		
	    interface Cdecl extends LogFuncInterface, Callback { }
	    interface Std  extends LogFuncInterface, StdCallLibrary.StdCallCallback { } 
	}
	
	public String NistQualityCheckGetErrorDescriptionA(NativeLong ec);
	public String NistQualityCheckGetLastErrorMessageA();
	public NativeLong NistQualityCheckInitialize(String AdditionalOptions);
	public NativeLong NistQualityCheckUninitialize();
	/**
	 * BufferSize is passed by reference, so the native side both reads it and may rewrite it;
	 * GetInfoA below has the same shape.
	 */
	public NativeLong NistQualityCheckGetVersionA(
			byte[] Buffer,
			size_tByReference BufferSize);
	public NativeLong NistQualityCheckGetInfoA(
			byte[] Buffer,
			size_tByReference BufferSize);
	public NativeLong NistQualityCheckSetLogHandler(LogFuncInterface LogFunc);
	public NativeLong NistQualityCheckSetLogLevel(int Level);
	public NativeLong NistQualityCheckGetLogLevel(IntByReference pLevel);
	/**
	 * Raw data needs an explicit size_t length; the two Image variants take a handle instead.
	 */
	public NativeLong NistQualityCheck(
	        byte[] pData, 
	        size_t DataSize,
	        IntByReference pNfiq1);
	public NativeLong NistQualityCheckImage(
	        HandleBase pImageHandle, 
	        IntByReference pNfiq1);
	public NativeLong NistQualityCheckImageNfiq2(
	        HandleBase pImageHandle, 
	        IntByReference pNfiq2);

	public NativeLong NistQualityCheckSetLicense(byte[] bLicenseData, size_t nLicenseDataLen, Pointer Handle);

	/**
	 * SDKWrapper uses Std on Windows and Cdecl on Linux and Android.
	 */
	interface Std extends SDKInterface, StdCallLibrary { } 
	interface Cdecl extends SDKInterface, Library { } 
}
