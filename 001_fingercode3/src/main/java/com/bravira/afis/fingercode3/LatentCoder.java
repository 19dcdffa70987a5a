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
public class LatentCoder extends HandleBase {

    /**
     * Stays null if the logger cannot be created; code that uses it must check for null.
     */
    private static Logger LOG = null;

    static {
        // Catching Throwable keeps class loading from failing when the logging library cannot be
        // initialized.
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Receives progress from native latent coding; percentage and UserData are passed through
     * unchanged to each listener.
     */
    public interface ProgressCallBackListener extends EventListener {
        void onProgressCallBack(int percentage, Pointer UserData);
    }


    /**
     * Get coding type
     * @return coding type
     * @throws FC3Exception
     */
    public int getCodingType() throws FC3Exception {
        // The NativeLong is narrowed with intValue(), so only the low 32 bits survive where native
        // long is 64-bit.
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
     */
    public boolean getUseShapeCoding() throws FC3Exception {
        // Only a stored value of exactly 1 is reported as true; every other value is false.
        return 1 == getPropertyLong("UseShapeCoding").intValue();
    }

    /**
     * Set UseShapeCoding
     * @param val UseShapeCoding
     * @throws FC3Exception on error
     */
    public void setUseShapeCoding(boolean val) throws FC3Exception {
        // Written as 1 or 0, matching the getter's test for 1.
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
     * Get ReplaceMinutiae
     * @return ReplaceMinutiae
     * @throws FC3Exception on error
     */
    public boolean getReplaceMinutiae() throws FC3Exception {
        // The Replace flags read true only for exactly 1; any other stored value is false.
        return 1 == getPropertyLong("ReplaceMinutiae").intValue();
    }

    /**
     * Set ReplaceMinutiae
     * @param val ReplaceMinutiae
     * @throws FC3Exception on error
     */
    public void setReplaceMinutiae(boolean val) throws FC3Exception {
        // Flags are always written as 1 or 0 so they round-trip through their getters.
        setProperty("ReplaceMinutiae", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get EnrichMinutiaeMetadata
     * @return EnrichMinutiaeMetadata
     * @throws FC3Exception on error
     */
    public boolean getEnrichMinutiaeMetadata() throws FC3Exception {
        return 1 == getPropertyLong("EnrichMinutiaeMetadata").intValue();
    }

    /**
     * Set EnrichMinutiaeMetadata
     * @param val EnrichMinutiaeMetadata
     * @throws FC3Exception on error
     */
    public void setEnrichMinutiaeMetadata(boolean val) throws FC3Exception {
        // Written as 1 or 0 so the getter, which checks for 1, reads back the same value.
        setProperty("EnrichMinutiaeMetadata", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get ReplaceCores
     * @return ReplaceCores
     * @throws FC3Exception on error
     */
    public boolean getReplaceCores() throws FC3Exception {
        return 1 == getPropertyLong("ReplaceCores").intValue();
    }

    /**
     * Set ReplaceCores
     * @param val ReplaceCores
     * @throws FC3Exception on error
     */
    public void setReplaceCores(boolean val) throws FC3Exception {
        setProperty("ReplaceCores", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get ReplaceDeltas
     * @return ReplaceDeltas
     * @throws FC3Exception on error
     */
    public boolean getReplaceDeltas() throws FC3Exception {
        return 1 == getPropertyLong("ReplaceDeltas").intValue();
    }

    /**
     * Set ReplaceDeltas
     * @param val ReplaceDeltas
     * @throws FC3Exception on error
     */
    public void setReplaceDeltas(boolean val) throws FC3Exception {
        setProperty("ReplaceDeltas", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get ReplaceTemplateQuality
     * @return ReplaceTemplateQuality
     * @throws FC3Exception on error
     */
    public boolean getReplaceTemplateQuality() throws FC3Exception {
        return 1 == getPropertyLong("ReplaceTemplateQuality").intValue();
    }

    /**
     * Set ReplaceTemplateQuality
     * @param val ReplaceTemplateQuality
     * @throws FC3Exception on error
     */
    public void setReplaceTemplateQuality(boolean val) throws FC3Exception {
        setProperty("ReplaceTemplateQuality", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get ReplaceShapeData
     * @return ReplaceShapeData
     * @throws FC3Exception on error
     */
    public boolean getReplaceShapeData() throws FC3Exception {
        return 1 == getPropertyLong("ReplaceShapeData").intValue();
    }

    /**
     * Set ReplaceShapeData
     * @param val ReplaceShapeData
     * @throws FC3Exception on error
     */
    public void setReplaceShapeData(boolean val) throws FC3Exception {
        setProperty("ReplaceShapeData", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get ReplacePatchDescriptor
     * @return ReplacePatchDescriptor
     * @throws FC3Exception on error
     */
    public boolean getReplacePatchDescriptor() throws FC3Exception {
        return 1 == getPropertyLong("ReplacePatchDescriptor").intValue();
    }

    /**
     * Set ReplacePatchDescriptor
     * @param val ReplacePatchDescriptor
     * @throws FC3Exception on error
     */
    public void setReplacePatchDescriptor(boolean val) throws FC3Exception {
        setProperty("ReplacePatchDescriptor", val ? new NativeLong(1) : new NativeLong(0));
    }

    /**
     * Get FingerPosition
     * @return FingerPosition
     * @throws FC3Exception on error
     */
    public int getFingerPosition() throws FC3Exception {
        // Narrowed to int from NativeLong; bits above 32 are dropped.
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
        // Uses the generic getProperty and converts the result with TemplateFormat.fromValue.
        return TemplateFormat.fromValue(getProperty("Format"));
    }

    /**
     * Set Format
     * @param val Format
     * @throws FC3Exception on error
     */
    public void setFormat(TemplateFormat val) throws FC3Exception {
        // A null val throws NullPointerException before reaching native code.
        setProperty("Format", val.getValue());
    }



    /**
     * Holding the callback in a field keeps it from being garbage collected; JNA invalidates a
     * collected callback that native code still holds.
     */
    private List<LatentCoder.ProgressCallBackListener> listeners = new ArrayList<LatentCoder.ProgressCallBackListener>();
    private SDKInterface.ProgressCallBackInterface callback = null;
    public void RegisterListener(LatentCoder.ProgressCallBackListener listener) throws FC3Exception {
        // Null listeners are skipped, yet the native callback is still installed on the first
        // call. Duplicates are notified once per registration.
        if (null != listener)
            listeners.add(listener);

        // Registration with native code happens once per instance; later listeners are seen
        // through the live list the callback iterates.
        if (null == callback) {

            // Linux and Android use the cdecl callback type, Windows the stdcall one; the type
            // must match the native library's convention.
            switch (Platform.getOSType()) {
                case Platform.LINUX:
                case Platform.ANDROID:
                    callback = new SDKInterface.ProgressCallBackInterface.Cdecl() {
                        public void ProgressCallBack(int percentage, Pointer UserData) {
                            for (LatentCoder.ProgressCallBackListener listener : listeners)
                                listener.onProgressCallBack(percentage, UserData);
                        }
                    };
                    break;

                case Platform.WINDOWS:
                    callback = new SDKInterface.ProgressCallBackInterface.Std() {
                        public void ProgressCallBack(int percentage, Pointer UserData) {
                            for (LatentCoder.ProgressCallBackListener listener : listeners)
                                listener.onProgressCallBack(percentage, UserData);
                        }
                    };
                    break;

                default:
                    // Other operating systems get an UnsatisfiedLinkError; the listener was
                    // already added to the list before this is thrown.
                    throw new UnsatisfiedLinkError("Can't detect OS");
            }
            // Registers through the same native progress setter as Encoder, passing this
            // LatentCoder as the handle and Pointer.NULL as user data.
            SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeSetProgressCallBack(this, callback, Pointer.NULL));
        }
    }

    /**
     * The handle comes back through an out parameter. If GenerateException throws, setPointer
     * never runs and no handle is stored.
     */
    public LatentCoder() throws FC3Exception {
        PointerByReference outHandle = new PointerByReference();
        SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateLatentCoder(outHandle));
        setPointer(outHandle.getValue());
    }

    /**
     * Wraps an already existing native handle.
     */
    public LatentCoder(Pointer ptr_) throws FC3Exception {
        super(ptr_);
    }

    /**
     * Encodes image using regionOfInterest. The result is a new Template that native code fills
     * in.
     */
    public Template LatentEncode(RawImage image, RawImage regionOfInterest) throws FC3Exception, DICException {
        Template result = new Template();
        // The numeric return code is converted to an ErrorCode before GenerateException checks it.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3LatentEncodeImage(this, image, regionOfInterest, result));
        return result;
    }

    /**
     * Takes an existing template plus the image and region of interest; native code writes its
     * output into a separate new Template.
     */
    public Template LatentEnrich(RawImage image, Template template, RawImage regionOfInterest) throws FC3Exception, DICException {
        Template result = new Template();
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3LatentEnrichImage(this, image, template, regionOfInterest, result));
        return result;
    }
}
