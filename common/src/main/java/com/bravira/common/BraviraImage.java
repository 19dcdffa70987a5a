package com.bravira.common;

import java.awt.image.BufferedImage;

/**
 * An image handed to and returned by the segmentation libraries.
 */
public class BraviraImage {

	private final BufferedImage image;

	public BraviraImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}
}
