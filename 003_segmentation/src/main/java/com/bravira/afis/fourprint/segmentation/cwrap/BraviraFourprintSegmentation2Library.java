package com.bravira.afis.fourprint.segmentation.cwrap;

import com.bravira.common.jna.SizeT;
import com.bravira.common.jna.SizeTByReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;

public interface BraviraFourprintSegmentation2Library extends Library {

    /**
     * Loaded when the interface is first used. If the native library cannot be found, JNA throws
     * at that point instead of at a later call.
     */
    BraviraFourprintSegmentation2Library INSTANCE = Native.loadLibrary(
            "dermalogfourprintsegmentation2",
            BraviraFourprintSegmentation2Library.class);

    /**
     * Property names are passed as strings to the Get/SetProperty functions. The spelling must
     * match what the native library accepts.
     */
    String FS2_PR_SEGMENTATION_FINGERCOUNT = "FingerCount";
    String FS2_PR_SEGMENTATION_FINGER1ONPLATE = "Finger1OnPlate";
    String FS2_PR_SEGMENTATION_VERSION = "Version";
    String FS2_PR_SEGMENTATION_FINGER3ONPLATE = "Finger3OnPlate";
    String FS2_PR_SEGMENTATION_COORDORIGIN = "CoordinateOrigin";
    String FS2_PR_SEGMENTATION_FINGER4ONPLATE = "Finger4OnPlate";
    String FS2_PR_SEGMENTATION_HAND = "Hand";
    String FS2_PR_SEGMENTATION_FINGER2ONPLATE = "Finger2OnPlate";

    /**
     * Initialisation of the library
     * @param configInfoFile Optional configuration info file.
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    @Deprecated
    NativeLong FS2Initialize(Pointer configInfoFile);

    /**
     * Initialisation of the library
     * @param configInfoFile Optional configuration info file.
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2Initialize(String configInfoFile);

    /**
     * Uninitialisation of the library
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2Uninitialize();

    /**
     * Create a handle for the library
     * @param phFS2Handle Result: Created handle
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2CreateSegmentation(PointerByReference phFS2Handle);

    /**
     * Destroy the handle of the library
     * @param phFS2Handle Fingerprint segmentation library handle
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2DestroyHandle(PointerByReference phFS2Handle);

    /**
     * Calculate the fingerprint segmentation extracted from an image.
     * @param phFS2Handle  Handle of the fingerprint segmentation library session
     * @param pImage  Image which will be segmented in DIB format
     *                (
     *                at the beginning of the memory block a BITMAPINFOHEADER-structure must follow,
     *                the complete BIH size (BITMAPINFOHEADER + pixel color data) must be set in ImageSize,
     *                followed by the pixel color data from the corresponding image in the DIB format.
     *                For DIB color format structure see the Windows SDK documentation
     *                )
     * @param ImageSize Size of image in DIB format
     * @param plCount  Number of fingers found
     * @return FS2_RET_SUCCESS if success or returns an error
     */
    NativeLong FS2SegmentImage(Pointer phFS2Handle, byte[] pImage, SizeT ImageSize, IntBuffer plCount);

    /**
     * Pointer overload for image memory the caller already owns; getSegmentationCount(Pointer)
     * uses it with a size computed from the header.
     */
    NativeLong FS2SegmentImage(Pointer phFS2Handle, Pointer pImage, SizeT ImageSize, IntByReference plCount);

    /**
     * Get the extracted fingerprint segmentation
     * @param phFS2Handle  Handle of the fingerprint segmentation library session
     * @param iIndex       Index of finger
     * @param pImage       Pointer on an image in DIB format
     *                     (
     *                     at the beginning of the memory block a BITMAPINFOHEADER-structure must follow,
     *                     followed by the pixel color data from the corresponding image in the DIB format.
     *                     For DIB color format structure see the Windows SDK documentation
     *                     )
     * @param size       Size of buffer
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2GetFingerImage(Pointer phFS2Handle, int iIndex, Pointer pImage, SizeTByReference size);

    /**
     * Deprecated overloads are kept; JNA picks an overload by the Java argument types, so their
     * signatures must stay distinct.
     */
    @Deprecated
    NativeLong FS2GetFingerImageExtended(Pointer phFS2Handle,
                                         int iIndex,
                                         IntByReference Position,
                                         Pointer pImage,
                                         SizeTByReference size);

    /**
     * Get the extracted fingerprint segmentation from an image and the position of the finger
     * @param phFS2Handle  Handle of the fingerprint segmentation library session
     * @param iIndex       Index of extracted finger
     * @param Position  Position of the finger on the Flatprint plate.
     *                  Valid values: 1 to 4
     * @param pImage       Buffer for a pointer on an image in DIB format to copy the extracted
     *                     finger fingerprint image to
     * @param size       Size of buffer, if size = 0, the size of the extracted fingerprint will be returned in size
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    NativeLong FS2GetFingerImageExtended(Pointer phFS2Handle, int iIndex, IntBuffer Position, Pointer pImage, SizeTByReference size);

    /**
     * ByteBuffer overload used by getSegmentedFingerprint, so a buffer from ByteBuffer.allocate
     * can receive the finger image.
     */
    NativeLong FS2GetFingerImageExtended(Pointer phFS2Handle, int iIndex, IntBuffer Position, ByteBuffer pImage, SizeTByReference size);

    /**
     * Get the position of the rectangular area of a specified finger on the Flatprint scan plate
     * @param phFS2Handle	Handle of the fingerprint segmentation library session
     * @param iIndex	Index of finger to be get
     * @param pX	Pointer to long to copy x-Coordinate of area to
     * @param pY	Pointer to long to copy y-Coordinate of area to
     * @param pdX	Pointer to long to copy width of area to
     * @param pdY	Pointer to long to copy height of area to
     * @return FS2_RET_SUCCESS if success or error otherwise
     */
    @Deprecated
    NativeLong FS2GetFingerRect(Pointer phFS2Handle,
                                int iIndex,
                                IntByReference pX,
                                IntByReference pY,
                                IntByReference pdX,
                                IntByReference pdY);

    /**
     * IntBuffer overload used by getSegmentedFingerprint; each buffer receives one int.
     */
    NativeLong FS2GetFingerRect(Pointer phFS2Handle,
                                int iIndex,
                                IntBuffer pX, IntBuffer pY,
                                IntBuffer pdX, IntBuffer pdY);

    @Deprecated
    NativeLong FS2GetPropertyA(Pointer phFS2Handle,
                               Pointer pszPropertyName,
                               Pointer pszBuffer,
                               SizeTByReference size);

    /**
     * The A variants take narrow strings and byte buffers. The W variants below take WString and
     * CharBuffer for wide characters.
     */
    NativeLong FS2GetPropertyA(Pointer phFS2Handle,
                               String pszPropertyName,
                               ByteBuffer pszBuffer,
                               SizeTByReference size);

    @Deprecated
    NativeLong FS2GetPropertyW(Pointer phFS2Handle,
                               Pointer pszPropertyName,
                               Pointer pszBuffer,
                               SizeTByReference size);

    NativeLong FS2GetPropertyW(Pointer phFS2Handle,
                               WString pszPropertyName,
                               CharBuffer pszBuffer,
                               SizeTByReference size);

    @Deprecated
    NativeLong FS2GetPropertyLongA(Pointer phFS2Handle,
                                   Pointer pszPropertyName,
                                   NativeLongByReference pValue);

    NativeLong FS2GetPropertyLongA(Pointer phFS2Handle,
                                   String pszPropertyName,
                                   NativeLongByReference pValue);

    @Deprecated
    NativeLong FS2GetPropertyLongW(Pointer phFS2Handle,
                                   Pointer pszPropertyName,
                                   NativeLongByReference pValue);

    NativeLong FS2GetPropertyLongW(Pointer phFS2Handle,
                                   WString pszPropertyName,
                                   NativeLongByReference pValue);

    @Deprecated
    NativeLong FS2SetPropertyLongA(Pointer phFS2Handle,
                                   Pointer pszPropertyName,
                                   NativeLong Value);

    NativeLong FS2SetPropertyLongA(Pointer phFS2Handle,
                                   String pszPropertyName,
                                   NativeLong Value);

    @Deprecated
    NativeLong FS2SetPropertyLongW(Pointer phFS2Handle,
                                   Pointer pszPropertyName,
                                   NativeLong Value);

    NativeLong FS2SetPropertyLongW(Pointer phFS2Handle,
                                   WString pszPropertyName,
                                   NativeLong Value);

    /**
     * Returns a pointer, not a String, so the caller reads the text from native memory.
     */
    Pointer FS2GetErrorDescriptionA(NativeLong retValue);

    Pointer FS2GetErrorDescriptionW(NativeLong retValue);
}
