/*
 * Wraps a native fourprint segmentation library through JNA. The constructor initializes the
 * library and creates one session handle, which every later call passes via handle.getValue(). A
 * caller first gives a DIB image to a getSegmentationCount overload, which segments it in that
 * session and returns the finger count. getSegmentedFingerprint then reads one finger's image,
 * plate position, rectangle and hand from the same session. Each native return code goes through
 * FourprintSegmentationExceptionBuilder.checkError, and dispose releases the handle and
 * uninitializes the library.
 */
package com.bravira.afis.fourprint.segmentation;

import com.bravira.afis.fourprint.segmentation.cwrap.BraviraFourprintSegmentation2Library;
import com.bravira.afis.fourprint.segmentation.exception.FourprintSegmentationExceptionBuilder;
import com.bravira.common.BraviraImage;
import com.bravira.common.IDisposable;
import com.bravira.common.exception.BraviraException;
import com.bravira.common.jna.SizeT;
import com.bravira.common.jna.SizeTByReference;
import com.bravira.common.util.BITMAPINFOHEADER;
import com.bravira.common.util.DibUtil;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Facade for the BraviraFourprintSegmentation2Library. Provides utility methods to
 * handle the calls to the native interface.
 */
public class FourprintSegmentation implements IDisposable
{
	/**
	 * Set to null by dispose. The other methods use it without a check, so calls made after
	 * dispose throw NullPointerException.
	 */
	private BraviraFourprintSegmentation2Library fpSegLib;
    /**
     * Native session handle. FS2CreateSegmentation fills it, and its value is passed to every
     * per-session call.
     */
    private final PointerByReference handle;

    public FourprintSegmentation() throws BraviraException
    {
    	this.fpSegLib = BraviraFourprintSegmentation2Library.INSTANCE;
        // The library must be initialized before the handle is created. checkError stops the
        // constructor if either step fails.
        FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2Initialize(""));
        this.handle = new PointerByReference(new IntByReference().getPointer());
        FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2CreateSegmentation(this.handle));
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Routes garbage collection through dispose. The null check in dispose prevents a second
        // release when dispose was already called directly.
        this.dispose();
        super.finalize();
    }

    @Override
    public void dispose()
    {
        if (this.fpSegLib != null)
        {
        	// The handle is destroyed before the library is uninitialized, which is the reverse of
        	// the constructor's order.
        	fpSegLib.FS2DestroyHandle(this.handle);
        	fpSegLib.FS2Uninitialize();
        	this.fpSegLib = null; // don't accept accesses anymore
        }
    }

    /**
     * Get the count of finger images which where segmented.
     * @param pImage  pointer to the image bitmap
     *                (
     *                 - at the beginning of the memory block a BITMAPINFOHEADER-structure must follow,
     *                 - followed by the pixel color data
     *                )
     * @return        count of segmented fingers
     */
    public int getSegmentationCount(Pointer pImage) throws BraviraException {
        //complete BIH size (BITMAPINFOHEADER + pixel color data)
        byte[] bihBytes = new byte[BITMAPINFOHEADER.SIZE];
        // Copies only the header out of native memory, so that its fields can give the full buffer
        // length that the native call needs.
        pImage.read(0, bihBytes, 0, BITMAPINFOHEADER.SIZE);
        BITMAPINFOHEADER bih = BITMAPINFOHEADER.readHeader(bihBytes);
        // The full DIB length is header plus palette plus pixel bytes. For example, a 40-byte
        // header, a 1024-byte palette and 250000 pixel bytes give 251064.
        int imageSize = BITMAPINFOHEADER.SIZE + bih.getPaletteSize() + bih.biSizeImage;

        IntByReference count = new IntByReference(0);
        SizeT BIHsize = new SizeT(imageSize);

        NativeLong error = fpSegLib.FS2SegmentImage(handle.getValue(),
                pImage,
                BIHsize,
                count);
        FourprintSegmentationExceptionBuilder.checkError(error);
        return count.getValue();
    }

    /**
     * Get the count of finger images which where segmented.
     * @param bitmapinfoheader the image bitmap information header
     * @return        count of segmented fingers
     */
    public int getSegmentationCount(byte[] bitmapinfoheader) throws BraviraException {
        IntBuffer count = IntBuffer.allocate(1);
        // The whole array is taken as the DIB, so it must already hold the header, the palette and
        // the pixels, in that order.
        SizeT BIHsize = new SizeT(bitmapinfoheader.length);

        NativeLong error = fpSegLib.FS2SegmentImage(handle.getValue(),
                bitmapinfoheader,
                BIHsize,
                count);
        FourprintSegmentationExceptionBuilder.checkError(error);
        // The native call writes the count into this one-slot buffer, and get() reads slot 0.
        return count.get();
    }
    
    /**
     * Get the count of finger images which where segmented.
     * @param image the image
     * @return        count of segmented fingers
     */
    public int getSegmentationCount(BraviraImage image) throws BraviraException, IOException {
    	if(image == null)
    		throw new IllegalArgumentException("parameter image is null");
    	
    	// Converts the image to a DIB byte array and passes it to the byte[] overload, which
    	// segments it in the shared session.
    	byte[] imageData = DibUtil.convertImageToByteArray(image);
        
        return getSegmentationCount(imageData);
    }

    /**
     *
     * @param index  index of finger to be get segmented
     * @return       SegmentedFingerprint-object with properties of the segmented finger
     */
    public SegmentedFingerprint getSegmentedFingerprint(int index) throws BraviraException, IOException {	
        // Reads results from the session that getSegmentationCount filled. The first call sizes
        // its buffer from a fresh size reference. Per the interface docs, a size of 0 makes the
        // library report the size it needs.
        SizeTByReference size = new SizeTByReference();

        ByteBuffer imageBuffer = ByteBuffer.allocate(size.getValue().intValue());
        IntBuffer fpPositionBuffer = IntBuffer.allocate(1);

        NativeLong err = fpSegLib.FS2GetFingerImageExtended(handle.getValue(), index, fpPositionBuffer, imageBuffer, size);

        // On -21, the buffer is reallocated to the size the library wrote back and the call is
        // repeated, and that second result is checked. Any other code is checked at once.
        if (err.intValue() == -21) {
            imageBuffer = ByteBuffer.allocate(size.getValue().intValue());
            FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2GetFingerImageExtended(handle.getValue(),
                    index,
                    fpPositionBuffer,
                    imageBuffer,
                    size));
        } else {
            FourprintSegmentationExceptionBuilder.checkError(err);
        }

        IntBuffer xBuffer = IntBuffer.allocate(1);
        IntBuffer yBuffer = IntBuffer.allocate(1);
        IntBuffer widthBuffer = IntBuffer.allocate(1);
        IntBuffer heightBuffer = IntBuffer.allocate(1);

        // set the coordinate origin used for the finger rectangle
        FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2SetPropertyLongA(handle.getValue(),
                BraviraFourprintSegmentation2Library.FS2_PR_SEGMENTATION_COORDORIGIN,
                new NativeLong(1)));
        // The origin property is set just before this read on every call. So any origin value set
        // earlier through setPropertyLong is replaced by 1 before the rectangle is read.
        FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2GetFingerRect(handle.getValue(),
                index,
                xBuffer, yBuffer,
                widthBuffer, heightBuffer));

        NativeLongByReference hand = new NativeLongByReference();
        // The hand property takes no finger index, so every finger from one segmentation gets the
        // same hand value.
        FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2GetPropertyLongA(handle.getValue(),
                BraviraFourprintSegmentation2Library.FS2_PR_SEGMENTATION_HAND,
                hand));

        int fingerPosition = fpPositionBuffer.get();
        // Uses the native number as an index into values(). This works only because each
        // constant's value equals its ordinal. A number outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        SegmentedFingerprint.HandPosition handPosition = SegmentedFingerprint.HandPosition.values()[hand.getValue().intValue()];
        int x = xBuffer.get();
        int y = yBuffer.get();
        int width = widthBuffer.get();
        int height = heightBuffer.get();

        // The same backing array is decoded into the image and also stored as the raw DIB bytes of
        // the result.
        BraviraImage image = DibUtil.imageFromBytes(imageBuffer.array());

        return new SegmentedFingerprint(image,
                imageBuffer.array(),
                fingerPosition,
                handPosition,
                new Rectangle(x, y, width, height));
    }

    /**
     * get version information about the fourprint segmentation library
     * @return  version info
     */
    public String getVersion() throws BraviraException {
        SizeTByReference size = new SizeTByReference();

        // Uses the same two-pass sizing as getSegmentedFingerprint. Here the result of either pass
        // is checked by the single checkError call below.
        ByteBuffer version = ByteBuffer.allocate(size.getValue().intValue());
        NativeLong err = fpSegLib.FS2GetPropertyA(handle.getValue(),
                BraviraFourprintSegmentation2Library.FS2_PR_SEGMENTATION_VERSION,
                version,
                size);

        if (-21 == err.intValue()) {
            version = ByteBuffer.allocate(size.getValue().intValue());
            err = fpSegLib.FS2GetPropertyA(handle.getValue(),
                    BraviraFourprintSegmentation2Library.FS2_PR_SEGMENTATION_VERSION,
                    version,
                    size);
        }
        FourprintSegmentationExceptionBuilder.checkError(err);
        // Native.toString decodes the bytes up to the first NUL, so unused space at the end of the
        // buffer is dropped.
        return Native.toString(version.array());
    }

    /**
     * Property names are the FS2_PR_ constants of the library interface. The value is converted to
     * NativeLong, whose width depends on the platform.
     */
    public void setPropertyLong(String property, long value) throws BraviraException {
        FourprintSegmentationExceptionBuilder.checkError(
                fpSegLib.FS2SetPropertyLongA(handle.getValue(), property, new NativeLong(value))
        );
    }

    public long getPropertyLong(String property) throws BraviraException {
        NativeLongByReference value = new NativeLongByReference();
        FourprintSegmentationExceptionBuilder.checkError(
                fpSegLib.FS2GetPropertyLongA(handle.getValue(), property, value)
        );
        // Widens the platform-sized native value to a Java long.
        return value.getValue().longValue();
    }

    public String getProperty(String property)throws BraviraException {
        SizeTByReference size = new SizeTByReference();

        // Uses the same two-pass read as getVersion, but for any property name. The result is the
        // text up to the first NUL.
        ByteBuffer buffer = ByteBuffer.allocate(size.getValue().intValue());
        NativeLong err = fpSegLib.FS2GetPropertyA(handle.getValue(),
                property,
                buffer,
                size);

        if (-21 == err.intValue()) {
            buffer = ByteBuffer.allocate(size.getValue().intValue());
            FourprintSegmentationExceptionBuilder.checkError(fpSegLib.FS2GetPropertyA(handle.getValue(),
                    property,
                    buffer,
                    size));
        } else {
            FourprintSegmentationExceptionBuilder.checkError(err);
        }

        return Native.toString(buffer.array());
    }
}
