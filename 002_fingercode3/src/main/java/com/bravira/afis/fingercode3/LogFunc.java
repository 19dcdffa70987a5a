package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.Platform;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The global class LogFunc is important if you are interested
 * in possible warnings while using the fingercode3 functions.
 * This is especially important while converting templates from
 * other formats to the native (V10.x) format. The three warnings that can occur are:
 * 
 * - Only X minutiae encoded. We were not able to encode enough reliable minutiae to meet the requested minima.
 * - Only X minutiae used. The provided template has more minutiae than the requested maxima. We used the best minutiae only.
 * - Remaining confidence values set to 0. The native (V10.x) format requires 50 fixed sized confidence values. If the
 *   template to be converted does not contain enough confidence values, the encoder
 *   starts with fillin entries and marks them as "not usable".
 * 
 * @brief Registers an event (callback) for i.e. warnings.
 */
public class LogFunc {
	/**
	 * Null when the logger lookup fails. In that case LogToSLF4J drops messages and registration
	 * errors go to standard error.
	 */
	private static Logger LOG;
	/** Add a listener
	  * @param[in] listener Can be set to null */
	public static void RegisterListener(Listener listener) throws FC3Exception {
		// The listener list is static and shared by the whole process. Listeners are never
		// removed, and a null listener is ignored.
		if (listener != null)
			listeners.add(listener);
	}
	// {{{ Interfaces
	/** Handle a logging event. Every message is also logged internally
	  * using SLF4J. */
	public interface Listener extends EventListener {
		/** Handle a logging event. Every message is also logged internally
		  * using SLF4J.
		  * @return void */
		void onLogFunc(int nLogLevel, String pMessage);
	}
	// }}} Interfaces
	private static List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * The static field keeps the JNA callback reachable for as long as the class is loaded, so the
	 * native log handler never points at a collected object.
	 */
	private static SDKInterface.LogFuncInterface callback = null;
	static {
		// An unsupported OS makes the static initializer throw UnsatisfiedLinkError. The class
		// then cannot be used, and later uses fail with NoClassDefFoundError.
		switch (Platform.getOSType()) {
		case Platform.WINDOWS:
			callback = new SDKInterface.LogFuncInterface.Std() {
				@Override
				public void LogFunc(int nLogLevel, String pMessage) {
					// Each message goes to SLF4J first, then to the listeners in registration
					// order.
					LogToSLF4J(nLogLevel, pMessage);
					for (Listener listener : listeners) {
						listener.onLogFunc(nLogLevel, pMessage);
					}
				}
			};
			break;
		case Platform.LINUX:
		case Platform.ANDROID:
			callback = new SDKInterface.LogFuncInterface.Cdecl() {
				@Override
				public void LogFunc(int nLogLevel, String pMessage) {
					LogToSLF4J(nLogLevel, pMessage);
					for (Listener listener : listeners) {
						listener.onLogFunc(nLogLevel, pMessage);
					}
				}
			};
			break;
		default:
			throw new UnsatisfiedLinkError("Can't detect OS");
		}
		// The logger is looked up before the handler is registered, so a registration failure can
		// still be logged.
		LOG = null;
		try {
			LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
		}
		catch(Throwable e) { }
		// A failed registration is logged and swallowed rather than rethrown, so loading this
		// class never fails because of it.
		try {
			SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE_PROTECT().FC3SetLogHandler(callback));
		}
		catch (FC3Exception e) {
			if (LOG != null) {
				LOG.error("Exception caught in nothrow function", e);
			}
			else {
				e.printStackTrace();
			}
		}
	}
	/** @brief Nothrow function to redirect logging */
	public static void LogToSLF4J(int nLogLevel, String pMessage) {
		// Messages are dropped when LOG is null or the level is outside 0 to 3.
		if (LOG != null)
		switch (nLogLevel) {
		// These case numbers must match the LogLevel values.
		case 0: // LogLevel.LogError
			LOG.error(pMessage);
			break;
		case 1: // LogLevel.LogWarning
			LOG.warn(pMessage);
			break;
		case 2: // LogLevel.LogInfo
			LOG.info(pMessage);
			break;
		case 3: // LogLevel.LogDebug
			LOG.debug(pMessage);
			break;
		}
	}
}
