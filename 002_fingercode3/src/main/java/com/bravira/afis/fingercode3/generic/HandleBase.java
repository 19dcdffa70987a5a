package com.bravira.afis.fingercode3.generic;

import com.bravira.afis.fingercode3.FC3Exception;
import com.bravira.afis.fingercode3.internal.ISDKBase;
import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a native FC3 handle as a JNA pointer type, so an instance is passed straight to native
 * calls as the handle; close() or finalize() releases it.
 */
public abstract class HandleBase extends PointerType implements ISDKBase {
    private static Logger LOG = null;

    static {
        // A failed logger lookup is swallowed so class loading still succeeds; LOG then stays
        // null.
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
        } catch (Throwable t) { /*ignore*/ }
    }

    public HandleBase() {
        super();
    }

    public HandleBase(Pointer pointer) {
        setPointer(pointer);
    }

    public Pointer getHandle() {
        return getPointer();
    }

    /**
     * This method must be used carefully. It just drops the reference
     * to the current C pointer and sets the internal pointer to NULL.<br>
     * If there is no other valid reference to the handle, this
     * causes a memory leak. See close() for more details.
     */
    public void reset() {
        setPointer(Pointer.NULL);
    }

    /**
     * Closes the handle.<br>
     * <br>
     * This results in freeing of the internal resources
     * and invalidate the content of the handle.<br>
     * After calling this function, the handle is unusable.<br>
     * Any subsequent use of such a handle leads to undefined behavior.
     *
     * @throws FC3Exception
     */
    public void close() throws FC3Exception {
        // A null pointer means the handle is already closed or was reset, so a second close() does
        // nothing.
        if (getPointer() != Pointer.NULL) {
            // GenerateException throws before the pointer is cleared, so a failed destroy leaves
            // the handle in place.
            SDKWrapper.GenerateException(this,
                    SDKWrapper.INSTANCE().FC3DestroyHandle(new PointerByReference(getPointer())));
            // Clearing the pointer after a successful destroy makes later close() and finalize()
            // calls skip the native destroy.
            setPointer(Pointer.NULL);
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Frees handles never closed explicitly; exceptions are logged so super.finalize() still
        // runs.
        try {
            close();
        } catch (Exception ex) {
            LOG.error("Exception caught in finalize function", ex);
        } finally {
            super.finalize();
        }
    }

    /**
     * Retrieves the version of the DLL.
     *
     * @return The version.
     * @throws FC3Exception
     */
    public String getVersion() throws FC3Exception {
        return getProperty("Version");
    }

    /**
     * Gets a string property from the module object.<br>
     *
     * @param propertyName The property name.
     * @return The String property value.
     * @throws FC3Exception
     */
    public String getProperty(String propertyName) throws FC3Exception {
        // The first call uses an empty buffer to learn the size. ERROR_TEMPLATE_SIZE means size
        // now holds the needed byte count, e.g. 6, and the call is repeated with a 6-byte buffer.
        byte[] value = new byte[0];
        SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();

        FC3Exception.ErrorCode res = FC3Exception.ErrorCode.fromInt(
                SDKWrapper.INSTANCE().FC3GetPropertyA(this, propertyName, value, size).intValue());
        if (res == FC3Exception.ErrorCode.ERROR_TEMPLATE_SIZE) {
            value = new byte[size.getValue().intValue()];
            res = FC3Exception.ErrorCode.fromInt(
                    SDKWrapper.INSTANCE().FC3GetPropertyA(this, propertyName, value, size).intValue());
        }
        // Throws on any other status from the first call or on failure of the second call.
        SDKWrapper.GenerateException(this, res);
        // Native.toString reads the bytes up to the first NUL.
        return Native.toString(value);
    }

    /**
     * Sets a string property in the module object.
     *
     * @param propertyName  The property name.
     * @param propertyValue The String property value.
     * @throws FC3Exception
     */
    public void setProperty(String propertyName, String propertyValue) throws FC3Exception {
        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3SetPropertyA(this, propertyName, propertyValue));
    }

    /**
     * Gets a double property from the module object.<br>
     *
     * @param propertyName The property name.
     * @return The double property value.
     * @throws FC3Exception
     */
    public double getPropertyDouble(String propertyName) throws FC3Exception {
        DoubleByReference value = new DoubleByReference();

        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3GetPropertyDoubleA(this, propertyName, value));
        return value.getValue();
    }

    /**
     * Sets a double property in the module object.
     *
     * @param propertyName  The property name.
     * @param propertyValue The double property value.
     * @throws FC3Exception
     */
    public void setProperty(String propertyName, double propertyValue) throws FC3Exception {
        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3SetPropertyDoubleA(this, propertyName, propertyValue));
    }

    /**
     * Gets a long property from the module object.<br>
     *
     * @param propertyName The property name.
     * @return The long property value.
     * @throws FC3Exception
     */
    public NativeLong getPropertyLong(String propertyName) throws FC3Exception {
        // NativeLong has the width of the platform C long, 4 or 8 bytes.
        NativeLongByReference value = new NativeLongByReference();

        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3GetPropertyLongA(this, propertyName, value));
        return value.getValue();
    }

    /**
     * Sets a long property in the module object.
     *
     * @param propertyName  The property name.
     * @param propertyValue The long property value.
     * @throws FC3Exception
     */
    public void setProperty(String propertyName, NativeLong propertyValue) throws FC3Exception {
        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3SetPropertyLongA(this, propertyName, propertyValue));
    }

    /**
     * Gets a BLOB property from the module object.<br>
     *
     * @param propertyName The property name.
     * @return The buffer property value.
     * @throws FC3Exception
     */
    public byte[] getPropertyBlob(String propertyName) throws FC3Exception {
        SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();

        // A null buffer asks only for the size, which comes back with ERROR_TEMPLATE_SIZE.
        FC3Exception.ErrorCode res = FC3Exception.ErrorCode.fromInt(
                SDKWrapper.INSTANCE().FC3GetPropertyBlobA(this, propertyName, null, size).intValue());
        if (res == FC3Exception.ErrorCode.ERROR_TEMPLATE_SIZE) {
            byte[] value = new byte[size.getValue().intValue()];
            SDKWrapper.GenerateException(this,
                    SDKWrapper.INSTANCE().FC3GetPropertyBlobA(this, propertyName, value, size));
            return value;
        }
        // A failure of the size query throws; SUCCESS returns null.
        SDKWrapper.GenerateException(this, res);
        return null;
    }

    /**
     * Sets a BLOB property in the module object.
     *
     * @param propertyName  The property name.
     * @param propertyValue The buffer property value.
     * @throws FC3Exception
     */
    public void setProperty(String propertyName, byte[] propertyValue) throws FC3Exception {
        // The length is taken from the array, so a null value throws NullPointerException before
        // the native call.
        SDKWrapper.GenerateException(this,
                SDKWrapper.INSTANCE().FC3SetPropertyBlobA(this, propertyName,
                        propertyValue, new SDKInterface.size_t(propertyValue.length)));
    }
}
