/*
 * Routes log messages from the native SDK into SLF4J and to registered Java listeners. A static
 * initializer picks a callback with the calling convention of the detected OS, fetches the logger,
 * then hands the callback to the native library through DICSetLogHandler; this runs once, when the
 * class is first used. Listeners sit in a copy-on-write list, so the native callback can iterate
 * while other threads register.
 */
package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Platform;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFunc {
    public interface Listener extends EventListener
    {
        public void onLogFunc(int level, String logString);
    }

    static private Logger LOG = null;
    static private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Kept in a static field so the callback object stays reachable while the native library may
     * still call it.
     */
    static private SDKInterface.LogFuncInterface callback = null;
    static {
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
                callback = new SDKInterface.LogFuncInterface.Std() {
                    public void LogFunc(int level, String message) {
                        LogToSLF4J(level, message);
                        for (Listener l : listeners) {
                            l.onLogFunc(level, message);
                        }
                    }
                };
                break;
            case Platform.LINUX:
            case Platform.ANDROID:
                callback =  new SDKInterface.LogFuncInterface.Cdecl() {
                    public void LogFunc(int level, String message) {
                        LogToSLF4J(level, message);
                        for (Listener l : listeners) {
                            l.onLogFunc(level, message);
                        }
                    }
                };
                break;
            default:
                // Any other OS makes class loading fail with this error, so no handler is ever
                // set.
                throw new UnsatisfiedLinkError("Can't detect OS");

        }

        // enable log of SDK
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
        } catch (Throwable e) {
        }
        try {
            // A failed registration is only logged, or printed without a logger; class loading
            // still completes.
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE_PROTECT().DICSetLogHandler(callback));
        } catch (DICException e) {
            if (LOG != null)
                LOG.error("Exception caught in nothrow function", e);
            else
                e.printStackTrace();
        }
    }

    static public void RegisterListener(Listener l) throws DICException {
        if (l != null)
            listeners.add(l);
    }

    /**
     * Levels 0 to 3 match the LogLevel values; any other level, or a missing logger, silently
     * drops the message.
     */
    static public void LogToSLF4J(int level, String message) {
        if (LOG != null) {
            switch (level) {
                case 0:
                    LOG.error(message);
                    break;
                case 1:
                    LOG.warn(message);
                    break;
                case 2:
                    LOG.info(message);
                    break;
                case 3:
                    LOG.debug(message);
                    break;
            }
        }
    }
}
