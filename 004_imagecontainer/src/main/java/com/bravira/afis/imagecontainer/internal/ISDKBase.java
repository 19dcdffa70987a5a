package com.bravira.afis.imagecontainer.internal;

import com.sun.jna.Pointer;

/**
 * Common contract for objects that wrap a native library handle.
 */
public interface ISDKBase
{
	Pointer getHandle();

	/**
	 * If the object has been created via factory function,
	 *  this function must be called when the handle is no longer 
	 *  in use.
	 */
	void close() throws Exception;
}
