/*
 * Loads the native library once, during class initialization, binding the calling convention for
 * the current operating system, and keeps the proxy in a static field. INSTANCE() runs the native
 * initialize lazily, guarded by a fair single-permit semaphore and the bInitialized flag.
 * INSTANCE_PROTECT() returns the same proxy with no initialization. GenerateException turns any
 * non-success status into a NistQualityCheckException carrying the library's last error message.
 */
package com.bravira.afis.nistqualitycheck.internal;

import com.bravira.afis.nistqualitycheck.LogFunc;
import com.bravira.afis.nistqualitycheck.NistQualityCheckException;
import com.bravira.afis.nistqualitycheck.NistQualityCheckException.ErrorCode;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SDKWrapper {
	
	private static SDKInterface INSTANCE = null;
	
	private static Semaphore semaphore = new Semaphore(1, true);
	private static boolean bInitialized = false;
	
	static {
		switch (Platform.getOSType()) {
		case Platform.WINDOWS:
			INSTANCE = Native.loadLibrary("dermalognistqualitycheck", SDKInterface.Std.class);
			break;
		case Platform.LINUX:
			INSTANCE = Native.loadLibrary("dermalognistqualitycheck", SDKInterface.Cdecl.class);
			break;
		case Platform.ANDROID:
			// Chooses the library suffix, for example
			// "dermalognistqualitycheck.clang.android.Release.64" on a 64-bit device.
			String sBitness = Platform.is64Bit() ? "64" : "32";

			loadLibraryOptional("dermalogimagecontainer");
			//disable security check for direct object access by native code
			Map<String, Object> options = new HashMap<String, Object>();
			options.put( Library.OPTION_ALLOW_OBJECTS, true );
			System.loadLibrary("dermalognistqualitycheck.clang.android.Release." + sBitness);
			INSTANCE = Native.loadLibrary(
					"dermalognistqualitycheck.clang.android.Release." + sBitness, SDKInterface.Cdecl.class, options);
			break;
		default:
			// On any other OS type, class initialization fails, so no member of this class can be
			// used.
			throw new UnsatisfiedLinkError("Can't detect OS");
		}
	}
	
	/**
	 * Load failures are swallowed, so a missing library does not stop initialization.
	 */
	private static void loadLibraryOptional(String ln)
	{
		try
		{
			System.loadLibrary(ln);
		}catch(UnsatisfiedLinkError e)
		{}
	}
	
	/**
	 * Calls the library directly, without INSTANCE(), so native initialize is not triggered. A
	 * null bLic is passed with length 0, and it does nothing when no library was bound.
	 */
	public static void SetLicense(byte[] bLic){
		if(INSTANCE != null){
			SDKInterface.size_t nLen = new SDKInterface.size_t(0);
			if(bLic != null)
				nLen = new SDKInterface.size_t(bLic.length);
			
			SDKWrapper.INSTANCE.NistQualityCheckSetLicense(bLic, nLen,  null);				
		}
	}

	/**
	 * Returns the proxy without running the native initialize.
	 */
	public static SDKInterface INSTANCE_PROTECT()
	{
		return INSTANCE;
	}
	
	/**
	 * Calls to this method are serialized by the single-permit semaphore, and the native
	 * initialize runs until one has succeeded.
	 */
	public static SDKInterface INSTANCE() throws NistQualityCheckException {
		// Release happens only if acquire succeeded; otherwise an interrupted acquire would add a
		// second permit.
		boolean acquired = false;
		try{
			semaphore.acquire();
			acquired = true;
			if(!bInitialized){
				GenerateException(null, INSTANCE.NistQualityCheckInitialize(""));
				LogFunc.RegisterListener(null);
				bInitialized = true;
			}

		}catch(InterruptedException e){
			throw new NistQualityCheckException(ErrorCode.ERROR_INTERNAL, "An error occurred during NistQualityCheckInitialize");
		}finally{
			if(acquired)
				semaphore.release();
		}

		return INSTANCE;
	}

	public static void GenerateException(Object DiagObject, NativeLong result) throws NistQualityCheckException
	{
		// The native status is narrowed to int before being mapped to an ErrorCode.
		GenerateException(DiagObject, NistQualityCheckException.ErrorCode.fromInt(result.intValue()));
	}
	
	public static void GenerateException(Object DiagObject, ErrorCode ret) throws NistQualityCheckException
	{
		if (ret != ErrorCode.SUCCESS) {
			System.err.println("Error " + ret + " in " + ((DiagObject != null) ? DiagObject.toString() : "BraviraNistQualityCheck"));

			String sAdditionalMessage = "";
			// On Android, a missing-licence error gets a hint appended about calling SetContext
			// first.
			if (Platform.getOSType() == Platform.ANDROID && ret == ErrorCode.ERROR_NO_LICENCE)
				sAdditionalMessage = "\n(dermalognistqualitycheck.Android.SetContext(...) must be called prior any object instanciation.)";
			
			// INSTANCE_PROTECT is used because this can run inside INSTANCE() while it holds the
			// single permit, and a second acquire would block forever.
			throw new NistQualityCheckException(ret, INSTANCE_PROTECT().NistQualityCheckGetLastErrorMessageA() + sAdditionalMessage);
		}
	}
}
