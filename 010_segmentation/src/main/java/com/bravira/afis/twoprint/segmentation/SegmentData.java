/*
 * Holds one segmentation result handed to callers: the decoded image, its rectangle and the raw
 * bitmap bytes.
 */
package com.bravira.afis.twoprint.segmentation;

import com.bravira.common.BraviraImage;

import java.awt.Rectangle;

class SegmentData implements TwoPrintSegment {

	private final BraviraImage img;
	private final Rectangle rec;
	private final byte[] rawImage;

	/**
	 * Leaves rawImage null, so getRawImageData returns null for instances built this way.
	 */
	public SegmentData(BraviraImage image, Rectangle rec) {
		this.img = image;
		this.rec = rec;
		this.rawImage = null;
	}
	
	public SegmentData(BraviraImage image, byte[] rawImage, Rectangle rec) {
		this.img = image;
		this.rec = rec;
		this.rawImage = rawImage;
	}

	@Override
	public BraviraImage getImage() {
		return img;
	}

	@Override
	public Rectangle getRectangle() {
		return rec;
	}
	
	@Override
	public byte[] getRawImageData() {
		return rawImage;
	}	
}
