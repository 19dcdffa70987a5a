/*
 * Loads the native library once, in the static initializer, and gives every caller the same JNA
 * proxy. The library name and the calling-convention mapping depend on the OS. Outside Android the
 * library is initialized while this class loads; on Android, initialization waits for the first
 * INSTANCE() call. Callers such as HandleBase pass each returned status to GenerateException,
 * which throws a DICException carrying the library's last error message.
 */
package com.bravira.afis.imagecontainer.internal;

import com.bravira.afis.imagecontainer.DICException;
import com.bravira.afis.imagecontainer.DICException.ErrorCode;
import com.bravira.afis.imagecontainer.LogFunc;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Static wrapper class to guarantee a single instance of the access to the native library.
 */
public class SDKWrapper
{
	private static SDKInterface INSTANCE = null;
	/**
	 * Fair, single-permit semaphore that acts as the lock for one-time Android initialization.
	 */
	private static Semaphore 	semaphore = new Semaphore(1, true);
	/**
	 * Read and written only on Android, and only while the permit is held.
	 */
	private static boolean 		bInitialized = false;

	static
	{
		int plat = Platform.getOSType();
		switch(plat)
		{
			case Platform.WINDOWS:
				INSTANCE = Native.loadLibrary("dermalogimagecontainer", SDKInterface.Std.class);
				break;
				
			case Platform.ANDROID:
				String bitness = (Platform.is64Bit() ? "64" : "32");
				Map<String,Object> options = new HashMap<String,Object>();
				options.put(Library.OPTION_ALLOW_OBJECTS, true);
				// The bitness suffix is 64 or 32, taken from the JVM's bitness.
				System.loadLibrary("dermalogimagecontainer.clang.android.Release." + bitness);
				INSTANCE = Native.loadLibrary("dermalogimagecontainer.clang.android.Release." + bitness, SDKInterface.Cdecl.class, options);
				break;
				
			case Platform.LINUX:
				INSTANCE = Native.loadLibrary("dermalogimagecontainer", SDKInterface.Cdecl.class);
				break;
				
			default: 
				// An Error thrown here fails class initialization, so every later use of
				// SDKWrapper fails as well.
				throw new UnsatisfiedLinkError("Can't detect OS");				
		}
		
		if (plat != Platform.ANDROID)
		{
			try
			{
				// A failure is rethrown as a RuntimeException, which makes class loading fail, so
				// no caller can reach an uninitialized library.
				GenerateException(null, INSTANCE.DICInitialize(""));
				LogFunc.RegisterListener(null);
			}
			catch (DICException e)
			{
				throw new RuntimeException("An error occurred during DICInitialize", e);
			}
		}
	}

	private static void loadLibraryOptional(String library)
	{
		try
		{
			System.loadLibrary(library);
		}
		catch (UnsatisfiedLinkError e)
		{
			// ignore when the library cannot be loaded
		}
	}

	/**
	 * Returns the proxy without taking the semaphore. GenerateException relies on this while
	 * INSTANCE() holds the only permit, and the semaphore is not reentrant.
	 */
	public static SDKInterface INSTANCE_PROTECT()
	{
		return INSTANCE;
	}

	public static SDKInterface INSTANCE() throws DICException
	{
		if (Platform.getOSType() != Platform.ANDROID)
		{
			// In non-Android environments, the INSTANCE is initialized when this class is loaded.
			return INSTANCE;
		}
		
		// lock
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			// Set only after acquire() returns, so an interrupted wait never releases a permit
			// this call does not own.
			acquired = true;
			if(!bInitialized)
			{
				// If this throws, bInitialized stays false and the permit is still released in
				// finally.
				GenerateException(null, INSTANCE.DICInitialize(""));
				LogFunc.RegisterListener(null);
				// only a finished initialization counts; a failed one is tried again by the next call
				bInitialized = true;
			}
		}
		catch (InterruptedException e)
		{
			throw new DICException(DICException.ErrorCode.ERROR_INTERNAL, "An error occurred during DICInitialize");
		}
		finally 
		{
			// unlock, only the permit that this call holds
			if(acquired)
			{
				semaphore.release();
			}			
		}
		
		return INSTANCE;
	}

	public static void GenerateException(Object sender, NativeLong ihandle) throws DICException
	{
		// Narrows the native status to int before looking up the ErrorCode.
		GenerateException(sender, ErrorCode.fromInt(ihandle.intValue()));
	}

	public static void GenerateException(Object sender, DICException.ErrorCode error) throws DICException
	{
		if(error != ErrorCode.SUCCESS)
		{
			// Printed to stderr before the throw; the sender's toString(), or a fixed name if the
			// sender is null, shows where the error came from.
			System.err.println("Error " + error + " in " + (sender != null ? sender.toString() : "BraviraImageContainer"));

			String addInfo = "";
			if(Platform.getOSType() == Platform.ANDROID && error == ErrorCode.ERROR_NO_LICENCE)
			{
				addInfo = "\n(dermalogimagecontainer.Android.SetContext(...) must be called prior any object instanciation.)";
			}
			// The message is the library's last error message, plus the Android licence hint when
			// that hint applies.
			throw new DICException(error, INSTANCE_PROTECT().DICGetLastErrorMessageA() + addInfo);
		}
	}
}
