/*
 * Tests of the image container library: RawImage construction, copying, cloning and format
 * conversion, BMP and WSQ coding, file round trips, the typed property interface, logging and
 * error codes. `pattern` makes images whose pixels differ from their neighbours, so that a flipped
 * or shifted row fails `assertSamePixels`. `assertError` requires a `DICException` with the given
 * code. Resolutions go in as pels per metre, where 500 × 39.37 is 500 dpi.
 */
package com.bravira.afis.imagecontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.LongByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageContainerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An image whose every pixel differs from its neighbours, so that a flipped or shifted row shows. */
	static BufferedImage pattern(int type, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, (x * 37 + y * 101) << 24 | (x * 7 + y * 13) << 16 | (x * 11 + y * 3) << 8 | (x * 5 + y * 17) & 0xFF);
		return image;
	}

	static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals("pixel " + x + "," + y, expected.getRGB(x, y), actual.getRGB(x, y));
	}

	static void assertError(DICException.ErrorCode expected, ThrowingRunnable call) throws Exception {
		try {
			// An AssertionError from `fail` passes this catch, so a call that returns normally
			// fails the test.
			call.run();
			fail("expected " + expected);
		} catch (DICException e) {
			assertEquals(expected, e.getError());
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void rawImagesAreConstructedCopiedAndClonedWithTheirProperties() throws Exception {
		RawImage empty = new RawImage();
		empty.RawImageConstruct(PixelType.UInt8, PixelFormat.BGR, 40, 30, 500 * 39.37, 250 * 39.37);
		// BGR takes 3 bytes per pixel: 40 × 3 = 120 per row and 120 × 30 = 3600 in all,
		// zero-filled.
		assertEquals(120, empty.getStride());
		assertEquals(3600, empty.getDataSize());
		assertArrayEquals(new byte[3600], empty.getData().getByteArray(0, 3600));
		assertEquals(500, empty.getDpiX(), 1e-9);
		// Metric width is pixels divided by pels per metre, here 40 / 19685.
		assertEquals(40 / (500 * 39.37), empty.getMetricWidth(), 1e-12);
		assertEquals(30 / (250 * 39.37), empty.getMetricHeight(), 1e-12);
		empty.setDpiY(1000);
		// Setting 1000 dpi stores 1000 × 39.37 pels per metre.
		assertEquals(1000 * 39.37, empty.getPelsY(), 1e-9);

		// a stride wider than the row is kept, and the image keeps the pixels that it was given
		byte[] data = new byte[8 * 3];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		RawImage copy = new RawImage();
		copy.RawImageConstructAttach(PixelType.UInt8, PixelFormat.Gray, 6, 3, 0, 0, data, 8);
		Arrays.fill(data, (byte) 0);
		assertEquals(8, copy.getStride());
		assertEquals(6, copy.getPixelWidth());
		// After the array is cleared, byte 5 still reads 5.
		assertEquals(5, copy.getData().getByte(5));

		RawImage clone = new RawImage();
		// The clone must outlive closing the image it was cloned from.
		clone.RawImageClone(copy);
		copy.close();
		assertEquals(PixelFormat.Gray, clone.getFormat());
		assertEquals(PixelType.UInt8, clone.getType());
		// Byte 17 is row 2, column 1, with stride 8.
		assertEquals(17, clone.getData().getByte(17));

		// setting the format converts the pixels
		clone.setFormat(PixelFormat.BGR);
		assertEquals(18, clone.getStride());
		// As BGR without padding the stride is 6 × 3 = 18; gray byte 17 becomes three equal bytes
		// at 2 × 18 + 3 × 1, and the last of them, at 41, is checked.
		assertEquals(17, clone.getData().getByte(2 * 18 + 3 * 1 + 2));
	}

	@Test
	public void bmpFilesOfOtherToolsDecodeAndTheFormatIsDetected() throws Exception {
		BufferedImage gray = pattern(BufferedImage.TYPE_BYTE_GRAY, 13, 7);
		BufferedImage indexed = pattern(BufferedImage.TYPE_BYTE_INDEXED, 13, 7);
		Decoder decoder = new Decoder();
		for (BufferedImage image : new BufferedImage[] { gray, indexed }) {
			ByteArrayOutputStream bmp = new ByteArrayOutputStream();
			assertTrue(ImageIO.write(image, "bmp", bmp));
			assertEquals(ImageFormat.BMP, decoder.DetectFormat(bmp.toByteArray()));
			RawImage raw = decoder.Decode(bmp.toByteArray());
			// Indexed BMPs decode to BGR, gray ones to Gray.
			assertEquals(image == gray ? PixelFormat.Gray : PixelFormat.BGR, raw.getFormat());
			assertSamePixels(image, RawImageHelper.toBufferedImage(raw));
		}
		// what GIMP and ImageMagick write for an image with alpha: 32 bits, BI_BITFIELDS, the masks inside a V5 header
		ByteBuffer v5 = ByteBuffer.allocate(14 + 124 + 4).order(ByteOrder.LITTLE_ENDIAN);
		// Total size 142 and pixel offset 138.
		v5.put((byte) 'B').put((byte) 'M').putInt(v5.capacity()).putInt(0).putInt(14 + 124);
		// Header size 124, a 1 x 1 image, 1 plane, 32 bits, compression 3 for BI_BITFIELDS, 4
		// bytes of pixels.
		v5.putInt(124).putInt(1).putInt(1).putShort((short) 1).putShort((short) 32).putInt(3).putInt(4);
		// Resolution and colour counts are zero, then the red, green, blue and alpha masks, in the
		// same order as Java's ARGB int.
		v5.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0xFF000000);
		// An absolute put writes the pixel at offset 138, where the little-endian int lays out the
		// channels that the masks select.
		v5.putInt(14 + 124, 0x80C86432);
		// Because the masks match ARGB, getRGB must return the written int unchanged, alpha
		// included.
		assertEquals(0x80C86432, RawImageHelper.toBufferedImage(decoder.Decode(v5.array())).getRGB(0, 0));
	}

	@Test
	public void wsqIsAContainerBetweenTheWsqMarkersThatKeepsPixelsAndResolution() throws Exception {
		BufferedImage gray = pattern(BufferedImage.TYPE_BYTE_GRAY, 21, 9);
		EncoderWsq encoder = new EncoderWsq();
		encoder.setRatio(20);
		// Different x and y resolutions check that each axis survives WSQ.
		byte[] wsq = encoder.Encode(RawImageHelper.fromBufferedImage(gray, 500, 1000));
		assertEquals((byte) 0xFF, wsq[0]);
		assertEquals((byte) 0xA0, wsq[1]);
		assertEquals((byte) 0xFF, wsq[wsq.length - 2]);
		// WSQ data starts with the 0xFFA0 marker and ends with 0xFFA1.
		assertEquals((byte) 0xA1, wsq[wsq.length - 1]);

		Decoder decoder = new Decoder();
		assertEquals(ImageFormat.WSQ, decoder.DetectFormat(wsq));
		RawImage raw = decoder.Decode(wsq);
		assertEquals(500, raw.getDpiX(), 0.01);
		assertEquals(1000, raw.getDpiY(), 0.01);
		// The test requires identical pixels back even at ratio 20.
		assertSamePixels(gray, RawImageHelper.toBufferedImage(raw));
	}

	@Test
	public void imagesGoThroughFilesAndBackWithTheSamePixelsInTheSameRowOrder() throws Exception {
		// Gray, colour and colour with alpha each go through a BMP file.
		int[] types = { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR };
		for (int type : types) {
			BufferedImage image = pattern(type, 11, 5);
			String path = folder.newFile().getPath();
			RawImageHelper.toFile(RawImageHelper.fromBufferedImage(image, 500, 500), ImageFormat.BMP, path);
			// A BMP file begins with 'B'.
			assertEquals('B', Files.readAllBytes(new File(path).toPath())[0]);
			RawImage raw = RawImageHelper.fromFile(path);
			assertEquals(500, raw.getDpiX(), 0.01);
			assertSamePixels(image, RawImageHelper.toBufferedImage(raw));
		}
		BufferedImage gray = pattern(BufferedImage.TYPE_BYTE_GRAY, 11, 5);
		String wsq = folder.newFile().getPath();
		RawImageHelper.toFile(RawImageHelper.fromBufferedImage(gray, 500, 500), ImageFormat.WSQ, wsq);
		assertSamePixels(gray, RawImageHelper.toBufferedImage(RawImageHelper.fromFile(wsq)));
	}

	@Test
	public void propertiesAreEnumeratedTypedAndRanged() throws Exception {
		EncoderJpeg jpeg = new EncoderJpeg();
		// Properties are listed in this order.
		assertEquals(Arrays.asList("Version", "Cipher", "Password", "Quality", "Smoothing", "OptimizedHuffman"), jpeg.getProperties());
		assertEquals(PropertyType.eLong, jpeg.getPropertyType("Quality"));
		assertEquals(PropertyType.eString, jpeg.getPropertyType("Cipher"));
		assertEquals(PropertyAccess.eIn, jpeg.getPropertyAccess("Password"));
		assertEquals(PropertyAccess.eOut, jpeg.getPropertyAccess("Version"));
		assertEquals(PropertyAccess.eInOut, jpeg.getPropertyAccess("Quality"));
		// Starting at -1 shows whether the range call actually wrote both values.
		LongByReference min = new LongByReference(-1), max = new LongByReference(-1);
		jpeg.getPropertyRange("Quality", min, max);
		assertEquals(0, min.getValue());
		assertEquals(100, max.getValue());
		jpeg.setProperty("Quality", "80");
		assertEquals(80, jpeg.getQuality());
		jpeg.setProperty("Smoothing", 30L);
		assertEquals("30", jpeg.getProperty("Smoothing"));
		// A long property has no value names.
		assertTrue(jpeg.getProperties("Quality").isEmpty());

		EncoderWsq wsq = new EncoderWsq();
		DoubleByReference low = new DoubleByReference(), high = new DoubleByReference();
		wsq.getPropertyRange("Ratio", low, high);
		assertEquals(7, low.getValue(), 0);
		// The WSQ ratio range is 7 to 1000, so the 1001 refused below is just out of range.
		assertEquals(1000, high.getValue(), 0);
		wsq.setProperty("Ratio", 12.5);
		assertEquals(12.5, wsq.getPropertyDouble("Ratio"), 0);

		Decoder decoder = new Decoder();
		// Enum properties list their value names.
		assertEquals(Arrays.asList("Off", "On", "Default"), decoder.getProperties("Recover"));
		decoder.setProperty("Recover", "On");
		assertEquals(Recover.On, decoder.getRecover());
		assertEquals(PropertyType.eEnum, decoder.getPropertyType("Recover"));

		RawImage raw = new RawImage();
		raw.RawImageConstruct(PixelType.UInt8, PixelFormat.Gray, 2, 2, 0, 0);
		assertEquals(PropertyType.ePointer, raw.getPropertyType("Data"));
		assertTrue(raw.getProperties("Type").containsAll(Arrays.asList("UInt8", "UInt16", "Float32")));
		assertEquals("Gray", raw.getProperty("Format"));
		// Setting Format as a long takes the enum's value.
		raw.setProperty("Format", (long) PixelFormat.BGRA.getValue());
		assertEquals(PixelFormat.BGRA, raw.getFormat());
	}

	@Test
	public void theVersionIsGivenAndListenersHearTheLibrary() throws Exception {
		assertEquals(new EncoderBmp().getVersion(), Functions.getVersion());
		assertTrue(Functions.getVersion().length() > 0);
		final List<String> heard = new ArrayList<String>();
		LogFunc.RegisterListener(new LogFunc.Listener() {
			public void onLogFunc(int level, String message) {
				heard.add(level + " " + message);
			}
		});
		LogLevel before = Functions.getLogLevel();
		byte[] bmp = new EncoderBmp().Encode(RawImageHelper.fromBufferedImage(pattern(BufferedImage.TYPE_BYTE_GRAY, 3, 3), 500, 500));
		// At the default level, encoding reports nothing to the listener.
		assertTrue(heard.isEmpty());
		Functions.setLogLevel(LogLevel.LogInfo);
		try {
			assertEquals(LogLevel.LogInfo, Functions.getLogLevel());
			new Decoder().Decode(bmp);
			// At info level, exactly one message is heard, decoding the 3 x 3 BMP, at level 2.
			assertEquals(1, heard.size());
			assertTrue(heard.get(0), heard.get(0).startsWith("2 Decoded a 3 x 3 BMP image"));
		} finally {
			Functions.setLogLevel(before);
		}
	}

	@Test
	public void errorsReachTheCallerWithTheirCodes() throws Exception {
		final RawImage closed = new RawImage();
		closed.close();
		// A second close is allowed; using the closed image gives ERROR_INVALID_HANDLE.
		closed.close();
		assertError(DICException.ErrorCode.ERROR_INVALID_HANDLE, () -> closed.getPixelWidth());

		final RawImage color = RawImageHelper.fromBufferedImage(pattern(BufferedImage.TYPE_3BYTE_BGR, 4, 4), 500, 500);
		assertError(DICException.ErrorCode.ERROR_UNKNOWN_PARAMETER, () -> color.getPropertyLong("Colour"));
		assertError(DICException.ErrorCode.ERROR_UNKNOWN_PARAMETER, () -> color.getProperties("Colour"));
		// PixelWidth can be read but not set.
		assertError(DICException.ErrorCode.ERROR_PARAM_IS_READONLY, () -> color.setProperty("PixelWidth", 5L));
		assertError(DICException.ErrorCode.ERROR_WSQ_GRAYSCALE_ONLY, () -> new EncoderWsq().Encode(color));
		assertError(DICException.ErrorCode.ERROR_WSQ_RATIO_OUTOFRANGE, () -> new EncoderWsq().setRatio(1001));

		final byte[] noImage = "no image at all".getBytes("ASCII");
		assertError(DICException.ErrorCode.ERROR_UNKNOWN_CODEC, () -> new Decoder().Decode(noImage));
		// An empty array is refused as an unknown codec, not as another error.
		assertError(DICException.ErrorCode.ERROR_UNKNOWN_CODEC, () -> new Decoder().DetectFormat(new byte[0]));

		// no native failure converts to SUCCESS: the face finder's own code, and one that no constant holds
		assertEquals(DICException.ErrorCode.ERROR_FD_NO_SUBJECT_FOUND, DICException.ErrorCode.fromInt(-851));
		// A code with no constant maps to ERROR_UNSPECIFIED_INTERNAL, never to SUCCESS.
		assertEquals(DICException.ErrorCode.ERROR_UNSPECIFIED_INTERNAL, DICException.ErrorCode.fromInt(-9999));
	}
}
