package com.bravira.common.util;

import com.bravira.common.BraviraImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Converts between images and DIBs (a BITMAPINFOHEADER, its palette and the bottom-up rows, with
 * no file header), the form the segmentation libraries take and give. The JDK's BMP codec does the
 * pixel work; a BMP file is a DIB behind a 14-byte file header.
 */
public class DibUtil {

	private static final int FILE_HEADER_SIZE = 14;

	private DibUtil() {
	}

	public static byte[] convertImageToByteArray(BraviraImage image) throws IOException {
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		if (!ImageIO.write(image.getBufferedImage(), "bmp", bmp))
			throw new IOException("No BMP writer for image type " + image.getBufferedImage().getType());
		byte[] file = bmp.toByteArray();
		return Arrays.copyOfRange(file, FILE_HEADER_SIZE, file.length);
	}

	public static BraviraImage imageFromBytes(byte[] dib) throws IOException {
		BITMAPINFOHEADER header = BITMAPINFOHEADER.readHeader(dib);
		ByteBuffer file = ByteBuffer.allocate(FILE_HEADER_SIZE + dib.length).order(ByteOrder.LITTLE_ENDIAN);
		file.put((byte) 'B').put((byte) 'M');
		file.putInt(FILE_HEADER_SIZE + dib.length);
		file.putInt(0);
		file.putInt(FILE_HEADER_SIZE + header.biSize + header.getPaletteSize());
		file.put(dib);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.array()));
		if (image == null)
			throw new IOException("The data is no DIB");
		return new BraviraImage(image);
	}
}
