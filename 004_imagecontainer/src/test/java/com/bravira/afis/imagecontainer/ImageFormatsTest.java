/*
 * Checks that the image container's encoders and decoder round-trip pixels and resolution through
 * PNG, JPEG, JPEG 2000 and BMP, and that files written here also open in ImageIO. It also checks
 * the optional settings: cipher and password, recovery of truncated data, target size and the
 * quality range. Each test builds a synthetic image with the shared pattern helper and turns it
 * into a RawImage through RawImageHelper. It then encodes that image to bytes or a temporary file,
 * decodes it, and compares the pixels. Encoders and decoders keep their settings between calls, so
 * within a test the order of the setter calls decides each outcome.
 */
package com.bravira.afis.imagecontainer;

import static com.bravira.afis.imagecontainer.ImageContainerTest.assertError;
import static com.bravira.afis.imagecontainer.ImageContainerTest.assertSamePixels;
import static com.bravira.afis.imagecontainer.ImageContainerTest.pattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageFormatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One-channel, three-channel and four-channel 8-bit layouts, so each round-trip test covers
	 * gray, colour and alpha.
	 */
	static final int[] TYPES = { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR };

	@Test
	public void pngKeepsPixelsAndResolutionAndOtherToolsReadIt() throws Exception {
		for (int type : TYPES) {
			BufferedImage image = pattern(type, 17, 9);
			// Each type gets a fresh temporary file, and TemporaryFolder deletes it after the
			// test.
			String path = folder.newFile().getPath();
			RawImageHelper.toFile(RawImageHelper.fromBufferedImage(image, 500, 250), ImageFormat.PNG, path);
			RawImage raw = RawImageHelper.fromFile(path);
			// PNG keeps whole pixels per meter
			assertEquals(500, raw.getDpiX(), 0.05);
			assertEquals(250, raw.getDpiY(), 0.05);
			assertSamePixels(image, RawImageHelper.toBufferedImage(raw));
			// Reading the same file with ImageIO shows that another decoder sees the same pixels.
			assertSamePixels(image, ImageIO.read(new java.io.File(path)));
		}
		// a palette image of another tool decodes to BGR
		BufferedImage indexed = pattern(BufferedImage.TYPE_BYTE_INDEXED, 17, 9);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(indexed, "png", png);
		// ImageIO writes a TYPE_BYTE_INDEXED image as a palette PNG, and the decoder must expand
		// that palette into three-channel BGR.
		RawImage raw = new Decoder().Decode(png.toByteArray());
		assertEquals(PixelFormat.BGR, raw.getFormat());
		assertSamePixels(indexed, RawImageHelper.toBufferedImage(raw));
	}

	@Test
	public void jpegComesBackWithinATolerance() throws Exception {
		// A smooth gradient: red rises 8 per column (0 to 248), green rises 10 per row (0 to 230)
		// and blue stays at 128.
		BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 32; x++)
				image.setRGB(x, y, (x * 8) << 16 | (y * 10) << 8 | 128);
		EncoderJpeg encoder = new EncoderJpeg();
		encoder.setQuality(95);
		// Optimized Huffman tables change only the entropy coding, not the decoded values, so the
		// same tolerance applies.
		encoder.setOptimizedHuffman(true);
		byte[] jpeg = encoder.Encode(RawImageHelper.fromBufferedImage(image, 500, 500));
		assertEquals(ImageFormat.Jpeg, new Decoder().DetectFormat(jpeg));
		RawImage raw = new Decoder().Decode(jpeg);
		assertEquals(500, raw.getDpiX(), 0.5);
		BufferedImage back = RawImageHelper.toBufferedImage(raw);
		BufferedImage other = ImageIO.read(new ByteArrayInputStream(jpeg));
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 32; x++)
				for (int shift = 0; shift <= 16; shift += 8) {
					int expected = image.getRGB(x, y) >> shift & 0xFF;
					assertEquals(expected, back.getRGB(x, y) >> shift & 0xFF, 12);
					assertEquals(expected, other.getRGB(x, y) >> shift & 0xFF, 12);
				}
	}

	@Test
	public void jpeg2000IsLosslessUnlessItsSizeIsSteered() throws Exception {
		for (int type : TYPES) {
			BufferedImage image = pattern(type, 40, 30);
			String path = folder.newFile().getPath();
			// Jpeg2000File is the boxed file form. Detection from the file's bytes must report it,
			// and the pixels must come back exactly.
			RawImageHelper.toFile(RawImageHelper.fromBufferedImage(image, 500, 500), ImageFormat.Jpeg2000File, path);
			assertEquals(ImageFormat.Jpeg2000File, new Decoder().DetectFormat(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath())));
			assertSamePixels(image, RawImageHelper.toBufferedImage(RawImageHelper.fromFile(path)));
		}
		RawImage gray = RawImageHelper.fromBufferedImage(pattern(BufferedImage.TYPE_BYTE_GRAY, 40, 30), 500, 500);
		EncoderJpeg2000 encoder = new EncoderJpeg2000();
		// Codestream only drops the file boxes, so detection reports Jpeg2000Codestream; without a
		// target size the result is still lossless.
		encoder.setCodestreamOnly(true);
		byte[] lossless = encoder.Encode(gray);
		assertEquals(ImageFormat.Jpeg2000Codestream, new Decoder().DetectFormat(lossless));
		assertSamePixels(RawImageHelper.toBufferedImage(gray), RawImageHelper.toBufferedImage(new Decoder().Decode(lossless)));
		// The 300-byte budget forces lossy coding, so only the length bound and the width are
		// checked, not the pixels.
		encoder.setTargetSize(300);
		byte[] small = encoder.Encode(gray);
		assertTrue(small.length + " bytes", small.length <= 300);
		assertEquals(40, new Decoder().Decode(small).getPixelWidth());
	}

	@Test
	public void aCipherEncryptsWithThePasswordAndAWrongPasswordFails() throws Exception {
		EncoderPng encoder = new EncoderPng();
		// The "Cipher" property lists the cipher names the encoder accepts.
		assertTrue(encoder.getProperties("Cipher").containsAll(Arrays.asList("AES-256-CBC", "AES-128-CTR")));
		encoder.setCipher("AES-256-CBC");
		encoder.setPassword("open sesame");
		BufferedImage image = pattern(BufferedImage.TYPE_3BYTE_BGR, 9, 7);
		byte[] sealed = encoder.Encode(RawImageHelper.fromBufferedImage(image, 500, 500));
		// ISO-8859-1 maps each byte to one char, so indexOf scans the raw bytes; the PNG header
		// chunk name must not appear once the output is encrypted.
		assertTrue(new String(sealed, "ISO-8859-1").indexOf("IHDR") < 0);

		final Decoder decoder = new Decoder();
		// With no cipher set, decoding sealed bytes reports a missing parameter. A password one
		// letter off then gives ERROR_CORRUPT_DATA rather than a password-specific code.
		assertError(DICException.ErrorCode.ERROR_PARAM_IS_MISSING, () -> decoder.Decode(sealed));
		decoder.setCipher("AES-256-CBC");
		decoder.setPassword("open sesam");
		assertError(DICException.ErrorCode.ERROR_CORRUPT_DATA, () -> decoder.Decode(sealed));
		decoder.setPassword("open sesame");
		// With the right password, DetectFormat also looks through the cipher and reports PNG.
		assertEquals(ImageFormat.PNG, decoder.DetectFormat(sealed));
		assertSamePixels(image, RawImageHelper.toBufferedImage(decoder.Decode(sealed)));

		// An unknown cipher name is refused when it is set. The empty name that follows turns
		// encryption off, so a plain Decoder with no password detects PNG.
		assertError(DICException.ErrorCode.ERROR_UNKNOWN_CODEC, () -> encoder.setCipher("ROT13"));
		encoder.setCipher("");
		assertEquals(ImageFormat.PNG, new Decoder().DetectFormat(encoder.Encode(RawImageHelper.fromBufferedImage(image, 500, 500))));
	}

	@Test
	public void recoverDecodesTheRowsATruncatedImageHolds() throws Exception {
		BufferedImage image = pattern(BufferedImage.TYPE_BYTE_GRAY, 64, 64);
		byte[] bmp = new EncoderBmp().Encode(RawImageHelper.fromBufferedImage(image, 500, 500));
		// Worked number: a 64-pixel gray row is 64 bytes and needs no padding. Cutting 64 * 20 +
		// 10 = 1290 bytes removes 20 whole rows plus 10 bytes of the 21st.
		final byte[] cut = Arrays.copyOf(bmp, bmp.length - 64 * 20 - 10);

		final Decoder decoder = new Decoder();
		// The default recovery behaves like Recover.Off: a short file is an error, not a partial
		// image.
		assertError(DICException.ErrorCode.ERROR_UNEXPECTED_EOF, () -> decoder.Decode(cut));
		decoder.setRecover(Recover.Off);
		assertError(DICException.ErrorCode.ERROR_UNEXPECTED_EOF, () -> decoder.Decode(cut));
		decoder.setRecover(Recover.On);
		BufferedImage back = RawImageHelper.toBufferedImage(decoder.Decode(cut));
		// BMP rows run bottom-up: the 43 rows that came are the bottom ones, the top 21 stay zero
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				assertEquals(y < 21 ? 0xFF000000 : image.getRGB(x, y), back.getRGB(x, y));

		// libpng reads compressed data 8 KB at a time: a PNG cut within that still gives the rows its data holds
		byte[] png = new EncoderPng().Encode(RawImageHelper.fromBufferedImage(image, 500, 500));
		// Pixel (10, 10) is in row 10. PNG stores rows top-down, so that row's data lies in the
		// first half of the bytes.
		back = RawImageHelper.toBufferedImage(decoder.Decode(Arrays.copyOf(png, png.length / 2)));
		assertEquals(image.getRGB(10, 10), back.getRGB(10, 10));
	}

	@Test
	public void aQualityOutOfRangeIsRefused() throws Exception {
		final EncoderJpeg encoder = new EncoderJpeg();
		assertError(DICException.ErrorCode.ERROR_JPEG_QUALITY_OUTOFRANGE, () -> encoder.setQuality(101));
		// The refused setter leaves the quality at its default of 75.
		assertEquals(75, encoder.getQuality());
	}
}
