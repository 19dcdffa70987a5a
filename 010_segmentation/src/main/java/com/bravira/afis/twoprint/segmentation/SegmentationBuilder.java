/*
 * Public way to obtain a segmentation, using either the native default mode or a chosen one. The
 * caller owns the result and gives back its native handle and library reference through dispose.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.exception.LicenseException;

public class SegmentationBuilder {

	private SegmentationBuilder() {}

	public static TwoPrintSegmentation createTwoPrintSegmentation() throws LicenseException, TwoPrintSegmentationException {
		return new Segmentation();
	}

	public static TwoPrintSegmentation createTwoPrintSegmentation(final TwoPrintSegmentation.TwoPrintSegmentationMode segmentationMode) throws LicenseException, TwoPrintSegmentationException {
		return new Segmentation(segmentationMode);
	}
}
