/*
 * Forwards log messages from the native library to the Android log and to registered listeners.
 * When the class loads, its static initializer builds one native callback in the platform's
 * calling convention and installs it. That callback writes each message through LogToLogBackend
 * and then passes it to every listener in the shared queue. Listeners added later receive messages
 * from then on.
 */
package com.bravira.afis.fingercode3;

import android.util.Log;

import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.Platform;

import java.util.EventListener;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class that provides a listener class for log interface
 */
public class LogFunc {

    /**
     * A concurrent queue lets the native callback iterate while other threads register listeners.
     */
    private static ConcurrentLinkedQueue<Listener> listeners = new ConcurrentLinkedQueue<Listener>();

    /**
     * Interface that handles log messages
     */
    public interface Listener extends EventListener {
        void onLogFunc(int level, String message);
    }

    /**
     * Register a new log message handler (Listener)
     *
     * @param listener Listener for log messages
     * @throws FC3Exception on error
     */
    public static void RegisterListener(Listener listener) throws FC3Exception {
        // A null listener is ignored, and a listener added twice receives each message twice.
        if (null != listener)
            listeners.add(listener);
    }

    /**
     * Held in a static field, so it stays reachable as long as the class is loaded.
     */
    private static SDKInterface.LogFuncInterface callback = null;

    static {
        // Linux and Android get the cdecl form and Windows the stdcall form; any other OS makes
        // class loading fail with UnsatisfiedLinkError.
        switch (Platform.getOSType()) {
            case Platform.LINUX:
            case Platform.ANDROID:

                callback = new SDKInterface.LogFuncInterface.Cdecl() {
                    public void LogFunc(int level, String message) {
                        LogToLogBackend(level, message);
                        for (Listener listener : listeners)
                            listener.onLogFunc(level, message);
                    }
                };
                break;
            case Platform.WINDOWS:
                callback = new SDKInterface.LogFuncInterface.Std() {
                    public void LogFunc(int level, String message) {
                        LogToLogBackend(level, message);
                        for (Listener listener : listeners)
                            listener.onLogFunc(level, message);
                    }
                };
                break;

            default:
                throw new UnsatisfiedLinkError("Can't detect OS");
        }

        try {
            // If installing the handler fails, the error goes to the Android error log instead of
            // being thrown, so class loading still completes.
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE_PROTECT().FC3SetLogHandler(callback));
        } catch (FC3Exception e) {
            Log.e("com.bravira.afis.fingercode3", e.toString() );
        }

    }

    public static void LogToLogBackend(int level, String message) {
        // Levels 0 to 3 map to error, warning, info and debug; any other level is skipped here,
        // though listeners still receive it.
        switch (level) {
            case 0:
                Log.e("com.bravira.afis.fingercode3", message);
                break;
            case 1:
                Log.w("com.bravira.afis.fingercode3", message);
                break;
            case 2:
                Log.i("com.bravira.afis.fingercode3", message);
                break;
            case 3:
                Log.d("com.bravira.afis.fingercode3", message);
                break;
        }
    }
}
