/*
 * Stand-in for the native imagecontainer library, which can't be had; the Java package
 * com.bravira.afis.imagecontainer (004 and 005) calls it through JNA. It keeps raw images and
 * decodes and encodes image files: BMP here; PNG, JPEG and JPEG 2000 through libpng, libjpeg and
 * OpenJPEG in imagecontainer_codecs.c.
 *
 * Its WSQ is not the FBI's WSQ codec: it is a plain, lossless container of this stand-in's own,
 * which borrows only WSQ's start and end markers. All numbers big-endian:
 *   FF A0 (start of image), width (4 bytes), height (4), pels per meter x (4) and y (4),
 *   the encoder's Ratio times 1000 (4), length of the data (4), the rows top-down as 8-bit gray,
 *   compressed with zlib, FF A1 (end of image).
 * The Ratio is kept, as a WSQ encoder takes it, but zlib does not lose anything.
 */
#include <math.h>
#include <zlib.h>

#include "dib.h"
#include "imagecontainer.h"

/* ---- raw images ---- */

static const char *const type_names[] = { "Float32", "Float64", "UInt8", "Int8", "UInt16", "Int16", "UInt32", "Int32", "Invalid", NULL };
static const int64_t type_codes[] = { 196, 200, 1, 129, 2, 130, 4, 132, 255 };
static const char *const format_names[] = { "None", "Gray", "BGR", "BGRA", "Spectrum", NULL };
static const int64_t format_codes[] = { 0, 1, 2, 3, 8 };

int image_channels(int format)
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

long image_alloc(image_t *img, int type, int format, int width, int height)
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

unsigned char *image_line(const image_t *img, int y)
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
	int x, y, c, from_ch = image_channels(img->format);
	long r;
	if (!img->data) {
		if (!sample_bytes(type) || !image_channels(format))
			return fail(ERROR_UNSUPPORTED_FEATURE, "Pixel type %d and format %d are not supported", type, format);
		img->type = type;
		img->format = format;
		return SUCCESS;
	}
	if ((type != PT_UINT8 && type != 2) || (img->type != PT_UINT8 && img->type != 2) || !from_ch || !image_channels(format))
		return fail(ERROR_UNSUPPORTED_FEATURE, "Only Gray, BGR and BGRA images of UInt8 and UInt16 convert");
	if ((r = image_alloc(&out, type, format, img->width, img->height)))
		return r;
	for (y = 0; y < img->height; y++) {
		const unsigned char *s = img->data + y * img->stride;
		unsigned char *d = out.data + y * out.stride;
		for (x = 0; x < img->width; x++) {
			unsigned char in[4], px[4];
			for (c = 0; c < from_ch; c++)
				in[c] = img->type == 2 ? s[(x * from_ch + c) * 2 + 1] : s[x * from_ch + c];
			convert_pixel(in, img->format, px, format);
			for (c = 0; c < image_channels(format); c++) {
				if (type == 2) {
					d[(x * image_channels(format) + c) * 2] = px[c];
					d[(x * image_channels(format) + c) * 2 + 1] = px[c];
				} else
					d[x * image_channels(format) + c] = px[c];
			}
		}
	}
	out.pels_x = img->pels_x;
	out.pels_y = img->pels_y;
	free(img->data);
	*img = out;
	return SUCCESS;
}

static long set_type(handle *h, const pvalue *v) { return convert_image(h, (int)v->l, as_image(h)->img.format); }
static long set_format(handle *h, const pvalue *v) { return convert_image(h, as_image(h)->img.type, (int)v->l); }

static void destroy_image(handle *h)
{
	free(as_image(h)->img.data);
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

#define CIPHER_PROPS \
	{ "Cipher", P_STRING, A_INOUT }, \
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

/* A stored value of one of the handle's own properties. */
static const pvalue *stored(handle *h, const char *name)
{
	return &h->values[find_prop(h, name)];
}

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

/* Indexed by ImageFormat. Recover Default: Off, but for JPEG and JPEG 2000, which are On. */
static const codec codecs[] = {
	[FMT_BMP] = { decode_bmp, encode_bmp, 0 },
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

EXPORT long DICSetLicense(const void *license, size_t size, void *context)
{
	(void)license, (void)size, (void)context;
	return refuse_licence();
}

/* A Context gives this stand-in nothing to keep. */
EXPORT long DICSetContext(void *context)
{
	(void)context;
	return SUCCESS;
}

EXPORT long DICGetVersionA(char *version, size_t *size)
{
	return copy_string(version, size, library_version);
}

EXPORT const char *DICGetLastErrorMessageA(void)
{
	return last_error;
}

EXPORT long DICSetLogHandler(log_handler_fn handler)
{
	log_handler = handler;
	return SUCCESS;
}

EXPORT long DICSetLogLevel(int level)
{
	return set_log_level(level);
}

EXPORT long DICGetLogLevel(int *level)
{
	return get_log_level(level);
}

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
	free(img->img.data);
	img->img = made;
	return SUCCESS;
}

EXPORT long DICRawImageConstruct(void *h, int type, int format, int width, int height, double pels_x, double pels_y)
{
	return construct(h, type, format, width, height, pels_x, pels_y, NULL, 0, 0);
}

/* Both copy: the Java byte[] lives only for the call. */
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
	return DICRawImageConstructCopy(h, type, format, width, height, pels_x, pels_y, data, size, stride);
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
	(void)dec;
	*plain = NULL;
	if (!*d || !*n)
		return fail(ERROR_UNKNOWN_CODEC, "No data was given");
	return SUCCESS;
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
	free(img->img.data);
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
	if (!r && !(r = copy_out(out, size, b.p, b.n)))
		log_msg(LOG_INFO, "Encoded a %d x %d image as %s (%zu bytes)", img->img.width, img->img.height,
			format_name(enc->format), b.n);
	buf_free(&b);
	return r;
}
