/*
 * Contract for objects that expose a native JNA handle and must be closed.
 */
package com.bravira.afis.nistqualitycheck.internal;

import com.sun.jna.Pointer;

public interface ISDKBase
{
	public Pointer getHandle();
	public void close() throws Exception;
}
