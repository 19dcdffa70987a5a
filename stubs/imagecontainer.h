/*
 * Inside the imagecontainer stand-in (imagecontainer.c): raw images and the codecs' entry points.
 */
#ifndef IMAGECONTAINER_H
#define IMAGECONTAINER_H

#include "standin.h"

/* ImageFormat */
enum { FMT_UNKNOWN = 0, FMT_BMP = 1, FMT_JPEG = 2, FMT_JP2 = 3, FMT_J2K = 4, FMT_PNG = 5, FMT_WSQ = 6 };
/* PixelFormat and the PixelType of 8-bit samples */
enum { PF_NONE = 0, PF_GRAY = 1, PF_BGR = 2, PF_BGRA = 3 };
#define PT_UINT8 1
#define PELS_PER_DPI 39.37

/* Rows are kept bottom-up: the first row in memory is the image's bottom row. */
typedef struct {
	int type, format, width, height;
	size_t stride, size;
	unsigned char *data;
	double pels_x, pels_y;
} image_t;

int image_channels(int format);
long image_alloc(image_t *img, int type, int format, int width, int height);
/* line y counted from the top */
unsigned char *image_line(const image_t *img, int y);

#endif
