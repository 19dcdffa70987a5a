/*
 * Public contract for splitting an image into segments, from either a decoded image or raw bitmap
 * bytes. As an IDisposable, an instance holds native resources until it is disposed.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.BraviraImage;
import com.bravira.common.IDisposable;
import com.bravira.common.exception.LicenseException;

import java.io.IOException;

/**
 * Instances are created by {@link SegmentationBuilder}
 */
public interface TwoPrintSegmentation extends IDisposable {

	TwoPrintSegment[] getSegments(BraviraImage image) throws LicenseException, IOException, TwoPrintSegmentationException;
	
	TwoPrintSegment[] getSegments(byte[] bitmapinfo) throws LicenseException, IOException, TwoPrintSegmentationException;

	enum TwoPrintSegmentationMode {
		/**
		 * getValue is the number written to the native SegmentationMode property: 0 for TwoPrint,
		 * 1 for Rolled.
		 */
		TwoPrint(0), Rolled(1);
		
		private final int value;
		
		private TwoPrintSegmentationMode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
}
