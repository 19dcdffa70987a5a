/*
 * Reads one result of a segmentation run through this object's own native segment handle. Each
 * method first loads segment number index from the given segmentation handle into that handle with
 * TSGetSegment, then queries it. The handle therefore holds only the segment most recently
 * requested, and every call starts by reloading it.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.BraviraImage;
import com.bravira.common.exception.LicenseException;
import com.bravira.common.jna.SizeTByReference;
import com.bravira.common.util.DibUtil;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.awt.Rectangle;
import java.io.IOException;

class Segment extends SegmentationBase {

	/**
	 * The base constructor has already taken a library reference. If creating the handle fails,
	 * disposeAfterFailure gives back that reference, and the handle if one was made, before the
	 * exception is rethrown.
	 */
	public Segment() throws LicenseException, TwoPrintSegmentationException {
		super();
		NativeLong error = getNativeApi().TSCreateSegmentHandle(handle);
		try {
			generateException(error);
		} catch (TwoPrintSegmentationException | LicenseException e) {
			disposeAfterFailure();
			throw e;
		}
	}

	/**
	 * Reads the bitmap in two passes: the first TSGetBitmap call passes no buffer so the library
	 * reports the size in size. The bytes are then decoded into an image by DibUtil.
	 */
	public BraviraImage getImage(Pointer handle, int index) throws TwoPrintSegmentationException, IOException, LicenseException {
		byte[] imageData = null;
		SizeTByReference size = new SizeTByReference();
		generateException(getNativeApi().TSGetSegment(handle, index, this.getHandle()));
		NativeLong retVal = getNativeApi().TSGetBitmap(this.getHandle(), imageData, size);
		// -21 means the buffer was too small. The array is then allocated to exactly the reported
		// size and the call is repeated. Any other failure is thrown.
		if (-21 /* not enough space */ == retVal.intValue()) {
			imageData = new byte[size.getValue().intValue()];
			generateException(getNativeApi().TSGetBitmap(this.getHandle(), imageData, size));
		} else {
			generateException(retVal);
		}
		return DibUtil.imageFromBytes(imageData);
	}
	
	/**
	 * Follows the same load and size-then-fill steps as getImage, but returns the bytes undecoded,
	 * so Segmentation can keep both the raw data and the decoded image.
	 */
	public byte[] getRawImage(Pointer handle, int index) throws TwoPrintSegmentationException, IOException, LicenseException {
		byte[] imageData = null;
		SizeTByReference size = new SizeTByReference();
		generateException(getNativeApi().TSGetSegment(handle, index, this.getHandle()));
		NativeLong retVal = getNativeApi().TSGetBitmap(this.getHandle(), imageData, size);
		if (-21 /* not enough space */ == retVal.intValue()) {
			imageData = new byte[size.getValue().intValue()];
			generateException(getNativeApi().TSGetBitmap(this.getHandle(), imageData, size));
		} else {
			generateException(retVal);
		}
		return imageData;
	}

	/**
	 * Reads the segment's x, y, Width and Height long properties. Each value is cast to int, so
	 * values outside the int range wrap. Coordinates follow the CoordinateOrigin that Segmentation
	 * sets on its handle.
	 */
	public Rectangle getImageDimension(Pointer handle, int index) throws LicenseException, TwoPrintSegmentationException {
		LongByReference x = new LongByReference(0);
		LongByReference y = new LongByReference(0);
		LongByReference width = new LongByReference(0);
		LongByReference height = new LongByReference(0);
		generateException(getNativeApi().TSGetSegment(handle, index, this.getHandle()));
		generateException(getNativeApi().TSGetPropertyLongA(getHandle(), TwoPrintSegmentationApi.xPos, x));
		generateException(getNativeApi().TSGetPropertyLongA(getHandle(), TwoPrintSegmentationApi.yPos, y));
		generateException(getNativeApi().TSGetPropertyLongA(getHandle(), TwoPrintSegmentationApi.width, width));
		generateException(getNativeApi().TSGetPropertyLongA(getHandle(), TwoPrintSegmentationApi.height, height));
		return new Rectangle((int) x.getValue(), (int) y.getValue(), (int) width.getValue(), (int) height.getValue());
	}
}
