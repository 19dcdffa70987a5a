package com.bravira.afis.imagecontainer;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides convenience methods for converting between RawImages and Java image buffers or files.
 */
public class RawImageHelper {

    static private Logger LOG = null;
    static {
        try {
            LOG = LoggerFactory.getLogger("com.bravira.afis.imagecontainer");
        } catch (Throwable e) {
        }
    }
    /**
     * Loads a file and returns as RawImage
     *
     * @param filename The filename
     * @return A new RawImage with the loaded file
     */
    public static RawImage fromFile(String filename) throws DICException, IOException {
        File file = new File(filename);
        // The file length is narrowed to int. For an empty file the buffer is empty and read
        // returns 0, not -1, so no IOException is thrown here.
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            // Close errors are ignored so that an error from the read itself is what propagates.
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (IOException ignored) {
            }
        }

        Decoder decoder = new Decoder();
        try {
            return decoder.Decode(buffer);
        }  finally  {
            decoder.close();
        }
    }
    /**
     * Encodes a RawImage in BMP, Jpeg, Jpeg2000, PNG or WSQ format and saves it to a given location
     *
     * @param rawImage RawImage to save to file
     * @param format Which format should be used for saving the file (WSQ for any other format)
     * @param path Path where the file is saved
     */
    public static void toFile(RawImage rawImage, ImageFormat format, String path) throws DICException, IOException {

        Encoder encoder;
        // Every format not listed, including Unknown, Jpeg2000Codestream and WSQ, is encoded as
        // WSQ.
        switch (format) {
            case BMP:
                encoder = new EncoderBmp();
                break;
            case Jpeg:
                encoder = new EncoderJpeg();
                break;
            case Jpeg2000File:
                encoder = new EncoderJpeg2000();
                break;
            case PNG:
                encoder = new EncoderPng();
                break;
            default:
                encoder = new EncoderWsq();
                break;
        }
        // Encoding finishes before the file is opened, so an encoding failure never creates or
        // truncates the file.
        byte[] buffer = encoder.Encode(rawImage);
        FileOutputStream fstream = null;
        try {
            fstream = new FileOutputStream(path);
            fstream.write(buffer);
        } finally {
            try {
                if (fstream != null) {
                    fstream.close();
                }
            } catch (IOException e) {
                // A close failure is logged, not thrown, so a completed write is not reported as
                // failed.
                LOG.error("Exception caught in nothrow function",e);
            }
        }
    }
    /**
     * Create a RawImage from a BufferedImage.
     *
     * Note: This function is only available in the Java JRE.
     *
     * @param image The BufferedImage object holding the image. Requires the raster data to be BGR or ABGR order.
     * @param dpiX The horizontal resolution
     * @param dpiY The vertical resolution
     * @return The new RawImage with image data from the BufferedImage.
     */
    public static RawImage fromBufferedImage(BufferedImage image, double dpiX, double dpiY) throws DICException, UnsupportedOperationException {
        // These casts require a byte-backed raster with a ComponentSampleModel. Any other raster
        // throws ClassCastException before the transfer-type check below.
        byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        ComponentSampleModel sm= ((ComponentSampleModel)image.getRaster().getSampleModel());
        int[] offsets = sm.getBandOffsets();
        // Offsets {2,1,0} mean bytes in B,G,R order, and {3,2,1,0} mean A,B,G,R. Other band
        // counts, such as one gray band, pass unchecked.
        if(offsets.length==3) {
            if(offsets[0]!=2 || offsets[1] != 1 || offsets[2] != 0){
                throw new UnsupportedOperationException("The band offsets are in an unsupported order. Must be BGR or ABGR");
            }
        } else if(offsets.length==4) {
            if (offsets[0] != 3 || offsets[1] != 2 || offsets[2] != 1 || offsets[3] != 0) {
                throw new UnsupportedOperationException("The band offsets are in an unsupported order. Must be BGR or ABGR");
            }
        }
        // The stride may exceed width*bands. Only scanlineLength bytes of each row are copied, and
        // the padding in bufferFlipped stays zero.
        int stride = sm.getScanlineStride();
        int scanlineLength = sm.getWidth()*sm.getNumBands();
        int height = sm.getHeight();
        // For example, a 100x50 BGR image with stride 300 needs 300*50 = 15000 bytes.
        byte[] bufferFlipped = new byte[stride*height];
        // Rows are written in reverse order. toBufferedImage applies the same flip, so a round
        // trip restores the original row order.
        flipImage(bgr, bufferFlipped, scanlineLength, stride, height);
        RawImage rawImage = new RawImage();

        if (image.getColorModel().getTransferType() != DataBuffer.TYPE_BYTE) {
            throw new UnsupportedOperationException("The image data type " + image.getColorModel().getTransferType() + " is not supported by this conversion algorithm.");
        }
        int colorType = image.getColorModel().getColorSpace().getType();
        switch (colorType) {
            case ColorSpace.TYPE_RGB:
            case ColorSpace.CS_sRGB:
                if (image.getColorModel().hasAlpha()) {
                    // ABGR pixels are rotated in place to BGRA before the copy, because the BGRA
                    // format expects alpha last.
                    swapAlphaChannel(bufferFlipped);
                    // The Java scanline stride is passed on, because bufferFlipped rows use that
                    // same stride.
                    rawImage.RawImageConstructCopy(PixelType.UInt8, PixelFormat.BGRA, image.getWidth(), image.getHeight(), toPelsPerMeter(dpiX), toPelsPerMeter(dpiY), bufferFlipped, sm.getScanlineStride());
                } else {
                    rawImage.RawImageConstructCopy(PixelType.UInt8, PixelFormat.BGR, image.getWidth(), image.getHeight(), toPelsPerMeter(dpiX), toPelsPerMeter(dpiY), bufferFlipped, sm.getScanlineStride());
                }
                break;
            case ColorSpace.TYPE_GRAY:
            case ColorSpace.CS_GRAY:
                rawImage.RawImageConstructCopy(PixelType.UInt8, PixelFormat.Gray, image.getWidth(), image.getHeight(), toPelsPerMeter(dpiX), toPelsPerMeter(dpiY), bufferFlipped, sm.getScanlineStride());
                break;
            default:
                throw new UnsupportedOperationException("The color space type " + colorType + " is not supported by this conversion algorithm.");
        }
        return rawImage;
    }



    /**
     * Converts the given RawImage to a Java BufferedImage.
     * <p/>
     * Currently only 8 bit gray, BGR and BGRA formats are supported.
     * <p/>
     * Note: This function is only available in the Java JRE.
     *
     * @param rawImage The RawImage to convert.
     * @return The BufferedImage with the converted RawImage's data.
     */
    public static BufferedImage toBufferedImage(RawImage rawImage) throws DICException, UnsupportedOperationException {
        // Only 8-bit samples are converted. Other types throw before any raster is built.
        if (rawImage.getType() != PixelType.UInt8) {
            throw new UnsupportedOperationException();
        }
        BufferedImage image = null;
        WritableRaster raster =  null;
        // The channel count sets the bytes copied per row in the flip below.
        int channels = 1;
        switch (rawImage.getFormat()) {
            case Gray: {
                // The raster takes the native stride as its scanline stride, so its buffer lines
                // up row for row with the native data.
                raster = Raster.createInterleavedRaster(
                        DataBuffer.TYPE_BYTE,
                        rawImage.getPixelWidth(),
                        rawImage.getPixelHeight(),
                        rawImage.getStride(),
                        1, new int[]{0,}, new Point(0, 0));
                ColorModel colorModel = new ComponentColorModel(
                        ColorSpace.getInstance(ColorSpace.CS_GRAY),
                        new int[]{8},
                        false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE
                );
                image =  new BufferedImage(colorModel,raster,false,null);
                break;
            }
            case BGR: {
                channels = 3;
                // Band offsets {2,1,0} put R at byte 2 and B at byte 0, matching BGR memory order.
                raster = Raster.createInterleavedRaster(
                        DataBuffer.TYPE_BYTE,
                        rawImage.getPixelWidth(),
                        rawImage.getPixelHeight(),
                        rawImage.getStride(),
                        3, new int[]{2, 1, 0}, new Point(0, 0));
                ColorModel colorModel = new ComponentColorModel(
                        ColorSpace.getInstance(ColorSpace.CS_sRGB),
                        new int[]{8,8,8},
                        false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE
                );
                image = new BufferedImage(colorModel,raster,false,null);
                break;
            }
            case BGRA: {
                channels = 4;
                // Offsets {2,1,0,3} keep alpha in the fourth byte, matching BGRA memory order.
                raster = Raster.createInterleavedRaster(
                        DataBuffer.TYPE_BYTE,
                        rawImage.getPixelWidth(),
                        rawImage.getPixelHeight(),
                        rawImage.getStride(),
                        4, new int[]{2, 1, 0, 3}, new Point(0, 0));
                // The model has alpha and it is not premultiplied.
                ColorModel colorModel = new ComponentColorModel(
                        ColorSpace.getInstance(ColorSpace.CS_sRGB),
                        new int[]{8,8,8,8},
                        true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE
                );
                image = new BufferedImage(colorModel,raster,false,null);
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        byte[] buffer = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // DataSize bytes are copied from native memory and the rows are flipped. Each row copies
        // width*channels bytes, e.g. 640*3 = 1920.
        flipImage(rawImage.getData().getByteArray(0,rawImage.getDataSize()),buffer,rawImage.getPixelWidth()*channels,rawImage.getStride(),rawImage.getPixelHeight());
        return image;
    }

    /**
     * One inch is 0.0254 m, so 1/0.0254 ≈ 39.37. For example, 500 dpi gives 19685 pels per meter.
     */
    private static double toPelsPerMeter(double dpi) {
        return dpi * 39.37;
    }

    /**
     * Each stride-sized source row is copied to its mirrored row. The source must hold no more
     * than height rows, or j goes negative and arraycopy throws. With stride 300 and height 2, j
     * runs 300 then 0.
     */
    private static void flipImage(byte[] source, byte[] destination, int scanlineLength, int stride, int height) {
        int i = 0;
        int j = stride * (height-1);
        while(i < source.length){

            System.arraycopy(source, i,destination, j, scanlineLength);

            i+=stride;
            j-=stride;
        }

    }

    // Moves the first byte of each 4-byte pixel to the end (ABGR -> BGRA)
    private static void swapAlphaChannel(byte[] buffer) {
        // The buffer length must be a multiple of 4, or buffer[i+3] is out of bounds. Stride
        // padding bytes are rotated along with the pixels.
        for (int i =0; i < buffer.length; i+=4) {
            byte alpha  = buffer[i];
            buffer[i] = buffer[i+1];
            buffer[i+1] = buffer[i+2];
            buffer[i+2] = buffer[i+3];
            buffer[i+3] = alpha;
        }
    }

}
