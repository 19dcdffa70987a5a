/*
 * Wraps a native fingercode encoder handle: the no-argument constructor has the native library
 * create an encoder and stores the returned pointer in HandleBase, while the other constructor
 * adopts an existing pointer. Each getter and setter reads or writes one named native property,
 * with numbers passed as NativeLong. Encode hands this handle, a RawImage and a new Template to
 * the native encode call and returns the filled template. RegisterListener keeps Java listeners in
 * a list and installs one native progress callback that forwards each progress report to every
 * listener in that list.
 */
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
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Encoder class encodes a fingerprint into a fingercode template
 */
public class Encoder extends HandleBase {
    /**
     * Obtaining the logger is wrapped so that any Throwable leaves LOG null instead of failing
     * class initialization.
     */
    private static Logger LOG = null;

    static {
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.fingercode3");
        } catch (Throwable e) {
        }
    }  



    public int getFingerPosition()throws FC3Exception {
        // The native property value is narrowed with intValue, so only its low 32 bits reach the
        // caller.
        return getPropertyLong("FingerPosition").intValue();
    }
    public void setFingerPosition(int value)throws FC3Exception{
        setProperty("FingerPosition",new NativeLong(value));
    }

    public int getFingerPositionSet()throws FC3Exception {
        return getPropertyLong("FingerPositionSet").intValue();
    }
    public void setFingerPositionSet(int value)throws FC3Exception{
        setProperty("FingerPositionSet",new NativeLong(value));
    }

    public int getImpressionType()throws FC3Exception {
        return getPropertyLong("ImpressionType").intValue();
    }
    public void setImpressionType(int value)throws FC3Exception{
        setProperty("ImpressionType",new NativeLong(value));
    }

    public int getCaptureEquipmentCertification()throws FC3Exception {
        return getPropertyLong("CaptureEquipmentCertification").intValue();
    }
    public void setCaptureEquipmentCertification(int value)throws FC3Exception{
        setProperty("CaptureEquipmentCertification",new NativeLong(value));
    }

    public int getCaptureDeviceTypeID()throws FC3Exception {
        return getPropertyLong("CaptureDeviceTypeID").intValue();
    }
    public void setCaptureDeviceTypeID(int value)throws FC3Exception{
        setProperty("CaptureDeviceTypeID",new NativeLong(value));
    }

    public int getCodingType()throws FC3Exception {
        return getPropertyLong("CodingType").intValue();
    }
    public void setCodingType(int value)throws FC3Exception{
        setProperty("CodingType",new NativeLong(value));
    }

    public boolean getUseShapeCoding()throws FC3Exception {
        // Only a stored value of exactly 1 reads as true; 0, 2 or -1 all read as false.
        return 1 == getPropertyLong("UseShapeCoding").intValue();
    }


    public void setUseShapeCoding(boolean value)throws FC3Exception{
        // Writes 1 for true and 0 for false, the same values the getter tests for.
        setProperty("UseShapeCoding",value ? new NativeLong(1) : new NativeLong(0));
    }

    public int getMinutiaeMinCount()throws FC3Exception {
        return getPropertyLong("MinutiaeMinCount").intValue();
    }
    public void setMinutiaeMinCount(int value)throws FC3Exception{
        setProperty("MinutiaeMinCount",new NativeLong(value));
    }

    public int getMinutiaeMaxCount()throws FC3Exception {
        return getPropertyLong("MinutiaeMaxCount").intValue();
    }
    public void setMinutiaeMaxCount(int value)throws FC3Exception{
        setProperty("MinutiaeMaxCount",new NativeLong(value));
    }

    public int getMinutiaeSort()throws FC3Exception {
        return getPropertyLong("MinutiaeSort").intValue();
    }
    public void setMinutiaeSort(int value)throws FC3Exception{
        setProperty("MinutiaeSort",new NativeLong(value));
    }

    public int getMaxSize()throws FC3Exception {
        return getPropertyLong("MaxSize").intValue();
    }
    public void setMaxSize(int value)throws FC3Exception{
        setProperty("MaxSize",new NativeLong(value));
    }


    public TemplateFormat getFormat()throws FC3Exception {
        // Format is read as a raw property and mapped to an enum constant through
        // TemplateFormat.fromValue.
        return TemplateFormat.fromValue(this.getProperty("Format"));
    }
    public void setFormat(TemplateFormat format)throws FC3Exception {
        this.setProperty("Format", format.getValue());
    }

    /**
     * Shared with the callback created in RegisterListener, which walks this list on every
     * progress report.
     */
    private List<ProgressCallBackListener> listeners = new ArrayList<ProgressCallBackListener>();
    /**
     * Holds a strong reference to the callback object for as long as the encoder lives, because
     * JNA requires a callback passed to native code to stay reachable while native code may call
     * it.
     */
    private SDKInterface.ProgressCallBackInterface callback = null;

    
    /**
     * Register Listener to receive progress events from the encoder
     * 
     * @param listener listener
     * @throws FC3Exception FC3Exception
     */
    public void RegisterListener(ProgressCallBackListener listener) throws FC3Exception {
        // A null listener is not stored, but the call still goes on to install the native callback
        // if none exists yet. The same listener added twice is notified twice.
        if (listener != null) {
            listeners.add(listener);
        }

        // The native callback is installed only once, so each later call just adds its listener to
        // the list.
        if (callback != null)
            return;

        // Windows gets the stdcall variant and Linux or Android get the cdecl variant. Any other
        // OS throws UnsatisfiedLinkError after the listener has already been stored.
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
                callback = new SDKInterface.ProgressCallBackInterface.Std(){
                    @Override
                    public void ProgressCallBack(int progress, Pointer context) {
                        // Listeners are called in registration order with the progress value and
                        // context pointer exactly as native code supplies them.
                        Iterator<ProgressCallBackListener> iter = listeners.iterator();
                        while(iter.hasNext())
                        {
                            ProgressCallBackListener e = iter.next();
                            e.onProgressCallBack(progress,context);
                        }
                    }
                };
                break;
            case Platform.LINUX:
            case Platform.ANDROID:
                callback = new SDKInterface.ProgressCallBackInterface.Cdecl(){
                    @Override
                    public void ProgressCallBack(int progress, Pointer context) {
                        Iterator<ProgressCallBackListener> iter = listeners.iterator();
                        while(iter.hasNext())
                        {
                            ProgressCallBackListener e = iter.next();                                    
                            e.onProgressCallBack(progress,context);
                        }
                    }
                };
                break;
            default:
                throw new UnsatisfiedLinkError("Can't detect OS");
        }

        // The callback is registered with a null context pointer. A failing return code is thrown
        // as FC3Exception.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeSetProgressCallBack(this, callback, Pointer.NULL));    
    }

  

    /**
     * Initializes object Encoder
     * @throws FC3Exception FC3Exception
     */
    public Encoder() throws FC3Exception {
        // Receives the new native handle written by FC3CreateEncoder.
        PointerByReference data = new PointerByReference();

        // On a failing code the exception is thrown here, so setPointer is never reached and no
        // handle is stored.
        SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().FC3CreateEncoder(data));

        this.setPointer(data.getValue());
    }

    /**
     * Initializes encoder with pointer 
     * 
     * @param pointer
     *            pointer
     * @throws FC3Exception FC3Exception
     */
    public Encoder(Pointer pointer) throws FC3Exception {
        // Adopts an already created native encoder without calling FC3CreateEncoder.
        super(pointer);
    }

    /**
     * Encodes the fingerprint
     * 
     * @param image
     *            fingerprint image
     * @return the template created from the fingerprint image
     * @throws DICException DICException
     * @throws FC3Exception FC3Exception         
     */
    public Template Encode(RawImage image) throws FC3Exception, DICException {
        // A new Template is passed to the native call to be filled; if the call fails, it is
        // discarded as the exception propagates.
        Template template = new Template();

        // The result goes through ErrorCode.fromInt, which maps any unlisted failure to
        // ERROR_UNSPECIFIED_INTERNAL, so such codes throw here too.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().FC3EncodeImage(this, image, template));

        return template;
    }


   

    /**
     * Receives the progress values that the native encoder reports through the callback installed
     * by RegisterListener.
     */
    public interface ProgressCallBackListener extends EventListener {
        public void onProgressCallBack(int progress, Pointer context);
    }
    

}
