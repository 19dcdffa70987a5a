/*
 * Draws 300 x 400 gray fingerprint-like images: inside an ellipse, rings of ridges around a random
 * centre are cut by 25 round breaks; outside the ellipse the image is white. `finger` wraps `draw`
 * as a 500 dpi RawImage for the coders. The same seed gives the same pixels, since all drawing
 * comes from `Random(seed)` and StrictMath.
 */
package com.bravira.afis.fingercode3;

import com.bravira.afis.imagecontainer.RawImage;
import com.bravira.afis.imagecontainer.RawImageHelper;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * Fingerprint-like images for the tests: an oval of ridges curving around a centre, with breaks
 * in them; each seed draws its own pattern.
 */
public class Fingers {

	public static final int WIDTH = 300, HEIGHT = 400;

	public static BufferedImage draw(int seed, int ridge, int valley) {
		Random random = new Random(seed);
		// The centre falls between 35% and 65% of each side, and the ridge period between 8 and 11
		// pixels.
		double cx = WIDTH * (0.35 + 0.3 * random.nextDouble()), cy = HEIGHT * (0.35 + 0.3 * random.nextDouble());
		double period = 8 + 3 * random.nextDouble(), warp = 0.002 + 0.004 * random.nextDouble();
		double[][] breaks = new double[25][];
		for (int k = 0; k < breaks.length; k++)
			breaks[k] = new double[] { WIDTH * (0.15 + 0.7 * random.nextDouble()), HEIGHT * (0.15 + 0.7 * random.nextDouble()) };
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				// The ellipse has semi-axes of 126 and 184 pixels around the image centre.
				double ex = (x - WIDTH / 2.0) / (WIDTH * 0.42), ey = (y - HEIGHT / 2.0) / (HEIGHT * 0.46);
				int v = 255;
				if (ex * ex + ey * ey < 1) {
					// Scaling y by 1.3 makes the rings oval, and the warp term bends them by
					// quadrant.
					double d = StrictMath.hypot(x - cx, (y - cy) * 1.3) + warp * (x - cx) * (y - cy);
					// The sign of the sine chooses ridge or valley, so each band is half a period
					// wide.
					v = StrictMath.sin(2 * Math.PI * d / period) > 0 ? ridge : valley;
					for (double[] b : breaks)
						if (StrictMath.hypot(x - b[0], y - b[1]) < 4)
							v = valley;
				}
				raster.setSample(x, y, 0, v);
			}
		return image;
	}

	public static BufferedImage draw(int seed) {
		// The default is dark ridges at 40 on light valleys at 220.
		return draw(seed, 40, 220);
	}

	public static RawImage raw(BufferedImage image) throws Exception {
		// The image is tagged 500 dpi on both axes.
		return RawImageHelper.fromBufferedImage(image, 500, 500);
	}

	public static RawImage finger(int seed) throws Exception {
		return raw(draw(seed));
	}
}
