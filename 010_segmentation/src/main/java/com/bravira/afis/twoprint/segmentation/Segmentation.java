/*
 * Segments a whole bitmap and turns each segment found into a SegmentData. The image overload
 * converts its argument to DIB bytes and passes them to the byte-array overload. That overload
 * segments through this object's handle, reads Count, and then uses one temporary Segment to fetch
 * each raw bitmap and rectangle by index.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.BraviraImage;
import com.bravira.common.exception.LicenseException;
import com.bravira.common.jna.SizeT;
import com.bravira.common.util.DibUtil;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.LongByReference;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Segmentation extends SegmentationBase implements TwoPrintSegmentation {
	
	/**
	 * Creates the segmentation handle and sets CoordinateOrigin to 1 before any segmenting. On
	 * failure it releases what was acquired and rethrows.
	 */
	public Segmentation() throws LicenseException, TwoPrintSegmentationException {
		super();
		try {
			generateException(getNativeApi().TSCreateSegmentationHandle(handle));
			generateException(getNativeApi().TSSetPropertyLongA(getHandle(), TwoPrintSegmentationApi.coordinateOrigin, new NativeLong(1)));
		} catch (TwoPrintSegmentationException | LicenseException e) {
			disposeAfterFailure();
			throw e;
		}
	}

	/**
	 * this() has already created the handle, so if setting the mode fails, disposeAfterFailure
	 * destroys that handle and gives back the library reference.
	 */
	public Segmentation(final TwoPrintSegmentationMode segmentationMode) throws LicenseException, TwoPrintSegmentationException {
		this();
		try {
			generateException(getNativeApi().TSSetPropertyLongA(getHandle(), TwoPrintSegmentationApi.segmentationMode, new NativeLong(segmentationMode.getValue())));
		} catch (TwoPrintSegmentationException | LicenseException e) {
			disposeAfterFailure();
			throw e;
		}
	}

	@Override
	public TwoPrintSegment[] getSegments(BraviraImage image) throws IOException, TwoPrintSegmentationException, LicenseException {
		return getSegments(DibUtil.convertImageToByteArray(image));
	}

	@Override
	public TwoPrintSegment[] getSegments(byte[] bitmapinfoheader) throws TwoPrintSegmentationException, LicenseException, IOException {
		List<SegmentData> twoPrints = new ArrayList<SegmentData>();
		// The results stay in this object's native handle, and Count and every segment are read
		// back from it.
		generateException(getNativeApi().TSSegmentBitmap(this.getHandle(), bitmapinfoheader, new SizeT(bitmapinfoheader.length)));
		LongByReference count = new LongByReference(0);
		generateException(getNativeApi().TSGetPropertyLongA(this.getHandle(), TwoPrintSegmentationApi.count, count));
		Segment seg = new Segment();
		try {
			// Count is cast to int. A count of 0 skips the loop and yields an empty array.
			for (int i = 0; i < (int) count.getValue(); i++) {
				byte[] rawImage = seg.getRawImage(this.getHandle(), i);
				BraviraImage image = DibUtil.imageFromBytes(rawImage);
				Rectangle rect = seg.getImageDimension(this.getHandle(), i);
				twoPrints.add(new SegmentData(image, rawImage, rect));
			}
		} finally {
			// Runs even when reading a segment throws, so the temporary handle and its library
			// reference are always released.
			seg.dispose();
		}
		return twoPrints.toArray(new SegmentData[0]);
	}
}
