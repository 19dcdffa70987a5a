/*
 * Read-only view of one segment found: its image, its position rectangle and its raw bitmap bytes.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.BraviraImage;

import java.awt.Rectangle;

public interface TwoPrintSegment {
	
	BraviraImage getImage();

	Rectangle getRectangle();
	
	byte[] getRawImageData();
}
