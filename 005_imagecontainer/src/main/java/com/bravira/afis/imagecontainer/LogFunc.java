/*
 * Routes log messages from the native library to the Android log and to any registered Java
 * listeners. When the class loads, it builds one native callback whose calling convention depends
 * on the platform, and hands it to the native side through SDKWrapper. Each message that callback
 * receives is written to the Android log first and then passed to every listener in the queue.
 * Listeners can only be added, never removed.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Instances of this class represent a SDK logging listener.
 */
public class LogFunc {

  /**
   * A concurrent queue lets a listener be added while a message is being dispatched without
   * throwing ConcurrentModificationException.
   */
  private static ConcurrentLinkedQueue<Listener> listeners = null;
  /**
   * Kept in a static field so the JNA callback stays referenced for as long as native code may
   * call it.
   */
  private static SDKInterface.LogFuncInterface callback = null;

  //----------------------------------------------------------------------------------------------

  /**
  * Listener interface for receiving logging events.
  */
  public interface Listener extends java.util.EventListener {

    public void onLogFunc(int level, String message);

  }

  //----------------------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------------------

  static {
	listeners = new ConcurrentLinkedQueue<Listener>();
    // Android and Linux need a cdecl callback, and Windows needs a stdcall one; any other OS fails
    // class loading.
    switch(com.sun.jna.Platform.getOSType())
    {
	  case com.sun.jna.Platform.ANDROID:
      case com.sun.jna.Platform.LINUX: {
        callback = new SDKInterface.LogFuncInterface.Cdecl() {
          public void LogFunc(int level, String message) {
            LogToSLF4J(level, message);
            for (Listener listener : listeners) {
              listener.onLogFunc(level, message);
            }
          }
        };
        break;
      }

      case com.sun.jna.Platform.WINDOWS: {
        callback = new SDKInterface.LogFuncInterface.Std() {
          public void LogFunc(int level, String message) {
            LogToSLF4J(level, message);
            for (Listener listener : listeners) {
              listener.onLogFunc(level, message);
            }
          }
        };
        break;
      }

      default: {
        throw new UnsatisfiedLinkError("Can't detect OS");
      }
    }

    // Uses INSTANCE_PROTECT, so installing the handler does not run DICInitialize; a failure code
    // is swallowed and leaves logging to Java uninstalled.
    try {
      SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE_PROTECT().DICSetLogHandler(callback));
    } catch (DICException exception) {
    }
  }

  //----------------------------------------------------------------------------------------------

  /**
  * This function is to register an additional logging listener. Internal SDK logging is forwarded to all
  * registered listeners and always also written to the Android log.
  * @param listener Instance of new listener; null is ignored.
  * @throws DICException Possible errors: none
  */
  static public void RegisterListener(Listener listener) throws DICException {
	// A null argument still forces this class to load, which installs the native handler;
	// SDKWrapper.INSTANCE relies on this.
	if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * Maps level 0 to error, 1 to warn, 2 to info and 3 to debug. Any other level is not written to
   * the Android log, but listeners still receive it.
   */
  static public void LogToSLF4J(int level, String message) {
    switch (level) {
      case 0: {
        android.util.Log.e("com.bravira.afis.imagecontainer", message);
        break;
      }
      case 1: {
        android.util.Log.w("com.bravira.afis.imagecontainer", message);
        break;
      }
      case 2: {
        android.util.Log.i("com.bravira.afis.imagecontainer", message);
        break;
      }
      case 3: {
        android.util.Log.d("com.bravira.afis.imagecontainer", message);
        break;
      }
    }
  }
  //----------------------------------------------------------------------------------------------
}
