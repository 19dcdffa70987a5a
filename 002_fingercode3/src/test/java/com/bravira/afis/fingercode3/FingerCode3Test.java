/*
 * JUnit tests of the encoder, latent coder, template, matcher, log listeners and error codes, run
 * on synthetic fingers drawn by `Fingers`. The helpers parse template bytes: a minutia count at
 * offset 41, then 8-byte records from offset 42, then a core count right after the records.
 * `assertError` runs a call and requires an `FC3Exception` with the given code. Tests that raise
 * the log level restore it in finally.
 */
package com.bravira.afis.fingercode3;

import static com.bravira.afis.fingercode3.Fingers.finger;
import static com.bravira.afis.fingercode3.Fingers.raw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravira.afis.imagecontainer.PixelFormat;
import com.bravira.afis.imagecontainer.PixelType;
import com.bravira.afis.imagecontainer.RawImage;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FingerCode3Test {

	interface Call {
		void run() throws Exception;
	}

	/**
	 * `fail` throws an AssertionError, which this catch does not take, so a call that returns
	 * normally fails the test; any other exception type also escapes.
	 */
	static void assertError(FC3Exception.ErrorCode expected, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + expected);
		} catch (FC3Exception e) {
			assertEquals(expected, e.getError());
		}
	}

	/** x, y and quality of each minutia, read from the stand-in's template layout (see stubs/fingercode3.c). */
	static int[][] minutiae(Template template) throws Exception {
		byte[] data = template.GetData();
		// The count is read as an unsigned byte, so it ranges from 0 to 255.
		int[][] m = new int[data[41] & 0xFF][];
		for (int i = 0; i < m.length; i++) {
			int at = 42 + 8 * i;
			// x and y are big-endian 16-bit values and the quality is the record's last byte; for
			// i=2 the record starts at 58, x is bytes 58–59, y is 60–61 and the quality is byte
			// 65.
			m[i] = new int[] { (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF, (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF, data[at + 7] & 0xFF };
		}
		return m;
	}

	/** The count of cores, read from the stand-in's template layout (see stubs/fingercode3.c). */
	static int cores(Template template) throws Exception {
		byte[] data = template.GetData();
		// With 20 minutiae the core count sits at 42 + 160 = 202; it is read without a mask, so it
		// is signed.
		return data[42 + 8 * (data[41] & 0xFF)];
	}

	/** A Gray mask of the fingers' size, not zero from x0 to x1. */
	static RawImage mask(int x0, int x1) throws Exception {
		byte[] pixels = new byte[Fingers.WIDTH * Fingers.HEIGHT];
		for (int y = 0; y < Fingers.HEIGHT; y++)
			Arrays.fill(pixels, y * Fingers.WIDTH + x0, y * Fingers.WIDTH + x1, (byte) 1);
		RawImage mask = new RawImage();
		// The stride equals the width, because each row is exactly one byte per pixel.
		mask.RawImageConstructCopy(PixelType.UInt8, PixelFormat.Gray, Fingers.WIDTH, Fingers.HEIGHT, 0, 0, pixels, Fingers.WIDTH);
		return mask;
	}

	@Test
	public void anEncoderMakesATemplateWithItsSettings() throws Exception {
		Encoder encoder = new Encoder();
		encoder.setFingerPosition(2);
		encoder.setImpressionType(1);
		encoder.setCaptureDeviceTypeID(7);
		encoder.setFormat(TemplateFormat.ANSI378_2004);
		encoder.setMinutiaeMaxCount(20);
		encoder.setMinutiaeSort(1);

		// Every setting made above must be carried into the template.
		Template template = encoder.Encode(finger(1));
		assertEquals(2, template.getFingerPosition());
		assertEquals(1, template.getImpressionType());
		assertEquals(7, template.getCaptureDeviceTypeID());
		assertEquals(TemplateFormat.ANSI378_2004, template.getFormat());
		assertEquals(20, template.getMinutiaeMaxCount());
		assertTrue(template.getQuality() > 50 && template.getQuality() <= 100);
		int[][] m = minutiae(template);
		assertEquals(20, m.length);
		for (int i = 1; i < m.length; i++)
			assertTrue("sorted by quality", m[i - 1][2] >= m[i][2]);

		// the same finger in colour gives the same template
		BufferedImage gray = Fingers.draw(1);
		BufferedImage bgr = new BufferedImage(gray.getWidth(), gray.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		// Copying the gray sample into all three bands gives equal B, G and R, so conversion to
		// gray restores the same pixels and the template bytes must match.
		for (int y = 0; y < gray.getHeight(); y++)
			for (int x = 0; x < gray.getWidth(); x++)
				for (int band = 0; band < 3; band++)
					bgr.getRaster().setSample(x, y, band, gray.getRaster().getSample(x, y, 0));
		assertArrayEquals(template.GetData(), encoder.Encode(raw(bgr)).GetData());

		encoder.setMaxSize(150);
		// MaxSize caps the byte length of the encoded data.
		assertTrue(encoder.Encode(finger(1)).GetData().length <= 150);
	}

	@Test
	public void fewerMinutiaeThanAskedForAreWarnedOf() throws Exception {
		final List<String> warnings = new ArrayList<String>();
		LogFunc.RegisterListener((level, message) -> {
			// The listener gets the level as an int, so it is compared with the enum's value.
			if (level == LogLevel.LogWarning.getValue())
				warnings.add(message);
		});
		Encoder encoder = new Encoder();
		encoder.Encode(finger(1));
		assertTrue(warnings.isEmpty());
		// No drawn finger yields 250 minutiae, so exactly one warning must follow with the counts
		// in its text.
		encoder.setMinutiaeMinCount(250);
		encoder.Encode(finger(1));
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0), warnings.get(0).matches("Only \\d+ minutiae encoded; at least 250 were asked for"));
	}

	@Test
	public void listenersHearTheCodersProgress() throws Exception {
		final List<Integer> heard = new ArrayList<Integer>();
		Encoder encoder = new Encoder();
		encoder.RegisterListener((progress, context) -> {
			assertNull(context);
			heard.add(progress);
		});
		encoder.Encode(finger(1));
		// Progress must come in at least two reports, strictly increasing and ending at 100.
		assertTrue(heard.size() >= 2);
		assertEquals(100, (int) heard.get(heard.size() - 1));
		for (int i = 1; i < heard.size(); i++)
			assertTrue(heard.get(i - 1) < heard.get(i));

		heard.clear();
		LatentCoder latent = new LatentCoder();
		latent.RegisterListener((progress, context) -> heard.add(progress));
		latent.LatentEncode(finger(1), null);
		assertEquals(100, (int) heard.get(heard.size() - 1));
	}

	@Test
	public void latentCodingKeepsTheRegionOfInterestAndEnrichesATemplate() throws Exception {
		LatentCoder latent = new LatentCoder();
		int half = Fingers.WIDTH / 2;
		int[][] whole = minutiae(latent.LatentEncode(finger(3), null));
		// With the left-half mask, every minutia kept must lie at x < 150.
		Template left = latent.LatentEncode(finger(3), mask(0, half));
		int[][] leftOnly = minutiae(left);
		assertTrue(leftOnly.length > 0 && leftOnly.length < whole.length);
		for (int[] m : leftOnly)
			assertTrue(m[0] < half);
		// an empty region keeps no cores either
		assertTrue(cores(latent.LatentEncode(finger(3), null)) > 0);
		assertEquals(0, cores(latent.LatentEncode(finger(3), mask(0, 0))));

		// enriched: the template's minutiae and those of the image's region
		int[][] enriched = minutiae(latent.LatentEnrich(finger(3), left, mask(half, Fingers.WIDTH)));
		assertTrue(enriched.length > leftOnly.length && enriched.length <= whole.length);
		for (int[] m : leftOnly)
			assertTrue(Arrays.stream(enriched).anyMatch(e -> e[0] == m[0] && e[1] == m[1]));

		// the image's quality and minutiae replace the template's when asked to
		Template faint = latent.LatentEncode(raw(Fingers.draw(3, 110, 150)), null);
		// By default enriching keeps the template's quality even though the image is better.
		assertEquals(faint.getQuality(), latent.LatentEnrich(finger(3), faint, null).getQuality(), 0);
		latent.setReplaceTemplateQuality(true);
		latent.setReplaceMinutiae(true);
		// With both replace flags on, the quality comes from the image and the minutiae only from
		// the right-half region.
		Template replaced = latent.LatentEnrich(finger(3), faint, mask(half, Fingers.WIDTH));
		assertTrue(replaced.getQuality() > faint.getQuality());
		for (int[] m : minutiae(replaced))
			assertTrue(m[0] >= half);
	}

	@Test
	public void templateDataGoesOutAndBackInItsFormat() throws Exception {
		Template template = new Encoder().Encode(finger(2));
		byte[] data = template.GetData();
		Template copy = new Template();
		// Reading the data back in its own format must give the same bytes; the getData/setData
		// pair is checked the same way.
		copy.SetData(data, TemplateFormat.Bravira);
		assertArrayEquals(data, copy.GetData());
		Template blob = new Template();
		blob.setData(template.getData());
		assertArrayEquals(data, blob.getData());

		// setting Format converts it
		template.setFormat(TemplateFormat.ISO19794_2_2005);
		byte[] iso = template.GetData();
		assertFalse(Arrays.equals(data, iso));
		copy.SetData(iso, TemplateFormat.ISO19794_2_2005);
		assertEquals(TemplateFormat.ISO19794_2_2005, copy.getFormat());

		// Stripped leaves out what is optional
		assertTrue(copy.getHasShapeData());
		// Stripped drops the shape data and shortens the bytes.
		copy.setSubformat(SubFormats.Stripped);
		assertEquals(SubFormats.Stripped, copy.getSubformat());
		assertFalse(copy.getHasShapeData());
		assertTrue(copy.GetData().length < iso.length);

		final byte[] corrupt = data.clone();
		// One bit flipped in byte 50, inside the second minutia record, must be detected as
		// corrupt.
		corrupt[50] ^= 1;
		assertError(FC3Exception.ErrorCode.ERROR_CORRUPT_DATA, () -> new Template().SetData(corrupt, TemplateFormat.Bravira));
		// Quality can be read but not set.
		assertError(FC3Exception.ErrorCode.ERROR_PARAM_IS_READONLY, () -> copy.setProperty("Quality", 5.0));
	}

	@Test
	public void matchingScoresOneFingerHighestWhateverTheFormats() throws Exception {
		Encoder encoder = new Encoder();
		Template a = encoder.Encode(finger(4)), again = encoder.Encode(finger(4)), other = encoder.Encode(finger(5));
		Matcher matcher = new Matcher();
		double same = matcher.Match(a, again);
		// Two encodings of one finger score 100, and another finger scores below 30.
		assertEquals(100, same, 0);
		assertTrue(matcher.Match(a, other) < 30);
		again.setFormat(TemplateFormat.MINEX_Min_A);
		Template converted = new Template();
		converted.SetData(again.GetData(), TemplateFormat.MINEX_Min_A);
		// Converting to MINEX_Min_A and reading the data back must not change the score.
		assertEquals(same, matcher.Match(a, converted), 0);
	}

	@Test
	public void theVersionIsGivenAndListenersHearTheLibrary() throws Exception {
		Matcher matcher = new Matcher();
		assertEquals(Functions.getVersion(), matcher.getVersion());
		final List<String> heard = new ArrayList<String>();
		LogFunc.RegisterListener((level, message) -> heard.add(level + " " + message));
		// The earlier level is saved so that finally can restore it whatever the test does.
		LogLevel before = Functions.getLogLevel();
		Functions.setLogLevel(LogLevel.LogInfo);
		try {
			assertEquals(LogLevel.LogInfo, Functions.getLogLevel());
			new Encoder().Encode(finger(1));
		} finally {
			Functions.setLogLevel(before);
		}
		// The info message arrives with level number 2 and gives the 300 x 400 size of the drawn
		// fingers.
		assertTrue(heard.toString(), heard.stream().anyMatch(s -> s.matches("2 Encoded a template of \\d+ minutiae from a 300 x 400 image")));
		matcher.close();
		// A second close must be harmless, and the handle reads as null afterwards.
		matcher.close();
		assertEquals(Pointer.NULL, matcher.getHandle());
	}

	@Test
	public void errorsReachTheCallerWithTheirCodes() throws Exception {
		final Encoder encoder = new Encoder();
		// "Minutiae" is unknown to both the long and the blob getters.
		assertError(FC3Exception.ErrorCode.ERROR_UNKNOWN_PARAMETER, () -> encoder.getPropertyLong("Minutiae"));
		assertError(FC3Exception.ErrorCode.ERROR_UNKNOWN_PARAMETER, () -> encoder.getPropertyBlob("Minutiae"));

		final RawImage blank = new RawImage();
		// 19685 pels per metre is 500 × 39.37, the 500 dpi used by the other images; the 200 x 200
		// image is left blank.
		blank.RawImageConstruct(PixelType.UInt8, PixelFormat.Gray, 200, 200, 19685, 19685);
		assertError(FC3Exception.ErrorCode.ERROR_BITMAP_NO_FINGER, () -> encoder.Encode(blank));
		// noise has contrast but no clear ridges
		BufferedImage noise = new BufferedImage(Fingers.WIDTH, Fingers.HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		// A fixed seed makes the noise the same on every run.
		Random random = new Random(1);
		for (int y = 0; y < Fingers.HEIGHT; y++)
			for (int x = 0; x < Fingers.WIDTH; x++)
				noise.getRaster().setSample(x, y, 0, random.nextInt(256));
		assertError(FC3Exception.ErrorCode.ERROR_BITMAP_NO_FINGER, () -> encoder.Encode(raw(noise)));

		final Template template = encoder.Encode(finger(6));
		// a MaxSize that no template fits leaves the template as it was
		byte[] data = template.GetData();
		// A refused MaxSize must leave MaxSize at 0 and the data byte for byte as before.
		assertError(FC3Exception.ErrorCode.ERROR_PARAM_OUT_OF_RANGE, () -> template.setMaxSize(10));
		assertEquals(0, template.getMaxSize());
		assertArrayEquals(data, template.GetData());
		// Bravira-format bytes read as ISO19794_2_2005 are refused.
		assertError(FC3Exception.ErrorCode.ERROR_FORMAT_NOTSUPPORTED,
				() -> new Template().SetData(template.GetData(), TemplateFormat.ISO19794_2_2005));

		final Matcher matcher = new Matcher();
		assertError(FC3Exception.ErrorCode.ERROR_TEMPLATE1_BAD, () -> matcher.Match(new Template(), template));
		// An empty template is reported as bad on whichever side it is passed.
		assertError(FC3Exception.ErrorCode.ERROR_TEMPLATE2_BAD, () -> matcher.Match(template, new Template()));

		// no native failure converts to SUCCESS: the face finder's own code, and one that no constant holds
		assertEquals(FC3Exception.ErrorCode.ERROR_FD_NO_SUBJECT_FOUND, FC3Exception.ErrorCode.fromInt(-851));
		// A code with no constant maps to ERROR_UNSPECIFIED_INTERNAL instead of SUCCESS.
		assertEquals(FC3Exception.ErrorCode.ERROR_UNSPECIFIED_INTERNAL, FC3Exception.ErrorCode.fromInt(-9999));
	}
}
