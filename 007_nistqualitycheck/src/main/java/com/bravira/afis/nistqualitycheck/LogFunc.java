/*
 * Routes log messages from the native library to the Android log and to registered Java listeners.
 * Loading the class runs the static block, which builds a callback matching the platform's calling
 * convention and installs it as the native log handler. After that, each native log call writes to
 * the Android log and then notifies every listener in the queue, in the order they were added.
 */
package com.bravira.afis.nistqualitycheck;

import android.util.Log;

import com.bravira.afis.nistqualitycheck.internal.SDKInterface;
import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;
import com.sun.jna.Platform;

import java.util.EventListener;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogFunc {
    /**
     * Keeping the callback in a static field keeps it reachable for as long as the native side may
     * call it.
     */
    static private SDKInterface.LogFuncInterface callback = null;
    /**
     * A concurrent queue lets listeners be added while a native log call is iterating over it,
     * without throwing.
     */
    static private ConcurrentLinkedQueue<Listener> listeners = new ConcurrentLinkedQueue<>();

    public interface Listener extends EventListener {
        void onLogFunc(int iLogLevel, String strMessage);
    }

    static {
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
                callback = new SDKInterface.LogFuncInterface.Std() {
                    @Override
                    public void LogFunc(int iLogLevel, String strMessage) {

                        LogToSLF4J(iLogLevel, strMessage);

                        for (Listener listener : listeners) {
                            listener.onLogFunc(iLogLevel, strMessage);
                        }
                    }
                };
                break;
            case Platform.ANDROID:    // NOTE: Android uses __cdecl
            case Platform.LINUX:
                callback = new SDKInterface.LogFuncInterface.Cdecl() {
                    @Override
                    public void LogFunc(int iLogLevel, String strMessage) {

                        LogToSLF4J(iLogLevel, strMessage);

                        for (Listener listener : listeners) {
                            listener.onLogFunc(iLogLevel, strMessage);
                        }
                    }
                };
                break;
            default:
                throw(new UnsatisfiedLinkError("Can't detect OS"));
        }

        try {
            // Installation uses the unprotected instance, so it does not trigger library
            // initialization; an error code becomes an exception that is swallowed, and native
            // messages then never reach Java.
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE_PROTECT().NistQualityCheckSetLogHandler(callback));
        }
        catch(NistQualityCheckException e) {
            // Failing to install the log handler is ignored
        }
    }

    /** Registers the listener for log events.
     * @param listener The object that wants to be informed about log events.
     * @throws NistQualityCheckException Generic error.
     */
    static public void RegisterListener(Listener listener) throws NistQualityCheckException {
        // A null listener is ignored, so a caller can pass null just to force the static block to
        // run.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    static public void LogToSLF4J(int iLogLevel, String strMessage) {
        // Levels 0 to 3 map to error, warning, info and debug; any other level is dropped, so
        // level 4 logs nothing.
        switch(iLogLevel) {
            case(0):
                Log.e("com.bravira.afis.nistqualitycheck", strMessage);
                break;
            case(1):
                Log.w("com.bravira.afis.nistqualitycheck", strMessage);
                break;
            case(2):
                Log.i("com.bravira.afis.nistqualitycheck", strMessage);
                break;
            case(3):
                Log.d("com.bravira.afis.nistqualitycheck", strMessage);
                break;
        }
    }
}
