package com.bravira.common.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 40-byte header at the start of a DIB, with the fields named as the Windows struct names them.
 */
public class BITMAPINFOHEADER {

	public static final int SIZE = 40;
	private static final int BI_BITFIELDS = 3;

	public int biSize;
	public int biWidth;
	public int biHeight;
	public short biPlanes;
	public short biBitCount;
	public int biCompression;
	public int biSizeImage;
	public int biXPelsPerMeter;
	public int biYPelsPerMeter;
	public int biClrUsed;
	public int biClrImportant;

	/**
	 * Reads the header from the first 40 bytes, which are little-endian.
	 */
	public static BITMAPINFOHEADER readHeader(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data, 0, SIZE).order(ByteOrder.LITTLE_ENDIAN);
		BITMAPINFOHEADER h = new BITMAPINFOHEADER();
		h.biSize = b.getInt();
		h.biWidth = b.getInt();
		h.biHeight = b.getInt();
		h.biPlanes = b.getShort();
		h.biBitCount = b.getShort();
		h.biCompression = b.getInt();
		h.biSizeImage = b.getInt();
		h.biXPelsPerMeter = b.getInt();
		h.biYPelsPerMeter = b.getInt();
		h.biClrUsed = b.getInt();
		h.biClrImportant = b.getInt();
		return h;
	}

	/**
	 * Bytes between the header and the pixels: the colour table (4 bytes an entry, all entries
	 * of the bit depth when biClrUsed is 0), or the three masks of a BI_BITFIELDS image.
	 */
	public int getPaletteSize() {
		if (biClrUsed != 0)
			return biClrUsed * 4;
		if (biBitCount <= 8)
			return (1 << biBitCount) * 4;
		return biCompression == BI_BITFIELDS ? 12 : 0;
	}
}
