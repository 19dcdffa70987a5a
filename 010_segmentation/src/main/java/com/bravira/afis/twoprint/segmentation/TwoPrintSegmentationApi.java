package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.jna.SizeT;
import com.bravira.common.jna.SizeTByReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA mapping of the native library. Every call returns a NativeLong status that callers pass to
 * generateException.
 */
interface TwoPrintSegmentationApi extends Library {

	/**
	 * JNA loads the library once, when this interface is first initialized. If loading fails, no
	 * segmentation object can be created.
	 */
	public static final TwoPrintSegmentationApi INSTANCE = Native.loadLibrary("dermalogtwoprintsegmentation", TwoPrintSegmentationApi.class);

	/**
	 * Read from a segment handle after TSGetSegment and combined into the segment's Rectangle.
	 */
	public static final String xPos = "x";
	public static final String yPos = "y";
	public static final String width = "Width";
	public static final String height = "Height";
	/**
	 * Read from the segmentation handle after TSSegmentBitmap. Valid segment indices run from 0 to
	 * Count minus 1.
	 */
	public static final String count = "Count";

	/**
	 * Set to 1 by every Segmentation constructor.
	 */
	public static final String coordinateOrigin = "CoordinateOrigin";

	/**
	 * Set only by the Segmentation constructor that takes a mode.
	 */
	public static final String segmentationMode = "SegmentationMode";

	/******************************************************************************
	* Initialize / Release Lib
	******************************************************************************/
	/**
	* Initializes TS lib.
	*
	* @param OptionalParameters: optional parameters for initialization
	* @return return code
	*/
	NativeLong TSInitialize(String OptionalParameters);

	/**
	* Uninitializes TS lib.
	*
	* @return return code
	*/
	NativeLong TSUninitialize();

	/**
	* Creates a handle to TwoPrintSegmentation.
	*
	* @param handle: new TwoPrintSegmentation handle
	* @return return code
	*/
	NativeLong TSCreateSegmentationHandle(PointerByReference handle);

	/**
	* Creates a handle of type TwoPrint segment 
	*
	* @param handle: new TwoPrintSegment handle
	* @return return code
	*/
	NativeLong TSCreateSegmentHandle(PointerByReference handle);

	/**
	* Destroys the handle.
	*
	* @param handle: handle
	* @return return code
	*/
	NativeLong TSDestroyHandle(PointerByReference handle);

	/**
	* Sets a string property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to set
	* @param value: Property to set
	* @return return code
	*/
	NativeLong TSSetPropertyA(Pointer handle, String propertyName, String value);

	/**
	* Sets a long property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to set
	* @param value: Property to set
	* @return return code
	*/
	NativeLong TSSetPropertyLongA(Pointer handle, String propertyName, NativeLong value);

	/**
	* Sets a double property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to set
	* @param value: Property to set
	* @return return code
	*/
	NativeLong TSSetPropertyDoubleA(Pointer handle, String propertyName, DoubleByReference value);

	/**
	* Gets a string property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to retrieve
	* @param value: Property to get
	* @param valueLen: length of the 'value' buffer
	* @return return code
	*/
	NativeLong TSGetPropertyA(Pointer handle, String propertyName, byte[] value, SizeT valueLen);

	/**
	* Gets a long property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to retrieve
	* @param value: Property to get
	* @return return code
	*/
	NativeLong TSGetPropertyLongA(Pointer handle, String propertyName, LongByReference value);

	/**
	* Gets a double property
	*
	* @param handle: handle
	* @param propertyName: Name of the property to retrieve
	* @param value: Property to get
	* @return return code
	*/
	NativeLong TSGetPropertyDoubleA(Pointer handle, String propertyName, DoubleByReference value);

	/**
	* Segment a bitmap
	*
	* @param handle: handle
	* @param bmp: bitmap data
	* @param bmpLen: length of bmp
	* @return return code
	*/
	NativeLong TSSegmentBitmap(Pointer handle, byte[] bmp, SizeT bmpLen);

	/**
	* Gets a segment
	*
	* @param handle: handle
	* @param index: index starting with 0
	* @param segment: segment
	* @return return code
	*/
	NativeLong TSGetSegment(Pointer handle, int index, Pointer segment);

	/**
	* Get a bitmap
	*
	* @param handle: handle
	* @param bitmap: bitmap
	* @param bitmapLen: length of bitmap
	* @return return code
	*/
	NativeLong TSGetBitmap(Pointer handle, byte[] bitmap, SizeTByReference bitmapLen);

	/**
	* Returns an error string
	*
	* @param code: return code
	* @return error description
	*/
	String TSGetErrorDescriptionA(NativeLong code);
}
