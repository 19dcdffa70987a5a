package com.bravira.common.util;

import com.bravira.common.BraviraImage;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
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

	/** An image that is neither 8-bit gray nor 24-bit is drawn into a 24-bit one (an 8-bit one if it is gray) first. */
	public static byte[] convertImageToByteArray(BraviraImage image) throws IOException {
		BufferedImage buffered = image.getBufferedImage();
		int type = buffered.getType();
		if (type != BufferedImage.TYPE_BYTE_GRAY && type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_INT_RGB
				&& type != BufferedImage.TYPE_INT_BGR) {
			boolean gray = buffered.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
			BufferedImage drawn = new BufferedImage(buffered.getWidth(), buffered.getHeight(),
					gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D graphics = drawn.createGraphics();
			graphics.drawImage(buffered, 0, 0, null);
			graphics.dispose();
			buffered = drawn;
		}
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		if (!ImageIO.write(buffered, "bmp", bmp))
			throw new IOException("No BMP writer for image type " + type);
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
