/*
 * Finding prints for the segmentation stand-ins (see standin.h), in a plain way of their own:
 * dark prints on a light ground. A threshold halfway in gray (Otsu's) tells the dark pixels; the
 * runs of columns that hold enough of them, and in each run the rows that do, give each print's
 * box; a print is cut out with a margin as an 8-bit gray DIB.
 */
#ifndef PRINTS_H
#define PRINTS_H

#include "dib.h"

#define MAX_PRINTS 8
#define MARGIN 8 /* pixels around a print's dark pixels */
#define GAP 6 /* runs this close are one */
#define MIN_PRINT 12 /* narrower runs are noise */

/* x, y: the top-left corner, counted from the image's top */
typedef struct {
	int x, y, w, h;
} box_t;

typedef struct {
	int width, height, pels_x, pels_y;
	unsigned char *gray; /* top line first */
} plate_t;

/* A DIB of 8 (with a colour table), 24 or 32 bits as gray levels. */
static long plate_from_dib(const unsigned char *d, size_t n, plate_t *p)
{
	dib_t dib = { 0 };
	int x, y;
	long r;
	if (!d)
		return fail(ERROR_INVALID_PARAMETER, "No image was given");
	if ((r = dib_parse(d, n, &dib)))
		return r;
	if (dib.pixels + dib.stride * dib.height > n)
		return fail(ERROR_UNEXPECTED_EOF, "The bitmap's pixels are cut off");
	p->width = dib.width;
	p->height = dib.height;
	p->pels_x = dib.pels_x;
	p->pels_y = dib.pels_y;
	if (!(p->gray = malloc((size_t)dib.width * dib.height)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	for (y = 0; y < dib.height; y++) {
		const unsigned char *s = dib_row(&dib, d, dib.height - 1 - y);
		for (x = 0; x < dib.width; x++) {
			const unsigned char *c = dib.bpp == 8 ? dib.palette + 4 * (s[x] < dib.palette_entries ? s[x] : 0) : s + x * dib.bpp / 8;
			p->gray[y * dib.width + x] = (unsigned char)((114 * c[0] + 587 * c[1] + 299 * c[2]) / 1000);
		}
	}
	return SUCCESS;
}

/* Otsu's threshold, or -1 where the image is too even to hold a print. */
static int threshold(const plate_t *p)
{
	double hist[256] = { 0 }, total = (double)p->width * p->height, sum = 0, below = 0, below_sum = 0, best = -1;
	int i, t = -1, lo = 255, hi = 0;
	for (i = 0; i < p->width * p->height; i++) {
		hist[p->gray[i]]++;
		lo = p->gray[i] < lo ? p->gray[i] : lo;
		hi = p->gray[i] > hi ? p->gray[i] : hi;
	}
	if (hi - lo < 40)
		return -1;
	for (i = 0; i < 256; i++)
		sum += i * hist[i];
	for (i = 0; i < 256; i++) {
		double between, apart;
		below += hist[i];
		below_sum += i * hist[i];
		if (!below || below == total)
			continue;
		apart = below_sum / below - (sum - below_sum) / (total - below);
		between = below * (total - below) * apart * apart;
		if (between > best) {
			best = between;
			t = i;
		}
	}
	return t;
}

/* The longest run of counts at or over min (runs GAP apart joined): its start and length. */
static int longest_run(const int *count, int n, int min, int *start)
{
	int i, best = 0, from = -1, last = -1;
	for (i = 0; i <= n; i++) {
		if (i < n && count[i] >= min) {
			if (from < 0 || i - last > GAP)
				from = i;
			last = i;
		}
		if (from >= 0 && last - from + 1 > best) {
			best = last - from + 1;
			*start = from;
		}
	}
	return best;
}

static int by_area(const void *a, const void *b)
{
	const box_t *p = a, *q = b;
	return q->w * q->h - p->w * p->h;
}

static int by_x(const void *a, const void *b)
{
	return ((const box_t *)a)->x - ((const box_t *)b)->x;
}

/* A print in columns from to last: the rows that hold enough dark pixels there. */
static void add_print(const plate_t *p, int t, int from, int last, int *rows, box_t *found, int *n)
{
	box_t *b = &found[*n];
	int x, y;
	if (last - from + 1 < MIN_PRINT || *n == MAX_PRINTS)
		return;
	memset(rows, 0, p->height * sizeof(int));
	for (y = 0; y < p->height; y++)
		for (x = from; x <= last; x++)
			rows[y] += p->gray[y * p->width + x] <= t;
	b->x = from;
	b->w = last - from + 1;
	if ((b->h = longest_run(rows, p->height, 1 + b->w / 20, &b->y)) >= MIN_PRINT)
		(*n)++;
}

/* The boxes of the dark pixels of at most max prints, the largest ones, left to right. */
static int find_prints(const plate_t *p, box_t *out, int max)
{
	int t = threshold(p), x, y, n = 0, from = -1, last = -1;
	int *cols = calloc(p->width, sizeof(int)), *rows = calloc(p->height, sizeof(int));
	box_t found[MAX_PRINTS];
	if (!cols || !rows || t < 0) {
		free(cols), free(rows);
		return 0;
	}
	for (y = 0; y < p->height; y++)
		for (x = 0; x < p->width; x++)
			cols[x] += p->gray[y * p->width + x] <= t;
	for (x = 0; x <= p->width; x++) {
		int dark = x < p->width && cols[x] >= 2 + p->height / 50;
		if (from >= 0 && (x - last > GAP || x == p->width)) {
			add_print(p, t, from, last, rows, found, &n);
			from = -1;
		}
		if (dark) {
			from = from < 0 ? x : from;
			last = x;
		}
	}
	free(cols), free(rows);
	qsort(found, n, sizeof *found, by_area);
	n = n < max ? n : max;
	memcpy(out, found, n * sizeof *found);
	qsort(out, n, sizeof *out, by_x);
	return n;
}

/* The box with its margin, within the image. */
static box_t with_margin(const plate_t *p, box_t b)
{
	box_t m;
	m.x = b.x > MARGIN ? b.x - MARGIN : 0;
	m.y = b.y > MARGIN ? b.y - MARGIN : 0;
	m.w = (b.x + b.w + MARGIN < p->width ? b.x + b.w + MARGIN : p->width) - m.x;
	m.h = (b.y + b.h + MARGIN < p->height ? b.y + b.h + MARGIN : p->height) - m.y;
	return m;
}

/* y of a box: from the top (origin 1) or, to its lower edge, from the bottom (origin 0). */
static int box_y(const plate_t *p, box_t b, int64_t origin)
{
	return origin == 1 ? b.y : p->height - b.y - b.h;
}

/* The box cut out of the image, as an 8-bit gray DIB. */
static long cut_out(const plate_t *p, box_t b, buf_t *out)
{
	static const unsigned char pad[4];
	int y;
	out->n = 0;
	if (!dib_put_header(out, b.w, b.h, 8, p->pels_x, p->pels_y))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	for (y = b.y + b.h - 1; y >= b.y; y--)
		if (!buf_put(out, p->gray + (size_t)y * p->width + b.x, b.w) || !buf_put(out, pad, (4 - b.w % 4) % 4))
			return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	return SUCCESS;
}

#endif
