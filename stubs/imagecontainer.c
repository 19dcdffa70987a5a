/*
 * Stand-in for the native imagecontainer library, which can't be had; the Java package
 * com.bravira.afis.imagecontainer (004 and 005) calls it through JNA. It keeps raw images and
 * decodes and encodes image files: BMP and WSQ itself; PNG, JPEG and JPEG 2000 through libpng,
 * libjpeg and OpenJPEG; Cipher and Password through OpenSSL (see the cipher's part below).
 *
 * Its WSQ is not the FBI's WSQ codec: it is a plain, lossless container of this stand-in's own,
 * which borrows only WSQ's start and end markers. All numbers big-endian:
 *   FF A0 (start of image), width (4 bytes), height (4), pels per meter x (4) and y (4),
 *   the encoder's Ratio times 1000 (4), length of the data (4), the rows top-down as 8-bit gray,
 *   compressed with zlib, FF A1 (end of image).
 * The Ratio is kept, as a WSQ encoder takes it, but zlib does not lose anything.
 */
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <zlib.h>

#include <jpeglib.h>
#include <jerror.h>
#include <openjpeg.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>
#include <png.h>

#include "dib.h"

/* ImageFormat */
enum { FMT_UNKNOWN = 0, FMT_BMP = 1, FMT_JPEG = 2, FMT_JP2 = 3, FMT_J2K = 4, FMT_PNG = 5, FMT_WSQ = 6 };
/* PixelFormat and the PixelType of 8-bit samples */
enum { PF_NONE = 0, PF_GRAY = 1, PF_BGR = 2, PF_BGRA = 3 };
#define PT_UINT8 1
#define PT_UINT16 2
#define PELS_PER_DPI 39.37

/* Rows are kept bottom-up: the first row in memory is the image's bottom row. */
typedef struct {
	int type, format, width, height;
	size_t stride, size;
	unsigned char *data;
	int attached; /* data is the caller's (DICRawImageConstructAttach) and is never freed here */
	double pels_x, pels_y;
} image_t;

static void image_free(image_t *img)
{
	if (!img->attached)
		free(img->data);
}


/* ---- raw images ---- */

static const char *const type_names[] = { "Float32", "Float64", "UInt8", "Int8", "UInt16", "Int16", "UInt32", "Int32", "Invalid", NULL };
static const int64_t type_codes[] = { 196, 200, 1, 129, 2, 130, 4, 132, 255 };
static const char *const format_names[] = { "None", "Gray", "BGR", "BGRA", "Spectrum", NULL };
static const int64_t format_codes[] = { 0, 1, 2, 3, 8 };

static int image_channels(int format)
{
	return format == PF_GRAY ? 1 : format == PF_BGR ? 3 : format == PF_BGRA ? 4 : 0;
}

/* A PixelType's value & 0x3F is the bytes of one sample. */
static int sample_bytes(int type)
{
	int i;
	for (i = 0; type_names[i]; i++)
		if (type_codes[i] == type && type != 255)
			return type & 0x3F;
	return 0;
}

static long image_alloc(image_t *img, int type, int format, int width, int height)
{
	int bytes = sample_bytes(type), channels = image_channels(format);
	if (!bytes)
		return fail(ERROR_INVALID_PARAMETER, "Pixel type %d is not supported", type);
	if (!channels)
		return fail(ERROR_INVALID_PARAMETER, "Pixel format %d is not supported", format);
	if (width <= 0 || height <= 0 || width > 65535 || height > 65535)
		return fail(ERROR_BITMAP_DIMENSION, "Image dimension %d x %d is not supported", width, height);
	memset(img, 0, sizeof *img);
	img->type = type;
	img->format = format;
	img->width = width;
	img->height = height;
	img->stride = (size_t)width * channels * bytes;
	img->size = img->stride * height;
	if (!(img->data = calloc(1, img->size)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	return SUCCESS;
}

/* line y counted from the top */
static unsigned char *image_line(const image_t *img, int y)
{
	return img->data + img->stride * (img->height - 1 - y);
}

typedef struct {
	handle h;
	image_t img;
} rawimage;

static rawimage *as_image(handle *h)
{
	return (rawimage *)h;
}

static long get_pels_x(handle *h, pvalue *v) { v->d = as_image(h)->img.pels_x; return SUCCESS; }
static long get_pels_y(handle *h, pvalue *v) { v->d = as_image(h)->img.pels_y; return SUCCESS; }
static long get_dpi_x(handle *h, pvalue *v) { v->d = as_image(h)->img.pels_x / PELS_PER_DPI; return SUCCESS; }
static long get_dpi_y(handle *h, pvalue *v) { v->d = as_image(h)->img.pels_y / PELS_PER_DPI; return SUCCESS; }
static long set_pels_x(handle *h, const pvalue *v) { as_image(h)->img.pels_x = v->d; return SUCCESS; }
static long set_pels_y(handle *h, const pvalue *v) { as_image(h)->img.pels_y = v->d; return SUCCESS; }
static long set_dpi_x(handle *h, const pvalue *v) { as_image(h)->img.pels_x = v->d * PELS_PER_DPI; return SUCCESS; }
static long set_dpi_y(handle *h, const pvalue *v) { as_image(h)->img.pels_y = v->d * PELS_PER_DPI; return SUCCESS; }
static long get_width(handle *h, pvalue *v) { v->l = as_image(h)->img.width; return SUCCESS; }
static long get_height(handle *h, pvalue *v) { v->l = as_image(h)->img.height; return SUCCESS; }
static long get_stride(handle *h, pvalue *v) { v->l = as_image(h)->img.stride; return SUCCESS; }
static long get_size(handle *h, pvalue *v) { v->l = as_image(h)->img.size; return SUCCESS; }
static long get_data(handle *h, pvalue *v) { v->p = as_image(h)->img.data; return SUCCESS; }
static long get_type(handle *h, pvalue *v) { v->l = as_image(h)->img.type; return SUCCESS; }
static long get_format(handle *h, pvalue *v) { v->l = as_image(h)->img.format; return SUCCESS; }

/* meters: the size over the resolution in pixels per meter */
static long get_metric_width(handle *h, pvalue *v)
{
	image_t *img = &as_image(h)->img;
	v->d = img->pels_x > 0 ? img->width / img->pels_x : 0;
	return SUCCESS;
}

static long get_metric_height(handle *h, pvalue *v)
{
	image_t *img = &as_image(h)->img;
	v->d = img->pels_y > 0 ? img->height / img->pels_y : 0;
	return SUCCESS;
}

/* 8-bit samples of one pixel in format from, written in format to */
static void convert_pixel(const unsigned char *s, int from, unsigned char *d, int to)
{
	unsigned char b, g, r, a = 255;
	if (from == PF_GRAY)
		b = g = r = s[0];
	else {
		b = s[0], g = s[1], r = s[2];
		if (from == PF_BGRA)
			a = s[3];
	}
	if (to == PF_GRAY)
		d[0] = (unsigned char)((114 * b + 587 * g + 299 * r + 500) / 1000);
	else {
		d[0] = b, d[1] = g, d[2] = r;
		if (to == PF_BGRA)
			d[3] = a;
	}
}

/* Setting Type or Format converts the pixels: Gray, BGR and BGRA into each other, 8 and 16 bits. */
static long convert_image(handle *h, int type, int format)
{
	image_t *img = &as_image(h)->img, out;
	int x, y, c, k, from_ch = image_channels(img->format), to_ch = image_channels(format);
	int from_bytes = sample_bytes(img->type), to_bytes = sample_bytes(type);
	long r;
	if (!img->data) {
		if (!sample_bytes(type) || !image_channels(format))
			return fail(ERROR_UNSUPPORTED_FEATURE, "Pixel type %d and format %d are not supported", type, format);
		img->type = type;
		img->format = format;
		return SUCCESS;
	}
	if ((type != PT_UINT8 && type != PT_UINT16) || (img->type != PT_UINT8 && img->type != PT_UINT16) || !from_ch || !to_ch)
		return fail(ERROR_UNSUPPORTED_FEATURE, "Only Gray, BGR and BGRA images of UInt8 and UInt16 convert");
	if ((r = image_alloc(&out, type, format, img->width, img->height)))
		return r;
	for (y = 0; y < img->height; y++) {
		const unsigned char *s = img->data + y * img->stride;
		unsigned char *d = out.data + y * out.stride;
		for (x = 0; x < img->width; x++) {
			unsigned char in[4], px[4];
			/* 16-bit samples: the high byte is the 8-bit value, and an 8-bit value goes in both bytes */
			for (c = 0; c < from_ch; c++)
				in[c] = s[(x * from_ch + c) * from_bytes + from_bytes - 1];
			convert_pixel(in, img->format, px, format);
			for (c = 0; c < to_ch; c++)
				for (k = 0; k < to_bytes; k++)
					d[(x * to_ch + c) * to_bytes + k] = px[c];
		}
	}
	out.pels_x = img->pels_x;
	out.pels_y = img->pels_y;
	image_free(img);
	*img = out;
	return SUCCESS;
}

static long set_type(handle *h, const pvalue *v) { return convert_image(h, (int)v->l, as_image(h)->img.format); }
static long set_format(handle *h, const pvalue *v) { return convert_image(h, as_image(h)->img.type, (int)v->l); }

static void destroy_image(handle *h)
{
	image_free(&as_image(h)->img);
}

#define RESOLUTION 0, 1e9
static const prop image_props[] = {
	VERSION_PROP,
	{ "PelsX", P_DOUBLE, A_INOUT, RESOLUTION, .get = get_pels_x, .set = set_pels_x },
	{ "PelsY", P_DOUBLE, A_INOUT, RESOLUTION, .get = get_pels_y, .set = set_pels_y },
	{ "DpiX", P_DOUBLE, A_INOUT, RESOLUTION, .get = get_dpi_x, .set = set_dpi_x },
	{ "DpiY", P_DOUBLE, A_INOUT, RESOLUTION, .get = get_dpi_y, .set = set_dpi_y },
	{ "PixelWidth", P_LONG, A_OUT, .get = get_width },
	{ "PixelHeight", P_LONG, A_OUT, .get = get_height },
	{ "Stride", P_LONG, A_OUT, .get = get_stride },
	{ "DataSize", P_LONG, A_OUT, .get = get_size },
	{ "MetricWidth", P_DOUBLE, A_OUT, .get = get_metric_width },
	{ "MetricHeight", P_DOUBLE, A_OUT, .get = get_metric_height },
	{ "Type", P_ENUM, A_INOUT, .names = type_names, .codes = type_codes, .get = get_type, .set = set_type },
	{ "Format", P_ENUM, A_INOUT, .names = format_names, .codes = format_codes, .get = get_format, .set = set_format },
	{ "Data", P_POINTER, A_OUT, .get = get_data },
};
static const kind k_image = { "RawImage", image_props, sizeof image_props / sizeof *image_props, destroy_image };

/* ---- decoder and encoders ---- */

static const char *const recover_names[] = { "Off", "On", "Default", NULL };
static const int64_t recover_codes[] = { 0, 1, 2 };
enum { RECOVER_OFF = 0, RECOVER_ON = 1, RECOVER_DEFAULT = 2 };

/* the ciphers that Cipher takes (see the cipher's part below) */
static const char *const cipher_names[] = { "AES-128-CBC", "AES-192-CBC", "AES-256-CBC", "AES-128-CTR", "AES-256-CTR", "CHACHA20", NULL };

#define CIPHER_PROPS \
	{ "Cipher", P_STRING, A_INOUT, .range_error = ERROR_UNKNOWN_CODEC, .names = cipher_names }, \
	{ "Password", P_STRING, A_IN }

static const prop decoder_props[] = {
	VERSION_PROP,
	{ "Recover", P_ENUM, A_INOUT, .names = recover_names, .codes = recover_codes, .def_l = RECOVER_DEFAULT },
	CIPHER_PROPS,
};
static const kind k_decoder = { "Decoder", decoder_props, sizeof decoder_props / sizeof *decoder_props };

static const prop bmp_props[] = { VERSION_PROP, CIPHER_PROPS };
static const prop png_props[] = { VERSION_PROP, CIPHER_PROPS };
static const prop wsq_props[] = {
	VERSION_PROP, CIPHER_PROPS,
	{ "Ratio", P_DOUBLE, A_INOUT, 7, 1000, -254 /* ERROR_WSQ_RATIO_OUTOFRANGE */, .def_d = 15 },
};
static const prop jpeg_props[] = {
	VERSION_PROP, CIPHER_PROPS,
	{ "Quality", P_LONG, A_INOUT, 0, 100, -223 /* ERROR_JPEG_QUALITY_OUTOFRANGE */, .def_l = 75 },
	{ "Smoothing", P_LONG, A_INOUT, 0, 100, -224 /* ERROR_JPEG_SMOOTHING_OUTOFRANGE */ },
	{ "OptimizedHuffman", P_LONG, A_INOUT, 0, 1 },
};
static const prop jpeg2000_props[] = {
	VERSION_PROP, CIPHER_PROPS,
	{ "CodestreamOnly", P_LONG, A_INOUT, 0, 1 },
	{ "Rate", P_DOUBLE, A_INOUT, 0, 1000 },
	{ "TargetSize", P_LONG, A_INOUT, 0, (double)INT32_MAX },
};

typedef struct {
	handle h;
	int format;
} encoder;

#define ENCODER_KIND(var, name, props) static const kind var = { name, props, sizeof props / sizeof *props }
ENCODER_KIND(k_bmp, "EncoderBmp", bmp_props);
ENCODER_KIND(k_png, "EncoderPng", png_props);
ENCODER_KIND(k_wsq, "EncoderWsq", wsq_props);
ENCODER_KIND(k_jpeg, "EncoderJpeg", jpeg_props);
ENCODER_KIND(k_jpeg2000, "EncoderJpeg2000", jpeg2000_props);

static const kind *const encoder_kinds[] = { &k_bmp, &k_png, &k_wsq, &k_jpeg, &k_jpeg2000 };

static const char *format_name(int format)
{
	static const char *const names[] = { "unknown", "BMP", "JPEG", "JPEG 2000 file", "JPEG 2000 codestream", "PNG", "WSQ" };
	return names[format];
}

/* ---- BMP ---- */

static long decode_bmp(const unsigned char *d, size_t n, int recover, image_t *out)
{
	dib_t dib = { 0 };
	long r;
	int x, y, rows, format;
	size_t offset;
	if (n < 2 || d[0] != 'B' || d[1] != 'M')
		return fail(-210 /* ERROR_BMP_NO_SIGNATURE */, "The data is no BMP");
	if (n < 14)
		return fail(ERROR_UNEXPECTED_EOF, "The BMP file header is cut off");
	if ((r = dib_parse(d + 14, n - 14, &dib)))
		return r;
	offset = get_le32(d + 10);
	if (offset < 14 + dib.pixels)
		return fail(-211 /* ERROR_BMP_FAILURE */, "The BMP's pixels start inside its header");
	dib.pixels = offset - 14;
	format = dib.bpp == 32 ? PF_BGRA : dib.bpp == 24 || !dib_gray_palette(&dib) ? PF_BGR : PF_GRAY;
	rows = offset >= n ? 0 : (int)((n - offset) / dib.stride);
	if (rows < dib.height) {
		if (!recover)
			return fail(ERROR_UNEXPECTED_EOF, "The BMP data ends after %d of %d rows", rows, dib.height);
		log_msg(LOG_WARNING, "The BMP data ends after %d of %d rows; the rest stay zero", rows, dib.height);
	} else
		rows = dib.height;
	if ((r = image_alloc(out, PT_UINT8, format, dib.width, dib.height)))
		return r;
	for (y = 0; y < dib.height; y++) {
		const unsigned char *s;
		unsigned char *t = out->data + y * out->stride;
		if ((dib.top_down ? dib.height - 1 - y : y) >= rows)
			continue;
		s = dib_row(&dib, d + 14, y);
		if (dib.bpp != 8)
			memcpy(t, s, out->stride);
		else
			for (x = 0; x < dib.width; x++) {
				const unsigned char *e = dib.palette + 4 * (s[x] < dib.palette_entries ? s[x] : 0);
				if (format == PF_GRAY)
					t[x] = e[0];
				else
					memcpy(t + 3 * x, e, 3);
			}
	}
	out->pels_x = dib.pels_x > 0 ? dib.pels_x : 0;
	out->pels_y = dib.pels_y > 0 ? dib.pels_y : 0;
	return SUCCESS;
}

static long encode_bmp(const image_t *img, handle *enc, buf_t *out)
{
	int bpp = 8 * image_channels(img->format), y;
	size_t stride = ((size_t)img->width * bpp + 31) / 32 * 4;
	unsigned char file[14] = { 'B', 'M' };
	static const unsigned char pad[4];
	(void)enc;
	if (img->type != PT_UINT8 || !bpp)
		return fail(ERROR_BITMAP_BITCOUNT, "BMP takes Gray, BGR and BGRA images of UInt8");
	put_le32(file + 2, 14 + DIB_HEADER_SIZE + (bpp == 8 ? 1024 : 0) + stride * img->height);
	put_le32(file + 10, 14 + DIB_HEADER_SIZE + (bpp == 8 ? 1024 : 0));
	if (!buf_put(out, file, sizeof file)
	    || !dib_put_header(out, img->width, img->height, bpp, (int)lround(img->pels_x), (int)lround(img->pels_y)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	for (y = 0; y < img->height; y++)
		if (!buf_put(out, img->data + y * img->stride, (size_t)img->width * bpp / 8)
		    || !buf_put(out, pad, stride - (size_t)img->width * bpp / 8))
			return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	return SUCCESS;
}

/* ---- the WSQ container (see the top of this file) ---- */

#define WSQ_HEADER 26

static uint32_t get_be32(const unsigned char *p)
{
	return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void put_be32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static long decode_wsq(const unsigned char *d, size_t n, int recover, image_t *out)
{
	z_stream z = { 0 };
	uint32_t length;
	size_t got;
	int y, zr, truncated;
	long r;
	if (n < WSQ_HEADER)
		return fail(ERROR_UNEXPECTED_EOF, "The WSQ header is cut off");
	if ((r = image_alloc(out, PT_UINT8, PF_GRAY, get_be32(d + 2), get_be32(d + 6))))
		return r;
	out->pels_x = get_be32(d + 10);
	out->pels_y = get_be32(d + 14);
	length = get_be32(d + 22);
	truncated = n < WSQ_HEADER + (size_t)length + 2;
	if (!truncated && (d[WSQ_HEADER + length] != 0xFF || d[WSQ_HEADER + length + 1] != 0xA1)) {
		free(out->data);
		return fail(-255 /* ERROR_WSQ_CURRUPT_DATA */, "The WSQ data has no end marker");
	}
	if (truncated && !recover) {
		free(out->data);
		return fail(ERROR_UNEXPECTED_EOF, "The WSQ data ends early");
	}
	/* rows are stored top-down: inflate them into place from the top */
	if (inflateInit(&z) != Z_OK) {
		free(out->data);
		return fail(ERROR_INTERNAL, "zlib failed");
	}
	z.next_in = (unsigned char *)d + WSQ_HEADER;
	z.avail_in = truncated ? n - WSQ_HEADER : length;
	got = 0;
	for (y = 0, zr = Z_OK; y < out->height && zr == Z_OK; y++) {
		z.next_out = image_line(out, y);
		z.avail_out = out->width;
		zr = inflate(&z, Z_SYNC_FLUSH);
		got += out->width - z.avail_out;
		if (zr == Z_STREAM_END && y < out->height - 1)
			zr = Z_DATA_ERROR;
	}
	inflateEnd(&z);
	if (got < out->size && !truncated) {
		free(out->data);
		return fail(-255 /* ERROR_WSQ_CURRUPT_DATA */, "The WSQ data is corrupt");
	}
	if (truncated) {
		/* a row that came only in part is left out, as the rows that never came */
		size_t whole = got / out->width;
		if (whole < (size_t)out->height)
			memset(image_line(out, (int)whole), 0, out->width);
		log_msg(LOG_WARNING, "The WSQ data ends after %zu of %d rows; the rest stay zero", whole, out->height);
	}
	return SUCCESS;
}

static long encode_wsq(const image_t *img, handle *enc, buf_t *out)
{
	unsigned char head[WSQ_HEADER] = { 0xFF, 0xA0 }, end[2] = { 0xFF, 0xA1 };
	unsigned char *packed = malloc(img->size), *z;
	uLongf zlen = compressBound(img->size);
	int y;
	if (img->type != PT_UINT8 || img->format != PF_GRAY) {
		free(packed);
		return fail(-253 /* ERROR_WSQ_GRAYSCALE_ONLY */, "WSQ takes 8-bit gray images only");
	}
	if (!packed || !(z = malloc(zlen))) {
		free(packed);
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	for (y = 0; y < img->height; y++)
		memcpy(packed + (size_t)y * img->width, image_line(img, y), img->width);
	if (compress2(z, &zlen, packed, (uLong)img->width * img->height, Z_BEST_COMPRESSION) != Z_OK) {
		free(packed);
		free(z);
		return fail(ERROR_INTERNAL, "zlib failed");
	}
	put_be32(head + 2, img->width);
	put_be32(head + 6, img->height);
	put_be32(head + 10, (uint32_t)lround(img->pels_x));
	put_be32(head + 14, (uint32_t)lround(img->pels_y));
	put_be32(head + 18, (uint32_t)lround(stored(enc, "Ratio")->d * 1000));
	put_be32(head + 22, zlen);
	y = buf_put(out, head, sizeof head) && buf_put(out, z, zlen) && buf_put(out, end, sizeof end);
	free(packed);
	free(z);
	return y ? SUCCESS : fail(ERROR_OUT_OF_MEMORY, "Out of memory");
}

/* ---- PNG (libpng) ---- */

typedef struct {
	const unsigned char *d;
	size_t n, at;
	int eof;
} reader;

static void png_read_mem(png_structp png, png_bytep out, png_size_t n)
{
	reader *r = png_get_io_ptr(png);
	if (r->n - r->at < n) {
		r->eof = 1;
		png_error(png, "The PNG data ends early");
	}
	memcpy(out, r->d + r->at, n);
	r->at += n;
	/* libpng reads compressed data 8 KB at a time: no read past the end, so that a cut PNG gives every row its data holds */
	if (r->n - r->at < 8192)
		png_set_compression_buffer_size(png, r->n > r->at ? r->n - r->at : 1);
}

static void png_write_mem(png_structp png, png_bytep in, png_size_t n)
{
	if (!buf_put(png_get_io_ptr(png), in, n))
		png_error(png, "Out of memory");
}

static void png_flush_mem(png_structp png)
{
	(void)png;
}

static void png_quiet(png_structp png, png_const_charp message)
{
	(void)png, (void)message;
}

static void png_failed(png_structp png, png_const_charp message)
{
	fail(-231 /* ERROR_PNG_FAILURE */, "PNG: %s", message);
	png_longjmp(png, 1);
}

/* Gray, RGB, RGBA and palette images of 1 to 16 bits a sample, as Gray, BGR or BGRA of 8 bits. */
static long decode_png(const unsigned char *d, size_t n, int recover, image_t *out)
{
	reader in = { d, n, 0, 0 };
	png_structp png = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL, png_failed, png_quiet);
	png_infop info = png ? png_create_info_struct(png) : NULL;
	volatile int rows = 0, passes;
	int y, p, color;
	png_uint_32 pels_x, pels_y;
	int unit;
	long r;
	memset(out, 0, sizeof *out);
	if (!info) {
		png_destroy_read_struct(&png, NULL, NULL);
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_read_struct(&png, &info, NULL);
		if (!in.eof || !out->data) {
			free(out->data);
			return in.eof ? fail(ERROR_UNEXPECTED_EOF, "The PNG data ends early") : -231;
		}
		if (!recover) {
			free(out->data);
			return fail(ERROR_UNEXPECTED_EOF, "The PNG data ends after %d of %d rows", rows, out->height);
		}
		log_msg(LOG_WARNING, "The PNG data ends after %d of %d rows; the rest stay zero", rows, out->height);
		for (y = rows; y < out->height; y++)
			memset(image_line(out, y), 0, out->stride);
		return SUCCESS;
	}
	png_set_read_fn(png, &in, png_read_mem);
	png_read_info(png, info);
	color = png_get_color_type(png, info);
	png_set_palette_to_rgb(png);
	png_set_expand_gray_1_2_4_to_8(png);
	if (png_get_valid(png, info, PNG_INFO_tRNS))
		png_set_tRNS_to_alpha(png);
	png_set_strip_16(png);
	if (color == PNG_COLOR_TYPE_GRAY_ALPHA || (color == PNG_COLOR_TYPE_GRAY && png_get_valid(png, info, PNG_INFO_tRNS)))
		png_set_gray_to_rgb(png);
	png_set_bgr(png);
	passes = png_set_interlace_handling(png);
	png_read_update_info(png, info);
	p = png_get_channels(png, info);
	if ((r = image_alloc(out, PT_UINT8, p == 1 ? PF_GRAY : p == 3 ? PF_BGR : PF_BGRA,
			     png_get_image_width(png, info), png_get_image_height(png, info)))) {
		png_destroy_read_struct(&png, &info, NULL);
		return r;
	}
	if (png_get_pHYs(png, info, &pels_x, &pels_y, &unit) && unit == PNG_RESOLUTION_METER) {
		out->pels_x = pels_x;
		out->pels_y = pels_y;
	}
	for (p = 0; p < passes; p++)
		for (y = 0; y < out->height; y++) {
			png_read_row(png, image_line(out, y), NULL);
			if (p == passes - 1)
				rows = y + 1;
		}
	png_read_end(png, NULL);
	png_destroy_read_struct(&png, &info, NULL);
	return SUCCESS;
}

static long encode_png(const image_t *img, handle *enc, buf_t *out)
{
	png_structp png;
	png_infop info;
	int y;
	(void)enc;
	if (img->type != PT_UINT8)
		return fail(-231 /* ERROR_PNG_FAILURE */, "PNG takes Gray, BGR and BGRA images of UInt8");
	png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, png_failed, png_quiet);
	if (!png || !(info = png_create_info_struct(png))) {
		png_destroy_write_struct(&png, NULL);
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_write_struct(&png, &info);
		return -231;
	}
	png_set_write_fn(png, out, png_write_mem, png_flush_mem);
	png_set_IHDR(png, info, img->width, img->height, 8,
		     img->format == PF_GRAY ? PNG_COLOR_TYPE_GRAY : img->format == PF_BGR ? PNG_COLOR_TYPE_RGB : PNG_COLOR_TYPE_RGBA,
		     PNG_INTERLACE_NONE, PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
	if (img->pels_x > 0 && img->pels_y > 0)
		png_set_pHYs(png, info, (png_uint_32)lround(img->pels_x), (png_uint_32)lround(img->pels_y), PNG_RESOLUTION_METER);
	png_write_info(png, info);
	png_set_bgr(png);
	for (y = 0; y < img->height; y++)
		png_write_row(png, image_line(img, y));
	png_write_end(png, info);
	png_destroy_write_struct(&png, &info);
	return SUCCESS;
}

/* ---- JPEG (libjpeg) ---- */

typedef struct {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
	int eof;
} jpeg_errors;

static void jpeg_failed(j_common_ptr cinfo)
{
	jpeg_errors *e = (jpeg_errors *)cinfo->err;
	char text[JMSG_LENGTH_MAX];
	cinfo->err->format_message(cinfo, text);
	fail(-221 /* ERROR_JPEG_FAILURE */, "JPEG: %s", text);
	longjmp(e->jump, 1);
}

static void jpeg_warned(j_common_ptr cinfo, int level)
{
	if (level < 0 && cinfo->err->msg_code == JWRN_JPEG_EOF)
		((jpeg_errors *)cinfo->err)->eof = 1;
}

static long decode_jpeg(const unsigned char *d, size_t n, int recover, image_t *out)
{
	struct jpeg_decompress_struct cinfo;
	jpeg_errors err;
	volatile int y = 0;
	long r;
	memset(out, 0, sizeof *out);
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpeg_failed;
	err.mgr.emit_message = jpeg_warned;
	err.eof = 0;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		free(out->data);
		return err.eof ? fail(ERROR_UNEXPECTED_EOF, "The JPEG data ends early") : -221;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_mem_src(&cinfo, (unsigned char *)d, n);
	jpeg_read_header(&cinfo, TRUE);
	if (err.eof) {
		jpeg_destroy_decompress(&cinfo);
		return fail(ERROR_UNEXPECTED_EOF, "The JPEG header is cut off");
	}
	if (cinfo.jpeg_color_space == JCS_CMYK || cinfo.jpeg_color_space == JCS_YCCK) {
		jpeg_destroy_decompress(&cinfo);
		return fail(-222 /* ERROR_JPEG_WRONG_COLORSPACE */, "CMYK JPEG images are not supported");
	}
	cinfo.out_color_space = cinfo.num_components == 1 ? JCS_GRAYSCALE : JCS_EXT_BGR;
	jpeg_start_decompress(&cinfo);
	if ((r = image_alloc(out, PT_UINT8, cinfo.num_components == 1 ? PF_GRAY : PF_BGR, cinfo.output_width, cinfo.output_height))) {
		jpeg_destroy_decompress(&cinfo);
		return r;
	}
	if (cinfo.density_unit == 1 || cinfo.density_unit == 2) {
		double scale = cinfo.density_unit == 1 ? PELS_PER_DPI : 100;
		out->pels_x = cinfo.X_density * scale;
		out->pels_y = cinfo.Y_density * scale;
	}
	for (y = 0; y < out->height && !err.eof; y++) {
		JSAMPROW row = image_line(out, y);
		jpeg_read_scanlines(&cinfo, &row, 1);
	}
	if (err.eof) {
		/* the line read when the data ran out came only in part: it stays zero, as the rest */
		int whole = y - 1;
		jpeg_destroy_decompress(&cinfo);
		if (!recover) {
			free(out->data);
			return fail(ERROR_UNEXPECTED_EOF, "The JPEG data ends after %d of %d rows", whole, out->height);
		}
		for (y = whole; y < out->height; y++)
			memset(image_line(out, y), 0, out->stride);
		log_msg(LOG_WARNING, "The JPEG data ends after %d of %d rows; the rest stay zero", whole, out->height);
		return SUCCESS;
	}
	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	return SUCCESS;
}

static long encode_jpeg(const image_t *img, handle *enc, buf_t *out)
{
	struct jpeg_compress_struct cinfo;
	jpeg_errors err;
	unsigned char *volatile mem = NULL;
	unsigned long size = 0;
	int y, ok;
	if (img->type != PT_UINT8 || (img->format != PF_GRAY && img->format != PF_BGR))
		return fail(-222 /* ERROR_JPEG_WRONG_COLORSPACE */, "JPEG takes Gray and BGR images of UInt8");
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpeg_failed;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		free(mem);
		return -221;
	}
	jpeg_create_compress(&cinfo);
	jpeg_mem_dest(&cinfo, (unsigned char **)&mem, &size);
	cinfo.image_width = img->width;
	cinfo.image_height = img->height;
	cinfo.input_components = image_channels(img->format);
	cinfo.in_color_space = img->format == PF_GRAY ? JCS_GRAYSCALE : JCS_EXT_BGR;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, (int)stored(enc, "Quality")->l, TRUE);
	cinfo.smoothing_factor = (int)stored(enc, "Smoothing")->l;
	cinfo.optimize_coding = stored(enc, "OptimizedHuffman")->l == 1;
	if (img->pels_x > 0 && img->pels_y > 0) {
		cinfo.density_unit = 1;
		cinfo.X_density = (UINT16)lround(img->pels_x / PELS_PER_DPI);
		cinfo.Y_density = (UINT16)lround(img->pels_y / PELS_PER_DPI);
	}
	jpeg_start_compress(&cinfo, TRUE);
	for (y = 0; y < img->height; y++) {
		JSAMPROW row = image_line(img, y);
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	ok = buf_put(out, mem, size);
	free(mem);
	return ok ? SUCCESS : fail(ERROR_OUT_OF_MEMORY, "Out of memory");
}

/* ---- JPEG 2000 (OpenJPEG) ---- */

typedef struct {
	buf_t *b; /* writing */
	const unsigned char *d; /* reading */
	size_t n, at;
	int eof;
} j2k_stream;

static OPJ_SIZE_T j2k_read(void *out, OPJ_SIZE_T n, void *user)
{
	j2k_stream *s = user;
	if (s->at >= s->n) {
		s->eof = 1;
		return (OPJ_SIZE_T)-1;
	}
	if (n > s->n - s->at) {
		n = s->n - s->at;
		s->eof = 1;
	}
	memcpy(out, s->d + s->at, n);
	s->at += n;
	return n;
}

static OPJ_SIZE_T j2k_write(void *in, OPJ_SIZE_T n, void *user)
{
	j2k_stream *s = user;
	if (s->at + n > s->b->n) {
		size_t over = s->b->n;
		if (!buf_put(s->b, NULL, s->at + n - over))
			return (OPJ_SIZE_T)-1;
	}
	memcpy(s->b->p + s->at, in, n);
	s->at += n;
	return n;
}

static OPJ_BOOL j2k_seek(OPJ_OFF_T to, void *user)
{
	j2k_stream *s = user;
	size_t end = s->b ? s->b->n : s->n;
	if (to < 0 || (size_t)to > end)
		return OPJ_FALSE;
	s->at = to;
	return OPJ_TRUE;
}

/* Skipping while writing leaves room, which is filled in later. */
static OPJ_OFF_T j2k_skip(OPJ_OFF_T n, void *user)
{
	j2k_stream *s = user;
	if (n < 0)
		return -1;
	if (s->b && s->at + n > s->b->n && !buf_put(s->b, NULL, s->at + n - s->b->n))
		return -1;
	if (!s->b && s->at + n > s->n) {
		s->eof = 1;
		return -1;
	}
	s->at += n;
	return n;
}

static opj_stream_t *j2k_open(j2k_stream *s, int input)
{
	opj_stream_t *st = opj_stream_create(1 << 16, input);
	if (!st)
		return NULL;
	opj_stream_set_user_data(st, s, NULL);
	if (input) {
		opj_stream_set_user_data_length(st, s->n);
		opj_stream_set_read_function(st, j2k_read);
	} else
		opj_stream_set_write_function(st, j2k_write);
	opj_stream_set_skip_function(st, j2k_skip);
	opj_stream_set_seek_function(st, j2k_seek);
	return st;
}

static void j2k_quiet(const char *message, void *user)
{
	(void)message, (void)user;
}

static long decode_jpeg2000(const unsigned char *d, size_t n, int recover, int format, image_t *out)
{
	j2k_stream s = { NULL, d, n, 0, 0 };
	opj_dparameters_t params;
	opj_codec_t *codec = opj_create_decompress(format == FMT_JP2 ? OPJ_CODEC_JP2 : OPJ_CODEC_J2K);
	opj_stream_t *st = j2k_open(&s, 1);
	opj_image_t *image = NULL;
	int ok, x, y, c, channels;
	long r = SUCCESS;
	memset(out, 0, sizeof *out);
	opj_set_default_decoder_parameters(&params);
	opj_set_error_handler(codec, j2k_quiet, NULL);
	opj_set_warning_handler(codec, j2k_quiet, NULL);
	ok = codec && st && opj_setup_decoder(codec, &params) && opj_decoder_set_strict_mode(codec, !recover)
	     && opj_read_header(st, codec, &image) && opj_decode(codec, st, image) && opj_end_decompress(codec, st);
	if (!ok && (!image || !recover || !image->comps[0].data))
		r = s.eof ? fail(ERROR_UNEXPECTED_EOF, "The JPEG 2000 data ends early")
			  : fail(ERROR_CORRUPT_DATA, "The JPEG 2000 data is corrupt");
	else if ((channels = image->numcomps) != 1 && channels != 3 && channels != 4)
		r = fail(ERROR_UNSUPPORTED_FEATURE, "JPEG 2000 images of %d components are not supported", channels);
	else if (!(r = image_alloc(out, PT_UINT8, channels == 1 ? PF_GRAY : channels == 3 ? PF_BGR : PF_BGRA,
				   image->comps[0].w, image->comps[0].h))) {
		for (c = 0; c < channels; c++) {
			opj_image_comp_t *comp = &image->comps[c];
			int shift = comp->prec > 8 ? comp->prec - 8 : 0, at = channels == 1 ? 0 : c < 3 ? 2 - c : 3;
			if (comp->w != image->comps[0].w || comp->h != image->comps[0].h || !comp->data)
				continue;
			for (y = 0; y < out->height; y++)
				for (x = 0; x < out->width; x++) {
					int v = (comp->data[y * comp->w + x] + (comp->sgnd ? 1 << (comp->prec - 1) : 0)) >> shift;
					image_line(out, y)[x * channels + at] = v < 0 ? 0 : v > 255 ? 255 : v;
				}
		}
		if (s.eof || !ok)
			log_msg(LOG_WARNING, "The JPEG 2000 data ends early; what it holds was decoded");
	}
	opj_image_destroy(image);
	opj_stream_destroy(st);
	opj_destroy_codec(codec);
	return r;
}

static long decode_jp2(const unsigned char *d, size_t n, int recover, image_t *out)
{
	return decode_jpeg2000(d, n, recover, FMT_JP2, out);
}

static long decode_j2k(const unsigned char *d, size_t n, int recover, image_t *out)
{
	return decode_jpeg2000(d, n, recover, FMT_J2K, out);
}

/* A JP2 file, or a codestream with CodestreamOnly, compressed by the ratio rate (0: lossless). */
static long encode_jpeg2000_at(const image_t *img, handle *enc, double rate, buf_t *out)
{
	int channels = image_channels(img->format), c, x, y, resolutions;
	opj_image_cmptparm_t comps[4];
	opj_cparameters_t params;
	opj_image_t *image;
	opj_codec_t *codec;
	opj_stream_t *st;
	j2k_stream s = { out };
	int ok;
	if (img->type != PT_UINT8)
		return fail(ERROR_UNSUPPORTED_FEATURE, "JPEG 2000 takes Gray, BGR and BGRA images of UInt8");
	memset(comps, 0, sizeof comps);
	for (c = 0; c < channels; c++) {
		comps[c].dx = comps[c].dy = 1;
		comps[c].w = img->width;
		comps[c].h = img->height;
		comps[c].prec = 8;
	}
	if (!(image = opj_image_create(channels, comps, channels == 1 ? OPJ_CLRSPC_GRAY : OPJ_CLRSPC_SRGB)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	image->x1 = img->width;
	image->y1 = img->height;
	if (channels == 4)
		image->comps[3].alpha = 1;
	for (c = 0; c < channels; c++)
		for (y = 0; y < img->height; y++)
			for (x = 0; x < img->width; x++)
				image->comps[c].data[y * img->width + x] = image_line(img, y)[x * channels + (channels == 1 ? 0 : c < 3 ? 2 - c : 3)];
	opj_set_default_encoder_parameters(&params);
	for (resolutions = 1; resolutions < 6 && (img->width >> resolutions) >= 4 && (img->height >> resolutions) >= 4; resolutions++)
		;
	params.numresolution = resolutions;
	params.tcp_numlayers = 1;
	params.cp_disto_alloc = 1;
	params.tcp_rates[0] = rate >= 1 ? (float)rate : 0;
	codec = opj_create_compress(stored(enc, "CodestreamOnly")->l ? OPJ_CODEC_J2K : OPJ_CODEC_JP2);
	st = j2k_open(&s, 0);
	opj_set_error_handler(codec, j2k_quiet, NULL);
	opj_set_warning_handler(codec, j2k_quiet, NULL);
	ok = codec && st && opj_setup_encoder(codec, &params, image) && opj_start_compress(codec, image, st)
	     && opj_encode(codec, st) && opj_end_compress(codec, st);
	opj_stream_destroy(st);
	opj_destroy_codec(codec);
	opj_image_destroy(image);
	return ok ? SUCCESS : fail(ERROR_INTERNAL, "The JPEG 2000 encoder failed");
}

/* Lossless unless TargetSize (bytes, headers included) or else Rate (a compression ratio) is set. */
static long encode_jpeg2000(const image_t *img, handle *enc, buf_t *out)
{
	int64_t target = stored(enc, "TargetSize")->l;
	double rate = target > 0 ? (double)img->size / target : stored(enc, "Rate")->d;
	int tries;
	long r = encode_jpeg2000_at(img, enc, rate, out);
	/* the ratio counts the coded data alone: raise it until the whole file fits */
	for (tries = 0; !r && target > 0 && out->n > (size_t)target && tries < 12; tries++) {
		rate *= 1.1 * out->n / target;
		out->n = 0;
		r = encode_jpeg2000_at(img, enc, rate, out);
	}
	if (!r && target > 0 && out->n > (size_t)target)
		log_msg(LOG_WARNING, "JPEG 2000 needs %zu bytes, more than the TargetSize of %lld", out->n, (long long)target);
	return r;
}

/* ---- Cipher and Password (OpenSSL) ----
 * An encrypted image is: "\x89ENC", the length of the cipher's name (1 byte), the name, a salt
 * (16 bytes), the encoded image encrypted with the named cipher, and an HMAC-SHA256 (32 bytes) of
 * all before it. The cipher's key and IV and the HMAC's key come from the Password and the salt
 * through PBKDF2-HMAC-SHA256. The salt is the start of the SHA-256 of the encoded image, so that
 * the same image and password give the same bytes.
 */

static const unsigned char envelope_magic[4] = { 0x89, 'E', 'N', 'C' };
#define SALT 16
#define MAC 32
#define KDF_ROUNDS 20000

static long derive_keys(const EVP_CIPHER *cipher, const char *password, const unsigned char *salt, unsigned char *keys)
{
	int n = EVP_CIPHER_key_length(cipher) + EVP_CIPHER_iv_length(cipher) + MAC;
	if (!PKCS5_PBKDF2_HMAC(password, strlen(password), salt, SALT, KDF_ROUNDS, EVP_sha256(), n, keys))
		return fail(ERROR_INTERNAL, "The key derivation failed");
	return SUCCESS;
}

static long run_cipher(const EVP_CIPHER *cipher, const unsigned char *keys, int encrypt, const unsigned char *in, size_t n, buf_t *out)
{
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	unsigned char *tmp = malloc(n + EVP_MAX_BLOCK_LENGTH);
	int a = 0, b = 0, ok;
	ok = ctx && tmp && EVP_CipherInit_ex(ctx, cipher, NULL, keys, keys + EVP_CIPHER_key_length(cipher), encrypt)
	     && EVP_CipherUpdate(ctx, tmp, &a, in, (int)n) && EVP_CipherFinal_ex(ctx, tmp + a, &b) && buf_put(out, tmp, a + b);
	EVP_CIPHER_CTX_free(ctx);
	free(tmp);
	return ok ? SUCCESS : fail(ERROR_CORRUPT_DATA, "The encrypted data is damaged");
}

static long encrypt_image(handle *enc, buf_t *data)
{
	const char *name = stored(enc, "Cipher")->s, *password = stored(enc, "Password")->s;
	const EVP_CIPHER *cipher;
	unsigned char keys[EVP_MAX_KEY_LENGTH + EVP_MAX_IV_LENGTH + MAC], digest[SHA256_DIGEST_LENGTH], mac[MAC];
	unsigned char length = (unsigned char)strlen(name);
	buf_t out = { 0 };
	long r;
	if (!name[0])
		return SUCCESS;
	if (!(cipher = EVP_get_cipherbyname(name)))
		return fail(ERROR_UNKNOWN_CODEC, "OpenSSL has no cipher %s", name);
	SHA256(data->p, data->n, digest);
	if ((r = derive_keys(cipher, password, digest, keys)))
		return r;
	if (!buf_put(&out, envelope_magic, 4) || !buf_put(&out, &length, 1) || !buf_put(&out, name, length) || !buf_put(&out, digest, SALT))
		r = fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	if (!r && !(r = run_cipher(cipher, keys, 1, data->p, data->n, &out))) {
		HMAC(EVP_sha256(), keys + EVP_CIPHER_key_length(cipher) + EVP_CIPHER_iv_length(cipher), MAC, out.p, out.n, mac, NULL);
		if (!buf_put(&out, mac, MAC))
			r = fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	OPENSSL_cleanse(keys, sizeof keys);
	if (r) {
		buf_free(&out);
		return r;
	}
	buf_free(data);
	*data = out;
	return SUCCESS;
}

/* Encrypted data decrypts with the decoder's Cipher and Password; other data passes as it is. */
static long decrypt_image(handle *dec, const unsigned char **d, size_t *n, unsigned char **plain)
{
	const char *name = stored(dec, "Cipher")->s, *password = stored(dec, "Password")->s;
	const EVP_CIPHER *cipher;
	unsigned char keys[EVP_MAX_KEY_LENGTH + EVP_MAX_IV_LENGTH + MAC], mac[MAC];
	size_t head;
	buf_t out = { 0 };
	long r;
	if (*n < 5 || memcmp(*d, envelope_magic, 4))
		return SUCCESS;
	head = 5 + (*d)[4] + SALT;
	if (*n < head + MAC)
		return fail(ERROR_UNEXPECTED_EOF, "The encrypted data is cut off");
	if (!name[0])
		return fail(-37 /* ERROR_PARAM_IS_MISSING */, "The data is encrypted: set Cipher and Password");
	if (strlen(name) != (*d)[4] || memcmp(name, *d + 5, (*d)[4]))
		return fail(-209 /* ERROR_VALUE_WRONG */, "The data was encrypted with another cipher than %s", name);
	if (!(cipher = EVP_get_cipherbyname(name)))
		return fail(ERROR_UNKNOWN_CODEC, "OpenSSL has no cipher %s", name);
	if ((r = derive_keys(cipher, password, *d + 5 + (*d)[4], keys)))
		return r;
	HMAC(EVP_sha256(), keys + EVP_CIPHER_key_length(cipher) + EVP_CIPHER_iv_length(cipher), MAC, *d, *n - MAC, mac, NULL);
	if (CRYPTO_memcmp(mac, *d + *n - MAC, MAC))
		r = fail(ERROR_CORRUPT_DATA, "The password is wrong or the encrypted data is damaged");
	else
		r = run_cipher(cipher, keys, 0, *d + head, *n - head - MAC, &out);
	OPENSSL_cleanse(keys, sizeof keys);
	if (r)
		return r;
	*d = *plain = out.p;
	*n = out.n;
	return SUCCESS;
}

/* ---- formats ---- */

static int detect_format(const unsigned char *d, size_t n)
{
	static const unsigned char png[8] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
	static const unsigned char jp2[12] = { 0, 0, 0, 12, 'j', 'P', ' ', ' ', '\r', '\n', 0x87, '\n' };
	if (!d || n < 2)
		return FMT_UNKNOWN;
	if (d[0] == 'B' && d[1] == 'M')
		return FMT_BMP;
	if (d[0] == 0xFF && d[1] == 0xA0)
		return FMT_WSQ;
	if (n >= 3 && d[0] == 0xFF && d[1] == 0xD8 && d[2] == 0xFF)
		return FMT_JPEG;
	if (n >= 4 && d[0] == 0xFF && d[1] == 0x4F && d[2] == 0xFF && d[3] == 0x51)
		return FMT_J2K;
	if (n >= 8 && !memcmp(d, png, 8))
		return FMT_PNG;
	if (n >= 12 && !memcmp(d, jp2, 12))
		return FMT_JP2;
	return FMT_UNKNOWN;
}

typedef struct {
	long (*decode)(const unsigned char *d, size_t n, int recover, image_t *out);
	long (*encode)(const image_t *img, handle *enc, buf_t *out);
	int recover_by_default;
} codec;

/* Indexed by ImageFormat. Recover Default is Off, but for JPEG and JPEG 2000, which are On. */
static const codec codecs[] = {
	[FMT_BMP] = { decode_bmp, encode_bmp, 0 },
	[FMT_JPEG] = { decode_jpeg, encode_jpeg, 1 },
	[FMT_JP2] = { decode_jp2, encode_jpeg2000, 1 },
	[FMT_J2K] = { decode_j2k, encode_jpeg2000, 1 },
	[FMT_PNG] = { decode_png, encode_png, 0 },
	[FMT_WSQ] = { decode_wsq, encode_wsq, 0 },
};

static const codec *codec_for(int format)
{
	return format > 0 && format < (int)(sizeof codecs / sizeof *codecs) && codecs[format].decode ? &codecs[format] : NULL;
}

/* ---- library ---- */

EXPORT long DICInitialize(const char *configuration)
{
	(void)configuration;
	return lib_initialize();
}

LIBRARY_CALLS(DIC)

EXPORT long DICDestroyHandle(void **h)
{
	return destroy_handle(h);
}

EXPORT long DICCreateRawImage(void **h)
{
	return create_handle(h, &k_image, sizeof(rawimage));
}

EXPORT long DICCreateDecoder(void **h)
{
	return create_handle(h, &k_decoder, sizeof(handle));
}

static long create_encoder(void **h, int k)
{
	long r = create_handle(h, encoder_kinds[k], sizeof(encoder));
	static const int formats[] = { FMT_BMP, FMT_PNG, FMT_WSQ, FMT_JPEG, FMT_JP2 };
	if (!r)
		((encoder *)*h)->format = formats[k];
	return r;
}

EXPORT long DICCreateEncoderBmp(void **h) { return create_encoder(h, 0); }
EXPORT long DICCreateEncoderPng(void **h) { return create_encoder(h, 1); }
EXPORT long DICCreateEncoderWsq(void **h) { return create_encoder(h, 2); }
EXPORT long DICCreateEncoderJpeg(void **h) { return create_encoder(h, 3); }
EXPORT long DICCreateEncoderJpeg2000(void **h) { return create_encoder(h, 4); }

/* ---- properties of any handle ---- */

#define H(p) handle_find(p, NULL)

EXPORT long DICSetPropertyA(void *h, const char *name, const char *value) { return prop_set_string(H(h), name, value); }
EXPORT long DICGetPropertyA(void *h, const char *name, char *value, size_t *size) { return prop_get_string(H(h), name, value, size); }
EXPORT long DICPropertyEnumerateFirstA(void *h, char *name, size_t *size) { return enum_props(H(h), 1, name, size); }
EXPORT long DICPropertyEnumerateNextA(void *h, char *name, size_t *size) { return enum_props(H(h), 0, name, size); }
EXPORT long DICGetPropertyTypeA(void *h, const char *name, int *type) { return prop_get_type(H(h), name, type); }
EXPORT long DICGetPropertyAccessA(void *h, const char *name, int *access) { return prop_get_access(H(h), name, access); }
EXPORT long DICGetPropertyRangeLongA(void *h, const char *name, int64_t *min, int64_t *max) { return range_long(H(h), name, min, max); }
EXPORT long DICGetPropertyRangeDoubleA(void *h, const char *name, double *min, double *max) { return range_double(H(h), name, min, max); }
EXPORT long DICSetPropertyLongA(void *h, const char *name, int64_t value) { return prop_set_long(H(h), name, value); }
EXPORT long DICGetPropertyLongA(void *h, const char *name, int64_t *value) { return prop_get_long(H(h), name, value); }
EXPORT long DICSetPropertyDoubleA(void *h, const char *name, double value) { return prop_set_double(H(h), name, value); }
EXPORT long DICGetPropertyDoubleA(void *h, const char *name, double *value) { return prop_get_double(H(h), name, value); }
EXPORT long DICSetPropertyPointerA(void *h, const char *name, void *value) { return prop_set_pointer(H(h), name, value); }
EXPORT long DICGetPropertyPointerA(void *h, const char *name, void **value) { return prop_get_pointer(H(h), name, value); }

EXPORT long DICGetPropertyValueEnumerateFirstA(void *h, const char *name, char *value, size_t *size)
{
	if (!name)
		return fail(ERROR_UNKNOWN_PARAMETER, "No property name was given");
	return enum_values(H(h), name, value, size);
}

EXPORT long DICGetPropertyValueEnumerateNextA(void *h, char *value, size_t *size)
{
	return enum_values(H(h), NULL, value, size);
}

/* ---- raw images ---- */

static long construct(void *h, int type, int format, int width, int height, double pels_x, double pels_y,
		      const unsigned char *data, size_t size, size_t stride)
{
	rawimage *img = (rawimage *)handle_find(h, &k_image);
	image_t made;
	long r;
	int y;
	if (!img)
		return bad_handle();
	if (!(pels_x >= 0 && pels_y >= 0))
		return fail(ERROR_PARAM_OUT_OF_RANGE, "The resolution is negative");
	if ((r = image_alloc(&made, type, format, width, height)))
		return r;
	if (data) {
		size_t row = made.stride;
		if (stride < row || size < stride * (height - 1) + row) {
			free(made.data);
			return fail(ERROR_INVALID_PARAMETER, "%zu bytes with a stride of %zu don't hold a %d x %d image",
				    size, stride, width, height);
		}
		free(made.data);
		made.stride = stride;
		made.size = stride * height;
		if (!(made.data = calloc(1, made.size)))
			return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
		for (y = 0; y < height; y++)
			memcpy(made.data + y * stride, data + y * stride, y < height - 1 ? stride : row);
	}
	made.pels_x = pels_x;
	made.pels_y = pels_y;
	image_free(&img->img);
	img->img = made;
	return SUCCESS;
}

EXPORT long DICRawImageConstruct(void *h, int type, int format, int width, int height, double pels_x, double pels_y)
{
	return construct(h, type, format, width, height, pels_x, pels_y, NULL, 0, 0);
}

EXPORT long DICRawImageConstructCopy(void *h, int type, int format, int width, int height, double pels_x, double pels_y,
				     const unsigned char *data, size_t size, int stride)
{
	if (!data)
		return fail(ERROR_INVALID_PARAMETER, "No pixel data was given");
	return construct(h, type, format, width, height, pels_x, pels_y, data, size, stride > 0 ? (size_t)stride : 0);
}

EXPORT long DICRawImageConstructAttach(void *h, int type, int format, int width, int height, double pels_x, double pels_y,
				       const unsigned char *data, size_t size, int stride)
{
	/* checked and laid out as a copy, then the image takes the caller's pixels in place of the copy */
	image_t *img;
	long r = DICRawImageConstructCopy(h, type, format, width, height, pels_x, pels_y, data, size, stride);
	if (r)
		return r;
	img = &((rawimage *)handle_find(h, &k_image))->img;
	free(img->data);
	img->data = (unsigned char *)data;
	img->attached = 1;
	if (size < img->size)
		img->size = size;
	return SUCCESS;
}

EXPORT long DICRawImageClone(void *h, void *original)
{
	rawimage *from = (rawimage *)handle_find(original, &k_image);
	image_t *o;
	if (!handle_find(h, &k_image) || !from)
		return bad_handle();
	o = &from->img;
	if (!o->data)
		return fail(ERROR_EMPTY_HANDLE, "The image to clone holds no pixels");
	return construct(h, o->type, o->format, o->width, o->height, o->pels_x, o->pels_y, o->data, o->size, o->stride);
}

/* ---- decoding and encoding ---- */

static long prepare_input(handle *dec, const unsigned char **d, size_t *n, unsigned char **plain)
{
	*plain = NULL;
	if (!*d || !*n)
		return fail(ERROR_UNKNOWN_CODEC, "No data was given");
	return decrypt_image(dec, d, n, plain);
}

EXPORT long DICDecoderDetectFormat(void *decoder, const unsigned char *data, size_t size, int *format)
{
	handle *dec = handle_find(decoder, &k_decoder);
	unsigned char *plain;
	long r;
	if (!dec)
		return bad_handle();
	if (!format)
		return fail(ERROR_INVALID_PARAMETER, "No place for the format");
	if ((r = prepare_input(dec, &data, &size, &plain)))
		return r;
	*format = detect_format(data, size);
	free(plain);
	if (*format == FMT_UNKNOWN)
		return fail(ERROR_UNKNOWN_CODEC, "The data is in no known image format");
	return SUCCESS;
}

EXPORT long DICDecoderDecode(void *decoder, void *image, const unsigned char *data, size_t size)
{
	handle *dec = handle_find(decoder, &k_decoder);
	rawimage *img = (rawimage *)handle_find(image, &k_image);
	unsigned char *plain;
	const codec *c;
	image_t out;
	int format, recover;
	long r;
	if (!dec || !img)
		return bad_handle();
	if ((r = prepare_input(dec, &data, &size, &plain)))
		return r;
	format = detect_format(data, size);
	if (!(c = codec_for(format))) {
		free(plain);
		return fail(ERROR_UNKNOWN_CODEC, "The data is in no known image format");
	}
	recover = (int)stored(dec, "Recover")->l;
	r = c->decode(data, size, recover == RECOVER_DEFAULT ? c->recover_by_default : recover == RECOVER_ON, &out);
	free(plain);
	if (r)
		return r;
	image_free(&img->img);
	img->img = out;
	log_msg(LOG_INFO, "Decoded a %d x %d %s image", out.width, out.height, format_name(format));
	return SUCCESS;
}

EXPORT long DICEncoderEncode(void *h, void *image, unsigned char *out, size_t *size)
{
	encoder *enc = NULL;
	rawimage *img = (rawimage *)handle_find(image, &k_image);
	buf_t b = { 0 };
	long r;
	unsigned k;
	for (k = 0; k < sizeof encoder_kinds / sizeof *encoder_kinds && !enc; k++)
		enc = (encoder *)handle_find(h, encoder_kinds[k]);
	if (!enc || !img)
		return bad_handle();
	if (!img->img.data)
		return fail(ERROR_EMPTY_HANDLE, "The image holds no pixels");
	if (!size)
		return fail(ERROR_INVALID_PARAMETER, "No size was given");
	if (!codec_for(enc->format))
		return fail(ERROR_UNKNOWN_CODEC, "%s is not supported", format_name(enc->format));
	r = codec_for(enc->format)->encode(&img->img, &enc->h, &b);
	if (!r)
		r = encrypt_image(&enc->h, &b);
	if (!r && !(r = copy_out(out, size, b.p, b.n)))
		log_msg(LOG_INFO, "Encoded a %d x %d image as %s (%zu bytes)", img->img.width, img->img.height,
			format_name(enc->format), b.n);
	buf_free(&b);
	return r;
}
