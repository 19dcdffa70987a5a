/*
 * Checks two-print segmentation on synthetic slaps from Plates.draw. Two prints side by side give
 * two segments close to the drawn rectangles, a rolled print gives one, a blank plate gives none,
 * and bytes that are not a bitmap are refused with a message. Segmentation objects come from
 * SegmentationBuilder and are disposed at the end of each test.
 */
package com.bravira.afis.twoprint.segmentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravira.afis.twoprint.segmentation.TwoPrintSegmentation.TwoPrintSegmentationMode;
import com.bravira.common.BraviraImage;
import com.bravira.common.Plates;
import com.bravira.common.util.DibUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TwoPrintSegmentationTest {

	/**
	 * On a 560 x 400 plate, LEFT spans x 50 to 210 and RIGHT spans x 330 to 500, leaving a
	 * 120-pixel gap between them.
	 */
	static final Rectangle LEFT = new Rectangle(50, 40, 160, 320), RIGHT = new Rectangle(330, 60, 170, 300);

	@Test
	public void twoPrintsSideBySideGiveTwoSegments() throws Exception {
		TwoPrintSegmentation segmentation = SegmentationBuilder.createTwoPrintSegmentation();
		TwoPrintSegment[] segments = segmentation.getSegments(Plates.draw(560, 400, LEFT, RIGHT));
		assertEquals(2, segments.length);
		Rectangle[] drawn = { LEFT, RIGHT };
		for (int i = 0; i < 2; i++) {
			Rectangle rectangle = segments[i].getRectangle();
			// Segments come left to right, and each must lie within 10 pixels of its drawn
			// rectangle.
			assertTrue(rectangle + " around " + drawn[i], Plates.around(rectangle, drawn[i], 10));
			BufferedImage image = segments[i].getImage().getBufferedImage();
			assertEquals(rectangle.width, image.getWidth());
			assertEquals(rectangle.height, image.getHeight());
			// the segment's middle line holds the print's ridges, its corner the white ground
			assertEquals(255, image.getRaster().getSample(0, 0, 0));
			assertTrue(image.getRaster().getSample(rectangle.width / 2, rectangle.height / 2, 0) < 255);
		}
		// The same plate passed as bitmap bytes through DibUtil must give byte-identical raw data
		// for the second segment.
		TwoPrintSegment[] again = segmentation.getSegments(DibUtil.convertImageToByteArray(Plates.draw(560, 400, LEFT, RIGHT)));
		assertArrayEquals(segments[1].getRawImageData(), again[1].getRawImageData());
		// a slap read from an RGBA or a 16-bit gray PNG
		for (int type : new int[] { BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_USHORT_GRAY }) {
			BufferedImage other = new BufferedImage(560, 400, type);
			Graphics2D graphics = other.createGraphics();
			graphics.drawImage(Plates.draw(560, 400, LEFT, RIGHT).getBufferedImage(), 0, 0, null);
			graphics.dispose();
			// RGBA and 16-bit gray copies of the plate must still give two segments.
			assertEquals(2, segmentation.getSegments(new BraviraImage(other)).length);
		}
		segmentation.dispose();
		// A second dispose call must not throw.
		segmentation.dispose();
	}

	@Test
	public void aRolledPrintGivesOneSegmentAndABlankImageNone() throws Exception {
		TwoPrintSegmentation rolled = SegmentationBuilder.createTwoPrintSegmentation(TwoPrintSegmentationMode.Rolled);
		Rectangle print = new Rectangle(60, 80, 420, 260);
		TwoPrintSegment[] segments = rolled.getSegments(Plates.draw(560, 400, print));
		assertEquals(1, segments.length);
		assertTrue(Plates.around(segments[0].getRectangle(), print, 10));
		// A plate drawn with no print gives an empty array, not an exception.
		assertEquals(0, rolled.getSegments(Plates.draw(560, 400)).length);
		rolled.dispose();
	}

	@Test
	public void bytesThatAreNoBitmapAreRefused() throws Exception {
		TwoPrintSegmentation segmentation = SegmentationBuilder.createTwoPrintSegmentation();
		try {
			// ASCII text fails the bitmap header check, and the exception carries that reason as
			// its message.
			segmentation.getSegments("no bitmap at all, none".getBytes("ASCII"));
			fail("no bitmap was refused");
		} catch (TwoPrintSegmentationException e) {
			assertEquals("Bitmap header size not supported", e.getMessage());
		}
		segmentation.dispose();
	}
}
