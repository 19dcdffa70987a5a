/*
 * Exercises the native quality check through SDKWrapper. It covers scores for a clear, a blurred
 * and a blank print, how NFIQ 2 scores map to NFIQ classes, checks on encoded bytes, version and
 * info strings, error descriptions, the log callback and refused input. The helpers build the
 * three images and run a check, passing the native result through GenerateException so that a
 * failure arrives as NistQualityCheckException with its ErrorCode. The @BeforeClass method must
 * come before any other library call, since only the first start sees the interrupt.
 */
package com.bravira.afis.nistqualitycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravira.afis.fingercode3.Fingers;
import com.bravira.afis.imagecontainer.EncoderPng;
import com.bravira.afis.imagecontainer.PixelFormat;
import com.bravira.afis.imagecontainer.PixelType;
import com.bravira.afis.imagecontainer.RawImage;
import com.bravira.afis.nistqualitycheck.internal.SDKInterface;
import com.bravira.afis.nistqualitycheck.internal.SDKWrapper;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NistQualityCheckTest {

	// Each test class runs in a JVM of its own, so this is the library's first start: when it is
	// interrupted, it fails, and the next call, in each test below, still starts the library.
	@BeforeClass
	public static void anInterruptedStartFails() {
		// With the interrupt flag set, the start attempt inside INSTANCE() fails and reports
		// ERROR_INTERNAL.
		Thread.currentThread().interrupt();
		try {
			SDKWrapper.INSTANCE();
			fail("an interrupted start went on");
		} catch (NistQualityCheckException e) {
			assertEquals(NistQualityCheckException.ErrorCode.ERROR_INTERNAL, e.getError());
		}
	}

	static RawImage clear() throws Exception {
		return Fingers.finger(1);
	}

	static RawImage blurred() throws Exception {
		// A Gaussian blur with a 13 x 13 kernel (r = 6) and sigma 2.5. Entry i sits at column i %
		// n and row i / n, offset by r from the centre. For example, the centre i = 84 weighs
		// exp(0) = 1 and a corner weighs exp(-72 / 12.5) ≈ 0.003 before normalising. Dividing by
		// the sum makes the weights add to 1, which keeps the brightness. EDGE_NO_OP leaves the
		// 6-pixel border unblurred.
		int r = 6, n = 2 * r + 1;
		float[] kernel = new float[n * n];
		float sum = 0;
		for (int i = 0; i < kernel.length; i++)
			sum += kernel[i] = (float) StrictMath.exp(-(Math.pow(i % n - r, 2) + Math.pow(i / n - r, 2)) / (2 * 2.5 * 2.5));
		for (int i = 0; i < kernel.length; i++)
			kernel[i] /= sum;
		BufferedImage image = new ConvolveOp(new Kernel(n, n, kernel), ConvolveOp.EDGE_NO_OP, null).filter(Fingers.draw(1), null);
		return Fingers.raw(image);
	}

	static RawImage blank() throws Exception {
		// An all-zero 200 x 200 gray image has no ridges, so the tests expect class 5 and an NFIQ
		// 2 score of 0.
		RawImage blank = new RawImage();
		blank.RawImageConstruct(PixelType.UInt8, PixelFormat.Gray, 200, 200, 19685, 19685);
		return blank;
	}

	static int nfiq(RawImage image) throws Exception {
		IntByReference quality = new IntByReference();
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().NistQualityCheckImage(image, quality));
		return quality.getValue();
	}

	static int nfiq2(RawImage image) throws Exception {
		IntByReference quality = new IntByReference();
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().NistQualityCheckImageNfiq2(image, quality));
		return quality.getValue();
	}

	/**
	 * Fails the test unless the result makes GenerateException throw, and then compares the
	 * ErrorCode it carries.
	 */
	static void assertError(NistQualityCheckException.ErrorCode expected, NativeLong result) {
		try {
			SDKWrapper.GenerateException(null, result);
			fail("expected " + expected);
		} catch (NistQualityCheckException e) {
			assertEquals(expected, e.getError());
		}
	}

	@Test
	public void aClearPrintHasABetterNfiqThanABlurredOneAndABlankImageTheWorst() throws Exception {
		int clear = nfiq(clear()), blurred = nfiq(blurred());
		assertTrue(clear + " " + blurred, clear < blurred);
		assertTrue(clear <= 2);
		assertEquals(5, nfiq(blank()));
	}

	@Test
	public void nfiq2IsHigherForBetterAndInStepWithNfiq() throws Exception {
		for (RawImage image : new RawImage[] { clear(), blurred(), blank() }) {
			int q = nfiq2(image);
			assertTrue(q >= 0 && q <= 100);
			// Maps the NFIQ 2 score to the class: 80 to 100 gives 1, 60 to 79 gives 2, 40 to 59
			// gives 3, 20 to 39 gives 4, and below 20 gives 5. For example, 65 must come with
			// class 2.
			assertEquals(q >= 80 ? 1 : q >= 60 ? 2 : q >= 40 ? 3 : q >= 20 ? 4 : 5, nfiq(image));
		}
		assertTrue(nfiq2(clear()) > nfiq2(blurred()));
		assertEquals(0, nfiq2(blank()));
	}

	@Test
	public void anEncodedImageIsCheckedAsItsDecoderReadsIt() throws Exception {
		byte[] png = new EncoderPng().Encode(blurred());
		IntByReference quality = new IntByReference();
		// NistQualityCheck decodes the PNG bytes itself. The equal score shows it checks the same
		// pixels as the raw blurred image.
		SDKWrapper.GenerateException(null, SDKWrapper.INSTANCE().NistQualityCheck(png, new SDKInterface.size_t(png.length), quality));
		assertEquals(nfiq(blurred()), quality.getValue());
	}

	@Test
	public void theLibraryTellsItsVersionInfoErrorsAndLog() throws Exception {
		SDKInterface sdk = SDKWrapper.INSTANCE();
		for (boolean info : new boolean[] { false, true }) {
			SDKInterface.size_tByReference size = new SDKInterface.size_tByReference();
			// The size query passes a null buffer and gets -21 (ERROR_TEMPLATE_SIZE) with the
			// needed size written back. The second call fills a buffer of that size, and the
			// string filling all but the last byte shows the size counts the terminating NUL.
			assertEquals(-21, (info ? sdk.NistQualityCheckGetInfoA(null, size) : sdk.NistQualityCheckGetVersionA(null, size)).intValue());
			byte[] text = new byte[size.getValue().intValue()];
			SDKWrapper.GenerateException(null, info ? sdk.NistQualityCheckGetInfoA(text, size) : sdk.NistQualityCheckGetVersionA(text, size));
			assertEquals(text.length - 1, Native.toString(text).length());
		}
		// Code -3 is ERROR_NO_LICENCE; the description comes from the code alone, with no failure
		// needed.
		assertEquals("No licence is installed", sdk.NistQualityCheckGetErrorDescriptionA(new NativeLong(-3)));

		final List<String> heard = new ArrayList<String>();
		// The listener joins LogFunc's static list and stays registered for the rest of the JVM,
		// so it only records what it hears.
		LogFunc.RegisterListener((level, message) -> heard.add(level + " " + message));
		IntByReference level = new IntByReference();
		SDKWrapper.GenerateException(null, sdk.NistQualityCheckGetLogLevel(level));
		SDKWrapper.GenerateException(null, sdk.NistQualityCheckSetLogLevel(2));
		try {
			nfiq(clear());
		} finally {
			// Restores the saved log level even when the check throws.
			sdk.NistQualityCheckSetLogLevel(level.getValue());
		}
		// The listener gets the raw level and text, so an info line reads "2 Checked …" with a
		// quality out of 100.
		assertTrue(heard.toString(), heard.stream().anyMatch(s -> s.matches("2 Checked a 300 x 400 image: quality \\d+ of 100")));
	}

	@Test
	public void bytesThatAreNoImageAndANullImageAreRefused() throws Exception {
		SDKInterface sdk = SDKWrapper.INSTANCE();
		byte[] text = "no image".getBytes("ASCII");
		IntByReference quality = new IntByReference();
		assertError(NistQualityCheckException.ErrorCode.ERROR_UNKNOWN_CODEC, sdk.NistQualityCheck(text, new SDKInterface.size_t(text.length), quality));
		assertTrue(sdk.NistQualityCheckGetLastErrorMessageA().length() > 0);
		// A null image is refused as an invalid handle before any pixels are read.
		assertError(NistQualityCheckException.ErrorCode.ERROR_INVALID_HANDLE, sdk.NistQualityCheckImage(null, quality));
	}
}
