/*
 * Tests of four-finger slap segmentation on plates drawn by `Plates`: the fingers found, their
 * order, hand, rectangles and images, the pointer and byte-array inputs, and the errors. Each
 * `getSegmentationCount` call sets the state that the following `getSegmentedFingerprint` and
 * property reads refer to. `assertRefused` requires a `FourprintSegmentationException` carrying
 * the library's exact message. `dispose` is called twice in one test to show that a repeated call
 * is allowed.
 */
package com.bravira.afis.fourprint.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravira.afis.fourprint.segmentation.SegmentedFingerprint.HandPosition;
import com.bravira.afis.fourprint.segmentation.exception.FourprintSegmentationException;
import com.bravira.common.BraviraImage;
import com.bravira.common.Plates;
import com.bravira.common.util.BITMAPINFOHEADER;
import com.bravira.common.util.DibUtil;
import com.sun.jna.Memory;

import java.awt.Rectangle;

import org.junit.Test;

public class FourprintSegmentationTest {

	/** Four fingers of a right hand as the image shows it: the little finger, the shortest, on the right. */
	static final Rectangle[] RIGHT_HAND = { new Rectangle(40, 60, 110, 300), new Rectangle(200, 30, 110, 340),
			new Rectangle(360, 50, 110, 320), new Rectangle(520, 120, 100, 240) };

	interface Call {
		void run() throws Exception;
	}

	static void assertRefused(String description, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + description);
		} catch (FourprintSegmentationException e) {
			// The text must equal the library's description exactly.
			assertEquals(description, e.getMessage());
		}
	}

	@Test
	public void aSlapIsCutIntoItsFingersInOrderWithTheHand() throws Exception {
		FourprintSegmentation segmentation = new FourprintSegmentation();
		assertTrue(segmentation.getVersion().length() > 0);
		assertEquals(4, segmentation.getSegmentationCount(Plates.draw(660, 420, RIGHT_HAND)));
		assertEquals(4, segmentation.getPropertyLong("FingerCount"));
		for (int place = 1; place <= 4; place++)
			assertEquals(1, segmentation.getPropertyLong("Finger" + place + "OnPlate"));
		for (int i = 0; i < 4; i++) {
			SegmentedFingerprint finger = segmentation.getSegmentedFingerprint(i);
			// Positions count from 1 in image order, left to right.
			assertEquals(i + 1, finger.getPosition());
			assertEquals(HandPosition.RIGHT, finger.getHandPosition());
			Rectangle rectangle = finger.getRectangle();
			// The found rectangle is checked against the drawn one with `Plates.around` and 10.
			assertTrue(rectangle + " around " + RIGHT_HAND[i], Plates.around(rectangle, RIGHT_HAND[i], 10));
			assertEquals(rectangle.width, finger.getImage().getBufferedImage().getWidth());
			assertEquals(rectangle.height, finger.getImage().getBufferedImage().getHeight());
			// The raw image is a DIB with an 8-bit header.
			assertEquals(8, BITMAPINFOHEADER.readHeader(finger.getRawImage()).biBitCount);
		}
		assertEquals(1, segmentation.getPropertyLong("CoordinateOrigin"));
		// The hand property reads "1" for the right hand.
		assertEquals("1", segmentation.getProperty("Hand"));
		segmentation.dispose();
		segmentation.dispose();
	}

	@Test
	public void theHandIsTheEndOfTheShortestFingerAndTwoPrintsAreThumbs() throws Exception {
		FourprintSegmentation segmentation = new FourprintSegmentation();
		Rectangle[] left = new Rectangle[4];
		for (int i = 0; i < 4; i++)
			left[i] = new Rectangle(660 - RIGHT_HAND[3 - i].x - RIGHT_HAND[3 - i].width, RIGHT_HAND[3 - i].y, RIGHT_HAND[3 - i].width,
					RIGHT_HAND[3 - i].height);
		byte[] dib = DibUtil.convertImageToByteArray(Plates.draw(660, 420, left));
		assertEquals(4, segmentation.getSegmentationCount(dib));
		assertEquals(HandPosition.LEFT, segmentation.getSegmentedFingerprint(0).getHandPosition());

		// the pointer path: the size comes from the header
		BraviraImage thumbs = Plates.draw(660, 420, new Rectangle(60, 80, 140, 280), new Rectangle(360, 70, 120, 300));
		byte[] bytes = DibUtil.convertImageToByteArray(thumbs);
		// The DIB is copied into native memory, so that overload has to take the size from the
		// header.
		Memory memory = new Memory(bytes.length);
		memory.write(0, bytes, 0, bytes.length);
		assertEquals(2, segmentation.getSegmentationCount(memory));
		SegmentedFingerprint first = segmentation.getSegmentedFingerprint(0), second = segmentation.getSegmentedFingerprint(1);
		assertEquals(HandPosition.THUMBS, first.getHandPosition());
		assertEquals(1, first.getPosition());
		// The second print gets position 3, not 2, and place 2 reads as empty.
		assertEquals(3, second.getPosition());
		assertEquals(0, segmentation.getPropertyLong("Finger2OnPlate"));
		assertTrue(Plates.around(second.getRectangle(), new Rectangle(360, 70, 120, 300), 10));
		segmentation.dispose();
	}

	@Test
	public void errorsReachTheCallerWithTheLibrarysDescription() throws Exception {
		final FourprintSegmentation segmentation = new FourprintSegmentation();
		assertEquals(4, segmentation.getSegmentationCount(Plates.draw(660, 420, RIGHT_HAND)));
		// Indexes run from 0 to 3 after four fingers, so 4 is refused.
		assertRefused("Bad finger number", () -> segmentation.getSegmentedFingerprint(4));
		assertRefused("Bitmap header size not supported", () -> segmentation.getSegmentationCount("no bitmap at all, none".getBytes("ASCII")));
		assertRefused("Unknown parameter", () -> segmentation.getPropertyLong("Thumbs"));
		// A blank plate gives a count of 0, not an error.
		assertEquals(0, segmentation.getSegmentationCount(Plates.draw(200, 200)));
		segmentation.dispose();
	}
}
