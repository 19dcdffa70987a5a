/*
 * DIBs for the stand-ins (see standin.h): a BITMAPINFOHEADER, a colour table for 8 bits, and
 * bottom-up rows padded to 4 bytes. A BMP file is a DIB behind a 14-byte file header.
 */
#ifndef DIB_H
#define DIB_H

#include "standin.h"

#define DIB_HEADER_SIZE 40

typedef struct {
	int width, height, bpp;
	int top_down;
	int palette_entries;
	const unsigned char *palette; /* B, G, R, 0 an entry */
	size_t stride; /* bytes a row in the DIB */
	size_t pixels; /* offset of the pixels from the header's start */
	int pels_x, pels_y;
} dib_t;

static uint32_t get_le32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static void put_le32(unsigned char *p, uint32_t v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

/* Reads the header of a DIB of n bytes: 8 (with a colour table), 24 or 32 bits, uncompressed. */
static long dib_parse(const unsigned char *d, size_t n, dib_t *dib)
{
	uint32_t size, compression, used;
	if (n < DIB_HEADER_SIZE)
		return fail(ERROR_BITMAP_HEADERSIZE, "The data is too short for a bitmap header");
	size = get_le32(d);
	if (size < DIB_HEADER_SIZE || size > n)
		return fail(ERROR_BITMAP_HEADERSIZE, "Bitmap header size %u is not supported", size);
	dib->width = (int32_t)get_le32(d + 4);
	dib->height = (int32_t)get_le32(d + 8);
	dib->top_down = dib->height < 0;
	if (dib->top_down)
		dib->height = -dib->height;
	dib->bpp = d[14] | d[15] << 8;
	compression = get_le32(d + 16);
	dib->pels_x = (int32_t)get_le32(d + 24);
	dib->pels_y = (int32_t)get_le32(d + 28);
	used = get_le32(d + 32);
	if (dib->width <= 0 || dib->height <= 0 || dib->width > 65535 || dib->height > 65535)
		return fail(ERROR_BITMAP_DIMENSION, "Bitmap dimension %d x %d is not supported", dib->width, dib->height);
	if ((d[12] | d[13] << 8) != 1)
		return fail(ERROR_BITMAP_PLANE, "A bitmap has one plane");
	if (dib->bpp != 8 && dib->bpp != 24 && dib->bpp != 32)
		return fail(ERROR_BITMAP_BITCOUNT, "%d bits a pixel are not supported", dib->bpp);
	if (compression != 0 && !(compression == 3 && dib->bpp == 32))
		return fail(ERROR_BITMAP_COMPRESSION, "Bitmap compression %u is not supported", compression);
	dib->palette_entries = dib->bpp == 8 ? (used && used < 256 ? (int)used : 256) : 0;
	dib->palette = d + size;
	dib->pixels = size + dib->palette_entries * 4 + (compression == 3 && size == DIB_HEADER_SIZE ? 12 : 0);
	if (dib->pixels > n)
		return fail(ERROR_UNEXPECTED_EOF, "The bitmap's colour table is cut off");
	dib->stride = ((size_t)dib->width * dib->bpp + 31) / 32 * 4;
	return SUCCESS;
}

/* The row of the DIB that shows line y counted from the bottom. */
static const unsigned char *dib_row(const dib_t *dib, const unsigned char *d, int y)
{
	return d + dib->pixels + dib->stride * (dib->top_down ? dib->height - 1 - y : y);
}

static int dib_gray_palette(const dib_t *dib)
{
	int i;
	const unsigned char *p = dib->palette;
	for (i = 0; i < dib->palette_entries; i++, p += 4)
		if (p[0] != p[1] || p[1] != p[2])
			return 0;
	return 1;
}

/* The header (and, for 8 bits, a gray colour table) of a bottom-up DIB. */
static int dib_put_header(buf_t *b, int width, int height, int bpp, int pels_x, int pels_y)
{
	unsigned char h[DIB_HEADER_SIZE] = { 0 };
	size_t stride = ((size_t)width * bpp + 31) / 32 * 4;
	int i;
	put_le32(h, DIB_HEADER_SIZE);
	put_le32(h + 4, width);
	put_le32(h + 8, height);
	h[12] = 1;
	h[14] = bpp;
	put_le32(h + 20, stride * height);
	put_le32(h + 24, pels_x);
	put_le32(h + 28, pels_y);
	put_le32(h + 32, bpp == 8 ? 256 : 0);
	if (!buf_put(b, h, sizeof h))
		return 0;
	for (i = 0; bpp == 8 && i < 256; i++) {
		unsigned char e[4] = { i, i, i, 0 };
		if (!buf_put(b, e, 4))
			return 0;
	}
	return 1;
}

#endif
