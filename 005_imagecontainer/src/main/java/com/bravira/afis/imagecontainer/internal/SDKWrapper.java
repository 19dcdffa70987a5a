/*
 * Holds the single JNA binding to the native image-container library and turns its result codes
 * into DICException. When the class loads, it picks the library name and calling convention for
 * the OS. INSTANCE() runs DICInitialize once under a semaphore, and INSTANCE_PROTECT() returns the
 * raw binding without initializing. Both GenerateException overloads pass through non-success
 * codes as exceptions that carry the native last-error message.
 */
package com.bravira.afis.imagecontainer.internal;

import android.content.Context;

import com.bravira.afis.imagecontainer.DICException;
import com.bravira.afis.imagecontainer.LogFunc;
import com.sun.jna.NativeLong;

/**
 * BraviraImageContainer SDK interface implementation wrapper for assignment of exception.<p>
 * <i><b>Internal use only!</b></i>
 *
 */
public class SDKWrapper {

  //----------------------------------------------------------------------------------------------

  private static SDKInterface INSTANCE = null;
  /**
   * A fair semaphore with one permit, so only one thread at a time can run the first-time
   * initialization.
   */
  private static java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(1, true);
  private static boolean bInitialized = false;

  //----------------------------------------------------------------------------------------------

  private static void loadLibraryOptional(String libraryName) {
    // Swallows a missing-library error so that optional native components can be absent.
    try {
      System.loadLibrary(libraryName);
    } catch (UnsatisfiedLinkError ex) {
      // Optional component is not existing: Ignore error. 
    }
  }

  //----------------------------------------------------------------------------------------------

  static {
    // Android loads a name suffixed "64" or "32" by pointer width through System.loadLibrary, then
    // binds it with JNA. Linux binds with cdecl and Windows with stdcall.
    switch ( com.sun.jna.Platform.getOSType() ) {
      case com.sun.jna.Platform.ANDROID: {
        String postfix =  (com.sun.jna.Platform.is64Bit() ? "64" : "32");
        java.util.Map<String,Object> options = new java.util.HashMap<String,Object> ();
        // Allows Java objects such as Context to be passed as native arguments, which
        // DICSetContext and DICSetLicense need.
        options.put(com.sun.jna.Library.OPTION_ALLOW_OBJECTS, true);
        System.loadLibrary("dermalogimagecontainer.clang.android.Release." + postfix);
        INSTANCE = com.sun.jna.Native.loadLibrary("dermalogimagecontainer.clang.android.Release." + postfix, SDKInterface.Cdecl.class, options);        
        break;
      }

      case com.sun.jna.Platform.LINUX: {
        INSTANCE = com.sun.jna.Native.loadLibrary("dermalogimagecontainer", SDKInterface.Cdecl.class);
        break;
      }

      case com.sun.jna.Platform.WINDOWS: {
        INSTANCE = com.sun.jna.Native.loadLibrary("dermalogimagecontainer", SDKInterface.Std.class);
        break;
      }
    
      default: {
        throw new UnsatisfiedLinkError("Can't detect OS");
      }
    }
  }

  //----------------------------------------------------------------------------------------------

  public static void SetContext(Context context) {
    if (INSTANCE != null) {
      INSTANCE.DICSetContext(context);
    }
  }

  //----------------------------------------------------------------------------------------------

  public static void SetLicense(byte[] license, Context context) {
    if (INSTANCE != null) {
      // A null license is passed with size 0; otherwise its length is used, so a 256-byte key
      // gives a size_t of 256.
      SDKInterface.size_t lLicense = new SDKInterface.size_t(0);
      if (null != license) {
        lLicense = new SDKInterface.size_t(license.length);
      }
      INSTANCE.DICSetLicense(license, lLicense, context);
    }
  }

  //----------------------------------------------------------------------------------------------

  public static SDKInterface INSTANCE_PROTECT() {
    // Returns the binding without initializing it, for calls that must work before or without
    // DICInitialize.
    return INSTANCE;
  }

  //----------------------------------------------------------------------------------------------

  public static SDKInterface INSTANCE() throws DICException {
    // Records whether the permit was obtained, so the finally block does not release a permit it
    // never took.
    boolean acquired = false;
    try {
      semaphore.acquire();
      acquired = true;

      if (!bInitialized) {
        // Initializes with an empty options string. A failure code throws here, before
        // bInitialized is set.
        GenerateException(null, INSTANCE.DICInitialize(""));
        // Forces LogFunc to load, so its native log handler is installed after initialization.
        LogFunc.RegisterListener(null);
        // Only a finished initialization counts; a failed one is tried again by the next call.
        bInitialized = true;
      }
    } catch (InterruptedException exception) {
      throw new DICException(DICException.ErrorCode.ERROR_INTERNAL, "An error occurred during DICInitialize");
    } finally {
      if (acquired) {
        semaphore.release();
      }
    }

    return INSTANCE;
  }

  //----------------------------------------------------------------------------------------------

  public static void GenerateException(Object object, NativeLong code) throws DICException {
    // Only the low 32 bits of the native result are used to look up the error code.
    GenerateException(object, DICException.ErrorCode.fromInt(code.intValue()));
  }

  //----------------------------------------------------------------------------------------------

  public static void GenerateException(Object object, DICException.ErrorCode code) throws DICException {
    if (code != DICException.ErrorCode.SUCCESS) {
      // With a null object, the message reads "Error <code> in BraviraImageContainer".
      System.err.println("Error " + code + " in " + ((null != object) ? (object.toString()) : ("BraviraImageContainer")));
      String additional = "";
      // On Android, a missing-license error gets a hint to call SetContext before creating
      // objects.
      if (  ( com.sun.jna.Platform.getOSType() == com.sun.jna.Platform.ANDROID ) &&
            ( code == DICException.ErrorCode.ERROR_NO_LICENCE ) ) {
        additional = "\n(dermalogimagecontainer.Android.SetContext(...) must be called prior any object instanciation.)";
      }
      throw new DICException(code, INSTANCE_PROTECT().DICGetLastErrorMessageA() + additional);
    }
  }
}
