/*
 * Contract for wrappers that expose a native handle pointer and can release it.
 */
package com.bravira.afis.fingercode3.internal;

import com.sun.jna.Pointer;

public interface ISDKBase {

    public Pointer getHandle();

    public void close() throws Exception;

}
