/*
 * Ridge analysis for the fingercode3 and nistqualitycheck stand-ins (see standin.h). They read
 * RawImages through the imagecontainer stand-in's exported calls, and look at the ridges block by
 * block: the contrast, the ridge orientation from the gradients' structure tensor, and its
 * coherence, that is how clearly one direction stands out.
 */
#ifndef RIDGES_H
#define RIDGES_H

#include <math.h>

#include "standin.h"

/* the imagecontainer stand-in's calls */
long DICGetPropertyLongA(void *h, const char *name, int64_t *value);
long DICGetPropertyDoubleA(void *h, const char *name, double *value);
long DICGetPropertyPointerA(void *h, const char *name, void **value);

#define BLOCK 16
#define RIDGE_CONTRAST 40.0 /* the standard deviation of a clear print's block */
#define FOREGROUND_STD 10.0 /* below it a block holds no print */

/* An image as gray levels, top line first. */
typedef struct {
	int w, h;
	float *p;
	double dpi;
} gray_t;

typedef struct {
	int bw, bh; /* blocks across and down */
	float *mean, *std, *theta, *coh; /* theta: the ridges' direction, 0 to pi */
	unsigned char *fg;
	int fg_count;
} blocks_t;

/* 8-bit Gray, BGR and BGRA RawImages; rows are bottom-up in the RawImage. */
static long gray_from_image(void *image, gray_t *g)
{
	int64_t w, h, stride, type, format;
	double pels = 0;
	unsigned char *data;
	int x, y, channels;
	if (!image || DICGetPropertyLongA(image, "PixelWidth", &w) || DICGetPropertyLongA(image, "PixelHeight", &h)
	    || DICGetPropertyLongA(image, "Stride", &stride) || DICGetPropertyLongA(image, "Type", &type)
	    || DICGetPropertyLongA(image, "Format", &format) || DICGetPropertyPointerA(image, "Data", (void **)&data)
	    || DICGetPropertyDoubleA(image, "PelsX", &pels))
		return fail(ERROR_INVALID_HANDLE, "The image handle is not valid");
	channels = format == 1 ? 1 : format == 2 ? 3 : format == 3 ? 4 : 0;
	if (type != 1 || !channels)
		return fail(ERROR_BITMAP_BITCOUNT, "Gray, BGR and BGRA images of 8 bits are taken");
	if (!data || w < BLOCK || h < BLOCK)
		return fail(ERROR_BITMAP_DIMENSION, "The image is empty or smaller than %d x %d", BLOCK, BLOCK);
	g->w = (int)w;
	g->h = (int)h;
	g->dpi = pels > 0 ? pels / 39.37 : 500;
	if (!(g->p = malloc(sizeof *g->p * w * h)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	for (y = 0; y < h; y++) {
		const unsigned char *s = data + stride * (h - 1 - y);
		for (x = 0; x < w; x++, s += channels)
			g->p[y * w + x] = channels == 1 ? s[0] : (114 * s[0] + 587 * s[1] + 299 * s[2]) / 1000.0f;
	}
	return SUCCESS;
}

static void blocks_free(blocks_t *b)
{
	free(b->mean);
	free(b->std);
	free(b->theta);
	free(b->coh);
	free(b->fg);
}

/* Contrast, orientation and coherence of each block; the tensor is summed over 3 x 3 blocks. */
static long analyze_blocks(const gray_t *g, blocks_t *b)
{
	int bx, by, x, y, n;
	double *gxx, *gyy, *gxy;
	b->bw = g->w / BLOCK;
	b->bh = g->h / BLOCK;
	n = b->bw * b->bh;
	b->mean = calloc(n, sizeof(float));
	b->std = calloc(n, sizeof(float));
	b->theta = calloc(n, sizeof(float));
	b->coh = calloc(n, sizeof(float));
	b->fg = calloc(n, 1);
	gxx = calloc(n, sizeof(double));
	gyy = calloc(n, sizeof(double));
	gxy = calloc(n, sizeof(double));
	b->fg_count = 0;
	if (!b->mean || !b->std || !b->theta || !b->coh || !b->fg || !gxx || !gyy || !gxy) {
		free(gxx), free(gyy), free(gxy);
		blocks_free(b);
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	for (by = 0; by < b->bh; by++)
		for (bx = 0; bx < b->bw; bx++) {
			double sum = 0, sq = 0, xx = 0, yy = 0, xy = 0;
			int i = by * b->bw + bx;
			for (y = by * BLOCK; y < (by + 1) * BLOCK; y++)
				for (x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
					const float *p = g->p + y * g->w + x;
					double v = *p, dx = 0, dy = 0;
					sum += v;
					sq += v * v;
					if (x > 0 && y > 0 && x < g->w - 1 && y < g->h - 1) {
						dx = (p[1 - g->w] + 2 * p[1] + p[1 + g->w]) - (p[-1 - g->w] + 2 * p[-1] + p[-1 + g->w]);
						dy = (p[g->w - 1] + 2 * p[g->w] + p[g->w + 1]) - (p[-g->w - 1] + 2 * p[-g->w] + p[-g->w + 1]);
					}
					xx += dx * dx;
					yy += dy * dy;
					xy += dx * dy;
				}
			b->mean[i] = sum / (BLOCK * BLOCK);
			b->std[i] = sqrt(fmax(0, sq / (BLOCK * BLOCK) - b->mean[i] * b->mean[i]));
			gxx[i] = xx, gyy[i] = yy, gxy[i] = xy;
		}
	for (by = 0; by < b->bh; by++)
		for (bx = 0; bx < b->bw; bx++) {
			double xx = 0, yy = 0, xy = 0;
			int i = by * b->bw + bx, dx, dy;
			for (dy = -1; dy <= 1; dy++)
				for (dx = -1; dx <= 1; dx++)
					if (bx + dx >= 0 && by + dy >= 0 && bx + dx < b->bw && by + dy < b->bh) {
						int j = (by + dy) * b->bw + bx + dx;
						xx += gxx[j], yy += gyy[j], xy += gxy[j];
					}
			/* the gradients cross the ridges: the ridges run at a right angle to them */
			b->theta[i] = fmod(0.5 * atan2(2 * xy, xx - yy) + M_PI / 2 + M_PI, M_PI);
			b->coh[i] = xx + yy > 0 ? sqrt((xx - yy) * (xx - yy) + 4 * xy * xy) / (xx + yy) : 0;
			b->fg[i] = b->std[i] >= FOREGROUND_STD;
			b->fg_count += b->fg[i];
		}
	free(gxx), free(gyy), free(gxy);
	return SUCCESS;
}

/* How clear the ridges of one block are, 0 to 1. */
static double block_quality(const blocks_t *b, int i)
{
	return b->fg[i] ? b->coh[i] * fmin(1, b->std[i] / RIDGE_CONTRAST) : 0;
}

/* The image's quality, 0 to 1: its blocks' mean, less where the print covers under a quarter. */
static double image_quality(const blocks_t *b)
{
	double sum = 0;
	int i, n = b->bw * b->bh;
	for (i = 0; i < n; i++)
		sum += block_quality(b, i);
	return b->fg_count ? sum / b->fg_count * fmin(1, 4.0 * b->fg_count / n) : 0;
}

#endif
