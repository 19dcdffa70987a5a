package com.bravira.common;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Images of prints for the segmentation tests: dark ridged ovals on white.
 */
public class Plates {

	/** Each oval is given by its bounding box. */
	public static BraviraImage draw(int width, int height, Rectangle... ovals) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int v = 255;
				for (Rectangle o : ovals) {
					double ex = (x + 0.5 - o.getCenterX()) / (o.width / 2.0), ey = (y + 0.5 - o.getCenterY()) / (o.height / 2.0);
					if (ex * ex + ey * ey <= 1)
						v = StrictMath.sin(2 * Math.PI * (y + 0.3 * x) / 9) > 0 ? 40 : 200;
				}
				raster.setSample(x, y, 0, v);
			}
		return new BraviraImage(image);
	}

	/** The box lies within the rectangle, which leaves at most margin pixels around it. */
	public static boolean around(Rectangle rectangle, Rectangle box, int margin) {
		return rectangle.contains(box) && rectangle.x >= box.x - margin && rectangle.y >= box.y - margin
				&& rectangle.x + rectangle.width <= box.x + box.width + margin
				&& rectangle.y + rectangle.height <= box.y + box.height + margin;
	}
}
