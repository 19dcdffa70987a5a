package com.bravira.afis.imagecontainer;

import com.bravira.afis.imagecontainer.generic.HandleBase;
import com.bravira.afis.imagecontainer.internal.SDKInterface;
import com.bravira.afis.imagecontainer.internal.SDKWrapper;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps a native raw image handle. Every accessor reads or writes a property by its
 * string name, and the names must match the native property names exactly.
 */
public class RawImage extends HandleBase {

    static private Logger LOG = null;
    static {
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
        } catch (Throwable e) {
        }
    }

    /**
     * The pixels that RawImageConstructAttach attached, kept for as long as this image.
     */
    private Memory attached;

    public double getPelsX() throws DICException {
        return getPropertyDouble("PelsX");
    }

    public void setPelsX(double value) throws DICException {
        setProperty("PelsX", value);
    }

    public double getPelsY() throws DICException {
        return getPropertyDouble("PelsY");
    }

    public void setPelsY(double value) throws DICException {
        setProperty("PelsY", value);
    }

    public double getDpiX() throws DICException {
        return getPropertyDouble("DpiX");
    }

    public void setDpiX(double value) throws DICException {
        setProperty("DpiX", value);
    }

    public double getDpiY() throws DICException {
        return getPropertyDouble("DpiY");
    }

    public void setDpiY(double value) throws DICException {
        setProperty("DpiY", value);
    }

    /**
     * The native long is narrowed to int. Values above Integer.MAX_VALUE would wrap.
     */
    public int getPixelHeight() throws DICException {
        return (int)getPropertyLong("PixelHeight");
    }

    public int getPixelWidth() throws DICException {
        return (int)getPropertyLong("PixelWidth");
    }

    public double getMetricHeight() throws DICException {
        return getPropertyDouble("MetricHeight");
    }

    public double getMetricWidth() throws DICException {
        return getPropertyDouble("MetricWidth");
    }

    /**
     * An unrecognised native type code comes back as Float32 through the PixelType fallback.
     */
    public PixelType getType() throws DICException {
        return PixelType.fromValue((int)getPropertyLong("Type"));
    }

    public void setType(PixelType value) throws DICException {
        setProperty("Type", value.getValue());
    }

    public PixelFormat getFormat() throws DICException {
        return PixelFormat.fromValue((int)getPropertyLong("Format"));
    }

    public void setFormat(PixelFormat value) throws DICException {
        setProperty("Format", value.getValue());
    }

    /**
     * This points into native image memory. Readers must stay within getDataSize bytes, as
     * toBufferedImage does.
     */
    public Pointer getData() throws DICException {
        return getPropertyPointer("Data");
    }

    /**
     * The size is narrowed to int. RawImageHelper uses it as a Java array length.
     */
    public int getDataSize() throws DICException {
        return (int) getPropertyLong("DataSize");
    }

    public int getStride() throws DICException {
        return (int) getPropertyLong("Stride");
    }




    /**
     * This creates an empty native image. GenerateException throws on failure, so setPointer is
     * only reached with a valid handle.
     */
    public RawImage() throws DICException {
        PointerByReference pointerByReference = new PointerByReference();
        SDKWrapper.GenerateException(this, SDKWrapper.INSTANCE().DICCreateRawImage(pointerByReference));
        setPointer(pointerByReference.getValue());
    }

    /**
     * This wraps an existing native handle without creating a new one.
     */
    public RawImage(Pointer p) throws DICException {
        super(p);
    }

    /***
     * Construct raw image by using a pixel array of appropriate type,format,width,height and pels per meter
     * @param type Enum PixelType
     * @param format Enum PixelFormat
     * @param width Pixel width
     * @param height Pixel height
     * @param pelsX Pixels per meter (horizontally)
     * @param pelsY Pixels per meter (vertically)
     */
    public void RawImageConstruct(PixelType type, PixelFormat format, int width, int height, double pelsX, double pelsY) throws DICException {
       // The native return code is converted to an ErrorCode and turned into a DICException by
       // GenerateException.
       SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICRawImageConstruct(this, type.getValue(), format.getValue(),width,height,pelsX,pelsY));
    }

    /***
     * Construct raw image by copying a given data array of appropriate type,format,width,height and pels per meter
     * @param type Enum PixelType
     * @param format Enum PixelFormat
     * @param width Pixel width
     * @param height Pixel height
     * @param pelsX Pixels per meter (horizontally)
     * @param pelsY Pixels per meter (vertically)
     * @param data The image source
     * @param stride 3D Stride (dimZ * width)
     */
    public void RawImageConstructCopy(PixelType type, PixelFormat format, int width, int height, double pelsX, double pelsY, byte[] data, int stride) throws DICException {
        // The array length is passed as the buffer size. fromBufferedImage passes a stride*height
        // array, e.g. 300*100 = 30000 bytes for a 100x100 BGR image.
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICRawImageConstructCopy(this, type.getValue(), format.getValue(), width, height, pelsX, pelsY, data, new SDKInterface.size_t(data.length), stride));
    }

    /***
     * Construct raw image by attaching a given pointer to a given data id.
     * The given pointer and pointed data will not be de-allocated during ReleaseRawImage()
     * A Java array lives in native memory only for a call, so its pixels are copied once into
     * memory that this RawImage keeps, and the native image attaches to that copy.
     * @param type Enum PixelType
     * @param format Enum PixelFormat
     * @param width Pixel width
     * @param height Pixel height
     * @param pelsX Pixels per meter (horizontally)
     * @param pelsY Pixels per meter (vertically)
     * @param data The image source
     * @param stride 3D Stride (dimZ * width)
     */
    public void RawImageConstructAttach(PixelType type, PixelFormat format, int width, int height, double pelsX, double pelsY, byte[] data, int stride) throws DICException {
        attached = new Memory(data.length);
        attached.write(0, data, 0, data.length);
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICRawImageConstructAttach(this, type.getValue(), format.getValue(), width, height, pelsX, pelsY, attached, new SDKInterface.size_t(data.length), stride));
    }


    /**
     * This copies inRawImage into this image. The native handle of this object is the target.
     */
    public void RawImageClone(RawImage inRawImage) throws DICException {
        SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().DICRawImageClone(this, inRawImage));
    }


}
