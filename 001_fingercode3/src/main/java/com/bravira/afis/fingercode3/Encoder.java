package com.bravira.afis.fingercode3;

import com.bravira.afis.fingercode3.generic.HandleBase;
import com.bravira.afis.fingercode3.internal.SDKInterface;
import com.bravira.afis.fingercode3.internal.SDKWrapper;
import com.bravira.afis.imagecontainer.DICException;
import com.bravira.afis.imagecontainer.RawImage;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that generates fingerprint templates from source images
 */
public class Encoder extends HandleBase {

    /**
     * Stays null if the logger cannot be created, so any use must check for null first.
     */
    private static Logger LOG = null;

    static {
        // Catching Throwable also covers errors such as a missing logging binding, so loading this
        // class never fails because of logging.
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * percentage and UserData are forwarded unchanged from the native progress callback to every
     * registered listener.
     */
    public interface ProgressCallBackListener extends EventListener {
        void onProgressCallBack(int percentage, Pointer UserData);
    }

    /**
     * Get coding type
     * @return coding type
     * @throws FC3Exception on error
     */
    public int getCodingType() throws FC3Exception {
        // The native value arrives as a NativeLong; intValue() keeps only the low 32 bits where
        // native long is 64-bit.
        return getPropertyLong("CodingType").intValue();
    }

    /**
     * Set coding type
     * @param val coding type
     * @throws FC3Exception on error
     */
    public void setCodingType(int val) throws FC3Exception {
        setProperty("CodingType", new NativeLong(val));
    }

    /**
     * Get UseShapeCoding
     * @return UseShapeCoding
     * @throws FC3Exception on error
     */
    public boolean getUseShapeCoding() throws FC3Exception {
        // Only exactly 1 reads as true; any other value, including other nonzero ones, reads as
        // false.
        return 1 == getPropertyLong("UseShapeCoding").intValue();
    }

    /**
     * Set UseShapeCoding
     * @param val UseShapeCoding
     * @throws FC3Exception on error
     */
    public void setUseShapeCoding(boolean val) throws FC3Exception {
        // Stored as 1 or 0 so that the getter, which tests for 1, reads back the same value.
        setProperty("UseShapeCoding", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get UsePatchDescriptor
     * @return UsePatchDescriptor
     * @throws FC3Exception on error
     */
    public boolean getUsePatchDescriptor() throws FC3Exception {
        return 1 == getPropertyLong("UsePatchDescriptor").intValue();
    }

    /**
     * Set UsePatchDescriptor
     * @param val UsePatchDescriptor
     * @throws FC3Exception on error
     */
    public void setUsePatchDescriptor(boolean val) throws FC3Exception {
        setProperty("UsePatchDescriptor", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get UseMinutiaeFilter
     * @return UseMinutiaeFilter
     * @throws FC3Exception on error
     */
    public boolean getUseMinutiaeFilter() throws FC3Exception {
        return 1 == getPropertyLong("UseMinutiaeFilter").intValue();
    }

    /**
     * Set UseMinutiaeFilter
     * @param val UseMinutiaeFilter
     * @throws FC3Exception on error
     */
    public void setUseMinutiaeFilter(boolean val) throws FC3Exception {
        setProperty("UseMinutiaeFilter", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get MinutiaeFilterThreshold
     * @return MinutiaeFilterThreshold
     * @throws FC3Exception on error
     */
    public short getMinutiaeFilterThreshold() throws FC3Exception {
        // The cast keeps only the low 16 bits; for example, 70000 would read back as 4464.
        return (short) getPropertyLong("MinutiaeFilterThreshold").intValue();
    }

    /**
     * Set MinutiaeFilterThreshold
     * @param val MinutiaeFilterThreshold
     * @throws FC3Exception on error
     */
    public void setMinutiaeFilterThreshold(short val) throws FC3Exception {
        // A short widens with its sign, so a negative threshold reaches native code as a negative
        // long.
        setProperty("MinutiaeFilterThreshold", new NativeLong(val));
    }

    /**
     * Get MinutiaeFilterMinMinutia
     * @return MinutiaeFilterMinMinutia
     * @throws FC3Exception on error
     */
    public int getMinutiaeFilterMinMinutia() throws FC3Exception {
        return getPropertyLong("MinutiaeFilterMinMinutia").intValue();
    }

    /**
     * Set MinutiaeFilterMinMinutia
     * @param val MinutiaeFilterMinMinutia
     * @throws FC3Exception on error
     */
    public void setMinutiaeFilterMinMinutia(int val) throws FC3Exception {
        setProperty("MinutiaeFilterMinMinutia", new NativeLong(val));
    }

    /**
     * Get LimitMinutiaPerCm2
     * @return LimitMinutiaPerCm2
     * @throws FC3Exception on error
     */
    public short getLimitMinutiaPerCm2() throws FC3Exception {
        return (short) getPropertyLong("LimitMinutiaPerCm2").intValue();
    }

    /**
     * Set LimitMinutiaPerCm2
     * @param val LimitMinutiaPerCm2
     * @throws FC3Exception on error
     */
    public void setLimitMinutiaPerCm2(short val) throws FC3Exception {
        setProperty("LimitMinutiaPerCm2", new NativeLong(val));
    }

    /**
     * Get UseCoreDeltaDetection
     * @return UseCoreDeltaDetection
     * @throws FC3Exception on error
     */
    public boolean getUseCoreDeltaDetection() throws FC3Exception {
        return 1 == getPropertyLong("UseCoreDeltaDetection").intValue();
    }

    /**
     * Set UseCoreDeltaDetection
     * @param val UseCoreDeltaDetection
     * @throws FC3Exception on error
     */
    public void setUseCoreDeltaDetection(boolean val) throws FC3Exception {
        setProperty("UseCoreDeltaDetection", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get FingerPosition
     * @return FingerPosition
     * @throws FC3Exception on error
     */
    public int getFingerPosition() throws FC3Exception {
        return getPropertyLong("FingerPosition").intValue();
    }

    /**
     * Set FingerPosition
     * @param val FingerPosition
     * @throws FC3Exception on error
     */
    public void setFingerPosition(int val) throws FC3Exception {
        setProperty("FingerPosition", new NativeLong(val));
    }

    /**
     * Get FingerPositionSet
     * @return FingerPositionSet
     * @throws FC3Exception on error
     */
    public int getFingerPositionSet() throws FC3Exception {
        return getPropertyLong("FingerPositionSet").intValue();
    }

    /**
     * Set FingerPositionSet
     * @param val FingerPositionSet
     * @throws FC3Exception on error
     */
    public void setFingerPositionSet(int val) throws FC3Exception {
        setProperty("FingerPositionSet", new NativeLong(val));
    }

    /**
     * Get ImpressionType
     * @return ImpressionType
     * @throws FC3Exception on error
     */
    public int getImpressionType() throws FC3Exception {
        return getPropertyLong("ImpressionType").intValue();
    }

    /**
     * Set ImpressionType
     * @param val ImpressionType
     * @throws FC3Exception on error
     */
    public void setImpressionType(int val) throws FC3Exception {
        setProperty("ImpressionType", new NativeLong(val));
    }

    /**
     * Get CaptureEquipmentCertification
     * @return CaptureEquipmentCertification
     * @throws FC3Exception on error
     */
    public int getCaptureEquipmentCertification() throws FC3Exception {
        return getPropertyLong("CaptureEquipmentCertification").intValue();
    }

    /**
     * Set CaptureEquipmentCertification
     * @param val CaptureEquipmentCertification
     * @throws FC3Exception on error
     */
    public void setCaptureEquipmentCertification(int val) throws FC3Exception {
        setProperty("CaptureEquipmentCertification", new NativeLong(val));
    }

    /**
     * Get CaptureDeviceTypeID
     * @return CaptureDeviceTypeID
     * @throws FC3Exception on error
     */
    public int getCaptureDeviceTypeID() throws FC3Exception {
        return getPropertyLong("CaptureDeviceTypeID").intValue();
    }

    /**
     * Set CaptureDeviceTypeID
     * @param val CaptureDeviceTypeID
     * @throws FC3Exception on error
     */
    public void setCaptureDeviceTypeID(int val) throws FC3Exception {
        setProperty("CaptureDeviceTypeID", new NativeLong(val));
    }

    /**
     * Get MinutiaeMinCount
     * @return MinutiaeMinCount
     * @throws FC3Exception on error
     */
    public int getMinutiaeMinCount() throws FC3Exception {
        return getPropertyLong("MinutiaeMinCount").intValue();
    }

    /**
     * Set MinutiaeMinCount
     * @param val MinutiaeMinCount
     * @throws FC3Exception on error
     */
    public void setMinutiaeMinCount(int val) throws FC3Exception {
        setProperty("MinutiaeMinCount", new NativeLong(val));
    }

    /**
     * Get MinutiaeMaxCount
     * @return MinutiaeMaxCount
     * @throws FC3Exception on error
     */
    public int getMinutiaeMaxCount() throws FC3Exception {
        return getPropertyLong("MinutiaeMaxCount").intValue();
    }

    /**
     * Set MinutiaeMaxCount
     * @param val MinutiaeMaxCount
     * @throws FC3Exception on error
     */
    public void setMinutiaeMaxCount(int val) throws FC3Exception {
        setProperty("MinutiaeMaxCount", new NativeLong(val));
    }

    /**
     * Get MinutiaeSort
     * @return MinutiaeSort
     * @throws FC3Exception on error
     */
    public int getMinutiaeSort() throws FC3Exception {
        return getPropertyLong("MinutiaeSort").intValue();
    }

    /**
     * Set MinutiaeSort
     * @param val MinutiaeSort
     * @throws FC3Exception on error
     */
    public void setMinutiaeSort(int val) throws FC3Exception {
        setProperty("MinutiaeSort", new NativeLong(val));
    }

    /**
     * Get MaxSize
     * @return MaxSize
     * @throws FC3Exception on error
     */
    public int getMaxSize() throws FC3Exception {
        return getPropertyLong("MaxSize").intValue();
    }

    /**
     * Set MaxSize
     * @param val MaxSize
     * @throws FC3Exception on error
     */
    public void setMaxSize(int val) throws FC3Exception {
        setProperty("MaxSize", new NativeLong(val));
    }

    /**
     * Get Format
     * @return Format
     * @throws FC3Exception on error
     */
    public TemplateFormat getFormat() throws FC3Exception {
        // Read through the generic getProperty rather than getPropertyLong, then mapped by
        // TemplateFormat.fromValue.
        return TemplateFormat.fromValue(getProperty("Format"));
    }

    /**
     * Set Format
     * @param val Format
     * @throws FC3Exception on error
     */
    public void setFormat(TemplateFormat val) throws FC3Exception {
        // A null val throws NullPointerException before any native call.
        setProperty("Format", val.getValue());
    }

    /**
     * The callback object is kept in a field so it stays reachable while native code may call it.
     * JNA drops a callback once it is garbage collected.
     */
    private List<Encoder.ProgressCallBackListener> listeners = new ArrayList<Encoder.ProgressCallBackListener>();
    private SDKInterface.ProgressCallBackInterface callback = null;
    public void RegisterListener(Encoder.ProgressCallBackListener listener) throws FC3Exception {
        // A null listener is ignored, but the native callback is still installed on the first
        // call. The same listener added twice is notified twice.
        if (null != listener)
            listeners.add(listener);

        // The native callback is registered only once per instance. Listeners added later are
        // still notified because the callback walks the live list.
        if (null == callback) {

            // The callback type must match the native calling convention: cdecl on Linux and
            // Android, stdcall on Windows.
            switch (Platform.getOSType()) {
                case Platform.LINUX:
                case Platform.ANDROID:
                    callback = new SDKInterface.ProgressCallBackInterface.Cdecl() {
                        public void ProgressCallBack(int percentage, Pointer UserData) {
                            for (Encoder.ProgressCallBackListener listener : listeners)
                                listener.onProgressCallBack(percentage, UserData);
                        }
                    };
                    break;

                case Platform.WINDOWS:
                    callback = new SDKInterface.ProgressCallBackInterface.Std() {
                        public void ProgressCallBack(int percentage, Pointer UserData) {
                            for (Encoder.ProgressCallBackListener listener : listeners)
                                listener.onProgressCallBack(percentage, UserData);
                        }
                    };
                    break;

                default:
                    // On any other OS this throws an Error rather than FC3Exception, after the
                    // listener has already been added.
                    throw new UnsatisfiedLinkError("Can't detect OS");
            }
            // Pointer.NULL is passed as user data. On failure, callback stays set, so later calls
            // will not retry the registration.
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeSetProgressCallBack(this, callback, Pointer.NULL));
        }
    }

    /**
     * The native handle is returned through an out parameter. If creation fails, GenerateException
     * throws and setPointer is never reached.
     */
    public Encoder() throws FC3Exception {
        PointerByReference outHandle = new PointerByReference();
        SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateEncoder(outHandle));
        setPointer(outHandle.getValue());
    }

    /**
     * Wraps an existing native handle instead of creating a new encoder.
     */
    public Encoder(Pointer ptr_) throws FC3Exception {
        super(ptr_);
    }

    /**
     * Generates a template from source image (from fingerprint)
     *
     * @param image source image
     * @return template
     * @throws FC3Exception on error
     * @throws DICException
     */
    public Template Encode(RawImage image) throws FC3Exception, DICException {
        // A fresh Template is allocated here and filled in by native code.
        Template result = new Template();
        // The native return value is a number; it is mapped to an ErrorCode first, and
        // GenerateException throws on error.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeImage(this, image, result));
        return result;
    }
}
