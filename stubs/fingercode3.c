/*
 * Stand-in for the native fingercode3 library, which can't be had; the Java package
 * com.bravira.afis.fingercode3 (001 and 002) calls it through JNA. It reads RawImages through the
 * imagecontainer stand-in.
 *
 * Its fingerprint algorithm is a plain one of its own, not the real one. It finds minutiae: the
 * ridges (pixels darker than their neighbourhood, in blocks that hold the print) are thinned to
 * lines one pixel wide, and a line's end or fork, away from the print's edge, is a minutia, with
 * its position, the ridges' direction there (0 to 179 degrees) and, as its quality, how clear the
 * ridges of its block are. Two templates score by how many of their minutiae agree in position
 * and direction once one is turned and moved onto the other (100: all of them).
 *
 * A template's Data is a layout of this stand-in's own, the same for every TemplateFormat but for
 * its tag, so that data of one format is refused as another. All numbers big-endian:
 *   'S' 'F' 'T' and the format's number (its place in TemplateFormat), the layout's version (1),
 *   flags (1 stripped, 2 shape data, 4 patch descriptors), the whole length (4 bytes),
 *   FingerPosition, FingerPositionSet, ImpressionType, CaptureEquipmentCertification,
 *   CaptureDeviceTypeID and CodingType (4 bytes each), width, height and resolution in dpi
 *   (2 each), quality (1), the count of minutiae (1) and each minutia: x, y, direction (2 each),
 *   type (1: ending, 2: fork) and quality (1); the count of cores (1) and their x and y (2 each),
 *   the same for deltas; the optional parts: shape data (the ridge direction of each block, 2 bytes
 *   each for the blocks across and down, then 1 byte a block, 255 outside the print) and a patch
 *   descriptor of 16 bytes for each minutia; last the CRC-32 of all before it (4).
 * The Stripped subformat leaves the optional parts out.
 */
#include <zlib.h>

#include "ridges.h"

#define MAX_MINUTIAE 255
#define MAX_SINGULAR 4
#define DESCRIPTOR 16
#define NEAR 6 /* minutiae closer than this are noise */
#define CLEAR_BLOCK 0.2 /* a block's quality from which its ridges are clear: better than NFIQ 1's worst level */

typedef struct {
	int x, y, angle, type, quality;
	unsigned char desc[DESCRIPTOR];
} minutia;

typedef struct {
	int x, y;
} point;

typedef struct {
	int n, has_desc;
	minutia m[MAX_MINUTIAE];
	int ncores, ndeltas;
	point cores[MAX_SINGULAR], deltas[MAX_SINGULAR];
	int shape_w, shape_h;
	unsigned char *shape;
	int quality, width, height, dpi;
} features;

static const char *const format_names[] = {
	"Bravira", "ISO/IEC 19794-2:2005", "ANSI INCITS 378-2004", "MINEX Min:A",
	"ISO/IEC 19794-2:2005:0001", "ISO/IEC 19794-2:2005:0002", "ISO/IEC 19794-2:2005:0003",
	"ISO/IEC 19794-2:2005:0004", "ISO/IEC 19794-2:2005:0005", "ISO/IEC 19794-2:2005:0006",
	"ISO/IEC 19794-2:2005:0019", "ISO/IEC 19794-2:2005:001A", "ISO/IEC 19794-2:2005:001B",
	"ISO/IEC 19794-2:2005:001C", "BraviraMatchOnCardSmartMatch", NULL,
};
static const char *const subformat_names[] = { "Default", "Stripped", NULL };

static int format_index(const char *name)
{
	int i;
	for (i = 0; name && format_names[i]; i++)
		if (!strcmp(format_names[i], name))
			return i;
	return -1;
}

/* ---- handles ---- */

typedef void (*progress_fn)(int percent, void *user);

typedef struct {
	handle h;
	progress_fn progress;
	void *user;
} coder;

typedef struct {
	handle h;
	int filled, stripped;
	features f;
	buf_t data;
} template_t;

static template_t *as_template(handle *h)
{
	return (template_t *)h;
}

static long set_limit(handle *h, const char *name, int64_t value);

static long get_quality(handle *h, pvalue *v) { v->d = as_template(h)->f.quality; return SUCCESS; }
static long get_has_shape(handle *h, pvalue *v) { v->l = as_template(h)->f.shape != NULL; return SUCCESS; }
static long set_max_count(handle *h, const pvalue *v) { return set_limit(h, "MinutiaeMaxCount", v->l); }
static long set_sort(handle *h, const pvalue *v) { return set_limit(h, "MinutiaeSort", v->l); }
static long set_max_size(handle *h, const pvalue *v) { return set_limit(h, "MaxSize", v->l); }

static long get_subformat(handle *h, pvalue *v)
{
	v->s = subformat_names[as_template(h)->stripped];
	return SUCCESS;
}

/* Stripped drops what is optional; it does not come back with Default. */
static long set_subformat(handle *h, const pvalue *v)
{
	template_t *t = as_template(h);
	t->stripped = !strcmp(v->s, "Stripped");
	if (t->stripped) {
		free(t->f.shape);
		t->f.shape = NULL;
		t->f.has_desc = 0;
	}
	return SUCCESS;
}

/* Setting Format converts the template: its Data is then written in the new format. */
static long set_format(handle *h, const pvalue *v)
{
	h->values[find_prop(h, "Format")].s = format_names[format_index(v->s)];
	return SUCCESS;
}

static long get_data(handle *h, pvalue *v);
static long set_data(handle *h, const pvalue *v);

static void destroy_template(handle *h)
{
	free(as_template(h)->f.shape);
	buf_free(&as_template(h)->data);
}

#define META_PROPS \
	{ "FingerPosition", P_LONG, A_INOUT, 0, 15 }, \
	{ "FingerPositionSet", P_LONG, A_INOUT }, \
	{ "ImpressionType", P_LONG, A_INOUT, 0, 29 }, \
	{ "CaptureEquipmentCertification", P_LONG, A_INOUT }, \
	{ "CaptureDeviceTypeID", P_LONG, A_INOUT }
#define COUNT_RANGE 0, MAX_MINUTIAE
#define SIZE_RANGE 0, 1e6
#define FORMAT_PROP { "Format", P_STRING, A_INOUT, .range_error = ERROR_FORMAT_NOTSUPPORTED, .names = format_names, .def_s = "Bravira" }
#define FLAG(name, def) { name, P_LONG, A_INOUT, 0, 1, .def_l = def }

static const prop template_props[] = {
	VERSION_PROP,
	META_PROPS,
	{ "Quality", P_DOUBLE, A_OUT, .get = get_quality },
	{ "CodingType", P_LONG, A_OUT },
	{ "Subformat", P_STRING, A_INOUT, .names = subformat_names, .get = get_subformat, .set = set_subformat },
	{ "HasShapeData", P_LONG, A_OUT, .get = get_has_shape },
	{ "Data", P_BLOB, A_INOUT, .get = get_data, .set = set_data },
	{ "MinutiaeMinCount", P_LONG, A_INOUT, COUNT_RANGE, .def_l = 12 },
	{ "MinutiaeMaxCount", P_LONG, A_INOUT, COUNT_RANGE, .def_l = MAX_MINUTIAE, .set = set_max_count },
	{ "MinutiaeSort", P_LONG, A_INOUT, 0, 1, .set = set_sort },
	{ "MaxSize", P_LONG, A_INOUT, SIZE_RANGE, .set = set_max_size },
	{ "Format", P_STRING, A_INOUT, .range_error = ERROR_FORMAT_NOTSUPPORTED, .names = format_names, .def_s = "Bravira", .set = set_format },
};

/* the coders' settings; CodingType -1 is the recommended one */
#define CODER_PROPS \
	META_PROPS, \
	{ "CodingType", P_LONG, A_INOUT, -1, 3, .def_l = -1 }, \
	FLAG("UseShapeCoding", 1), \
	FLAG("UsePatchDescriptor", 0), \
	{ "MinutiaeMinCount", P_LONG, A_INOUT, COUNT_RANGE, .def_l = 12 }, \
	{ "MinutiaeMaxCount", P_LONG, A_INOUT, COUNT_RANGE, .def_l = 100 }, \
	FLAG("MinutiaeSort", 0), \
	{ "MaxSize", P_LONG, A_INOUT, SIZE_RANGE }, \
	FORMAT_PROP

static const prop encoder_props[] = {
	VERSION_PROP,
	CODER_PROPS,
	FLAG("UseMinutiaeFilter", 0),
	{ "MinutiaeFilterThreshold", P_LONG, A_INOUT, 0, 100, .def_l = 30 },
	{ "MinutiaeFilterMinMinutia", P_LONG, A_INOUT, COUNT_RANGE, .def_l = 12 },
	{ "LimitMinutiaPerCm2", P_LONG, A_INOUT, 0, 100 },
	FLAG("UseCoreDeltaDetection", 1),
};

static const prop latent_props[] = {
	VERSION_PROP,
	CODER_PROPS,
	FLAG("ReplaceMinutiae", 0),
	FLAG("EnrichMinutiaeMetadata", 0),
	FLAG("ReplaceCores", 0),
	FLAG("ReplaceDeltas", 0),
	FLAG("ReplaceTemplateQuality", 0),
	FLAG("ReplaceShapeData", 0),
	FLAG("ReplacePatchDescriptor", 0),
};

static const prop matcher_props[] = { VERSION_PROP };

#define KIND(var, name, props, destroy) static const kind var = { name, props, sizeof props / sizeof *props, destroy }
KIND(k_template, "Template", template_props, destroy_template);
KIND(k_encoder, "Encoder", encoder_props, NULL);
KIND(k_latent, "LatentCoder", latent_props, NULL);
KIND(k_matcher, "Matcher", matcher_props, NULL);

/* a stored long of the handle, or def where the handle has no such property */
static int64_t setting(handle *h, const char *name, int64_t def)
{
	return find_prop(h, name) < 0 ? def : stored(h, name)->l;
}

static void report(coder *c, int percent)
{
	if (c && c->progress)
		c->progress(percent, c->user);
}

/* ---- finding the features ---- */

/* Thins the ridges (value 1) to lines one pixel wide (Zhang and Suen). */
static void thin(unsigned char *img, int w, int h)
{
	int changed = 1, pass, x, y;
	unsigned char *drop = calloc(w, h);
	if (!drop)
		return;
	while (changed) {
		changed = 0;
		for (pass = 0; pass < 2; pass++) {
			for (y = 1; y < h - 1; y++)
				for (x = 1; x < w - 1; x++) {
					const unsigned char *p = img + y * w + x;
					int n[8], b = 0, a = 0, k;
					if (!*p)
						continue;
					/* north, then clockwise */
					n[0] = p[-w], n[1] = p[-w + 1], n[2] = p[1], n[3] = p[w + 1];
					n[4] = p[w], n[5] = p[w - 1], n[6] = p[-1], n[7] = p[-w - 1];
					for (k = 0; k < 8; k++) {
						b += n[k];
						a += !n[k] && n[(k + 1) % 8];
					}
					if (b < 2 || b > 6 || a != 1)
						continue;
					if (pass == 0 ? (n[0] && n[2] && n[4]) || (n[2] && n[4] && n[6]) : (n[0] && n[2] && n[6]) || (n[0] && n[4] && n[6]))
						continue;
					drop[y * w + x] = 1;
				}
			for (x = 0; x < w * h; x++)
				if (drop[x]) {
					img[x] = 0;
					drop[x] = 0;
					changed = 1;
				}
		}
	}
	free(drop);
}

/* All of the block at x, y and its neighbours hold the print, so x, y is off the print's edge. */
static int inside(const blocks_t *b, int x, int y)
{
	int bx = x / BLOCK, by = y / BLOCK, dx, dy;
	for (dy = -1; dy <= 1; dy++)
		for (dx = -1; dx <= 1; dx++)
			if (bx + dx < 0 || by + dy < 0 || bx + dx >= b->bw || by + dy >= b->bh || !b->fg[(by + dy) * b->bw + bx + dx])
				return 0;
	return 1;
}

static int block_of(const blocks_t *b, int x, int y)
{
	int bx = x / BLOCK < b->bw ? x / BLOCK : b->bw - 1, by = y / BLOCK < b->bh ? y / BLOCK : b->bh - 1;
	return by * b->bw + bx;
}

static int by_quality(const void *a, const void *b)
{
	const minutia *p = a, *q = b;
	if (p->quality != q->quality)
		return q->quality - p->quality;
	return p->y != q->y ? p->y - q->y : p->x - q->x;
}

static int by_position(const void *a, const void *b)
{
	const minutia *p = a, *q = b;
	return p->y != q->y ? p->y - q->y : p->x - q->x;
}

/* The mean gray of 4 x 4 cells around the minutia, stretched to 0 to 255. */
static void describe(const gray_t *g, minutia *m)
{
	double cell[DESCRIPTOR], lo = 1e9, hi = -1e9;
	int i, x, y;
	for (i = 0; i < DESCRIPTOR; i++) {
		double sum = 0;
		for (y = 0; y < 4; y++)
			for (x = 0; x < 4; x++) {
				int px = m->x - 8 + i % 4 * 4 + x, py = m->y - 8 + i / 4 * 4 + y;
				px = px < 0 ? 0 : px >= g->w ? g->w - 1 : px;
				py = py < 0 ? 0 : py >= g->h ? g->h - 1 : py;
				sum += g->p[py * g->w + px];
			}
		cell[i] = sum / 16;
		lo = fmin(lo, cell[i]);
		hi = fmax(hi, cell[i]);
	}
	for (i = 0; i < DESCRIPTOR; i++)
		m->desc[i] = hi > lo ? (unsigned char)lround(255 * (cell[i] - lo) / (hi - lo)) : 0;
}

/* Cores and deltas: blocks around which the ridge direction turns by half a turn (Poincare). */
static void find_singular(const blocks_t *b, features *f)
{
	static const int ring[8][2] = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 } };
	int bx, by, k, i;
	for (by = 2; by < b->bh - 2; by++)
		for (bx = 2; bx < b->bw - 2; bx++) {
			double turn = 0;
			point p = { bx * BLOCK + BLOCK / 2, by * BLOCK + BLOCK / 2 };
			point *list;
			int *count, near = 0;
			if (!inside(b, p.x, p.y) || !inside(b, p.x - BLOCK, p.y - BLOCK) || !inside(b, p.x + BLOCK, p.y + BLOCK))
				continue;
			for (k = 0; k < 8; k++) {
				double d = b->theta[(by + ring[(k + 1) % 8][1]) * b->bw + bx + ring[(k + 1) % 8][0]]
					   - b->theta[(by + ring[k][1]) * b->bw + bx + ring[k][0]];
				turn += d > M_PI / 2 ? d - M_PI : d < -M_PI / 2 ? d + M_PI : d;
			}
			if (fabs(turn) < 0.75 * M_PI)
				continue;
			list = turn > 0 ? f->cores : f->deltas;
			count = turn > 0 ? &f->ncores : &f->ndeltas;
			for (i = 0; i < *count; i++)
				near |= abs(list[i].x - p.x) <= 2 * BLOCK && abs(list[i].y - p.y) <= 2 * BLOCK;
			if (!near && *count < MAX_SINGULAR)
				list[(*count)++] = p;
		}
}

/*
 * The minutiae (where the mask is not zero, if one is given) and the rest of what a template holds.
 * The minutiae of also, where it is given, get the descriptors and the quality of this image.
 */
static long extract(coder *c, void *image, void *mask, features *f, features *also)
{
	gray_t g = { 0 }, m = { 0 };
	blocks_t b = { 0 };
	unsigned char *ridge = NULL;
	double *sum = NULL;
	minutia *found = NULL;
	int x, y, i, j, k, n = 0, cap = 1024, w, clear = 0;
	long r;
	memset(f, 0, sizeof *f);
	if ((r = gray_from_image(image, &g)))
		return r;
	if (mask && !(r = gray_from_image(mask, &m)) && (m.w != g.w || m.h != g.h))
		r = fail(ERROR_BITMAP_DIMENSION, "The region of interest is %d x %d, the image %d x %d", m.w, m.h, g.w, g.h);
	if (!r)
		r = analyze_blocks(&g, &b);
	report(c, 10);
	/* a print has blocks of clear ridges, by the measure of the quality */
	for (i = 0; !r && i < b.bw * b.bh; i++)
		clear += block_quality(&b, i) >= CLEAR_BLOCK;
	if (!r && (b.fg_count < 4 || !clear))
		r = fail(ERROR_BITMAP_NO_FINGER, "No fingerprint could be found in the image");
	w = g.w;
	if (!r && (!(ridge = calloc(g.w, g.h)) || !(sum = calloc((size_t)(g.w + 1) * (g.h + 1), sizeof *sum))
		   || !(found = malloc(cap * sizeof *found))))
		r = fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	if (r)
		goto done;
	/* ridges: darker than the mean around them, within the print */
	for (y = 0; y < g.h; y++)
		for (x = 0; x < g.w; x++)
			sum[(y + 1) * (w + 1) + x + 1] = g.p[y * w + x] + sum[y * (w + 1) + x + 1] + sum[(y + 1) * (w + 1) + x] - sum[y * (w + 1) + x];
	for (y = 1; y < g.h - 1; y++)
		for (x = 1; x < g.w - 1; x++) {
			int x0 = x > 8 ? x - 8 : 0, y0 = y > 8 ? y - 8 : 0, x1 = x + 9 < w ? x + 9 : w, y1 = y + 9 < g.h ? y + 9 : g.h;
			double mean = (sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0])
				      / ((x1 - x0) * (y1 - y0));
			double near = 0;
			int dx, dy;
			for (dy = -1; dy <= 1; dy++)
				for (dx = -1; dx <= 1; dx++)
					near += g.p[(y + dy) * w + x + dx];
			ridge[y * w + x] = b.fg[block_of(&b, x, y)] && near / 9 < mean;
		}
	report(c, 30);
	thin(ridge, g.w, g.h);
	report(c, 60);
	/* ends (one line leaves) and forks (three leave) */
	for (y = 1; y < g.h - 1; y++)
		for (x = 1; x < g.w - 1; x++) {
			const unsigned char *p = ridge + y * w + x;
			int nb[8], k, cross = 0, bl;
			if (!*p || !inside(&b, x, y))
				continue;
			nb[0] = p[-w], nb[1] = p[-w + 1], nb[2] = p[1], nb[3] = p[w + 1];
			nb[4] = p[w], nb[5] = p[w - 1], nb[6] = p[-1], nb[7] = p[-w - 1];
			for (k = 0; k < 8; k++)
				cross += nb[k] != nb[(k + 1) % 8];
			if (cross != 2 && cross != 6)
				continue;
			if (n == cap) {
				minutia *more = realloc(found, 2 * cap * sizeof *found);
				if (!more) {
					r = fail(ERROR_OUT_OF_MEMORY, "Out of memory");
					goto done;
				}
				found = more;
				cap *= 2;
			}
			bl = block_of(&b, x, y);
			memset(&found[n], 0, sizeof found[n]);
			found[n].x = x;
			found[n].y = y;
			found[n].type = cross == 2 ? 1 : 2;
			found[n].angle = (int)lround(b.theta[bl] * 180 / M_PI) % 180;
			found[n].quality = (int)lround(100 * block_quality(&b, bl));
			n++;
		}
	/* minutiae close to one another are noise: drop both */
	for (i = 0; i < n; i++)
		for (j = i + 1; j < n; j++)
			if (abs(found[i].x - found[j].x) < NEAR && abs(found[i].y - found[j].y) < NEAR)
				found[i].type = -abs(found[i].type), found[j].type = -abs(found[j].type);
	for (i = j = 0; i < n; i++)
		if (found[i].type > 0 && (!mask || m.p[found[i].y * w + found[i].x] != 0))
			found[j++] = found[i];
	n = j;
	qsort(found, n, sizeof *found, by_quality);
	f->n = n < MAX_MINUTIAE ? n : MAX_MINUTIAE;
	memcpy(f->m, found, f->n * sizeof *found);
	for (i = 0; i < f->n; i++)
		describe(&g, &f->m[i]);
	for (i = 0; also && i < also->n; i++) {
		describe(&g, &also->m[i]);
		also->m[i].quality = (int)lround(100 * block_quality(&b, block_of(&b, also->m[i].x, also->m[i].y)));
	}
	f->has_desc = 1;
	find_singular(&b, f);
	for (k = 0; mask && k < 2; k++) {
		point *list = k ? f->deltas : f->cores;
		int *count = k ? &f->ndeltas : &f->ncores;
		for (i = j = 0; i < *count; i++)
			if (m.p[list[i].y * w + list[i].x] != 0)
				list[j++] = list[i];
		*count = j;
	}
	f->shape_w = b.bw;
	f->shape_h = b.bh;
	if ((f->shape = malloc(b.bw * b.bh)))
		for (i = 0; i < b.bw * b.bh; i++)
			f->shape[i] = b.fg[i] ? (int)lround(b.theta[i] * 180 / M_PI) % 180 : 255;
	f->quality = (int)lround(100 * image_quality(&b));
	f->width = g.w;
	f->height = g.h;
	f->dpi = (int)lround(g.dpi);
	report(c, 90);
done:
	free(g.p);
	free(m.p);
	free(ridge);
	free(sum);
	free(found);
	blocks_free(&b);
	return r;
}

/* ---- templates ---- */

static void put16(buf_t *b, int v)
{
	unsigned char p[2] = { v >> 8, v };
	buf_put(b, p, 2);
}

static void put32(buf_t *b, uint32_t v)
{
	unsigned char p[4] = { v >> 24, v >> 16, v >> 8, v };
	buf_put(b, p, 4);
}

static const char *const meta_names[] = { "FingerPosition", "FingerPositionSet", "ImpressionType",
					  "CaptureEquipmentCertification", "CaptureDeviceTypeID", "CodingType" };

/* The template's Data (see the top of this file). */
static long serialize(template_t *t, buf_t *b)
{
	features *f = &t->f;
	unsigned char head[6] = { 'S', 'F', 'T', format_index(stored(&t->h, "Format")->s), 1 };
	int i, k;
	if (!t->filled)
		return fail(ERROR_EMPTY_HANDLE, "The template holds no data");
	b->n = 0;
	head[5] = t->stripped | (f->shape ? 2 : 0) | (f->has_desc ? 4 : 0);
	buf_put(b, head, 6);
	put32(b, 0);
	for (i = 0; i < 6; i++)
		put32(b, (uint32_t)stored(&t->h, meta_names[i])->l);
	put16(b, f->width);
	put16(b, f->height);
	put16(b, f->dpi);
	buf_put(b, (unsigned char[]){ f->quality, f->n }, 2);
	for (i = 0; i < f->n; i++) {
		put16(b, f->m[i].x);
		put16(b, f->m[i].y);
		put16(b, f->m[i].angle);
		buf_put(b, (unsigned char[]){ f->m[i].type, f->m[i].quality }, 2);
	}
	for (k = 0; k < 2; k++) {
		int count = k ? f->ndeltas : f->ncores;
		buf_put(b, (unsigned char[]){ count }, 1);
		for (i = 0; i < count; i++) {
			put16(b, (k ? f->deltas : f->cores)[i].x);
			put16(b, (k ? f->deltas : f->cores)[i].y);
		}
	}
	if (f->shape) {
		put16(b, f->shape_w);
		put16(b, f->shape_h);
		buf_put(b, f->shape, f->shape_w * f->shape_h);
	}
	for (i = 0; f->has_desc && i < f->n; i++)
		buf_put(b, f->m[i].desc, DESCRIPTOR);
	if (!b->p)
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	put32(b, 0);
	b->p[6] = b->n >> 24, b->p[7] = b->n >> 16, b->p[8] = b->n >> 8, b->p[9] = b->n;
	b->n -= 4;
	put32(b, crc32(0, b->p, b->n));
	return b->p ? SUCCESS : fail(ERROR_OUT_OF_MEMORY, "Out of memory");
}

typedef struct {
	const unsigned char *p;
	size_t n, at;
	int bad;
} cursor;

static unsigned take(cursor *c, int bytes)
{
	unsigned v = 0;
	if (c->at + bytes > c->n) {
		c->bad = 1;
		return 0;
	}
	while (bytes--)
		v = v << 8 | c->p[c->at++];
	return v;
}

/* Reads Data of the given format into the template. */
static long parse(template_t *t, const unsigned char *d, size_t n, int format)
{
	cursor c = { d, n, 10, 0 };
	features f = { 0 };
	int32_t meta[6];
	int i, k, flags;
	if (n < 10 || memcmp(d, "SFT", 3))
		return fail(ERROR_CORRUPT_DATA, "The data is no template");
	if (d[3] != format)
		return fail(ERROR_FORMAT_NOTSUPPORTED, "The data is a template of another format than %s", format_names[format]);
	flags = d[5];
	if (d[4] != 1 || (size_t)((uint32_t)d[6] << 24 | d[7] << 16 | d[8] << 8 | d[9]) != n
	    || crc32(0, d, n - 4) != ((uint32_t)d[n - 4] << 24 | d[n - 3] << 16 | d[n - 2] << 8 | d[n - 1]))
		return fail(ERROR_CORRUPT_DATA, "The template data is corrupt");
	c.n = n - 4;
	for (i = 0; i < 6; i++)
		meta[i] = (int32_t)take(&c, 4);
	f.width = take(&c, 2);
	f.height = take(&c, 2);
	f.dpi = take(&c, 2);
	f.quality = take(&c, 1);
	f.n = take(&c, 1);
	for (i = 0; i < f.n; i++) {
		f.m[i].x = take(&c, 2);
		f.m[i].y = take(&c, 2);
		f.m[i].angle = take(&c, 2);
		f.m[i].type = take(&c, 1);
		f.m[i].quality = take(&c, 1);
	}
	for (k = 0; k < 2; k++) {
		int count = take(&c, 1);
		point *list = k ? f.deltas : f.cores;
		if (count > MAX_SINGULAR)
			c.bad = 1;
		for (i = 0; i < count && !c.bad; i++) {
			list[i].x = take(&c, 2);
			list[i].y = take(&c, 2);
		}
		*(k ? &f.ndeltas : &f.ncores) = c.bad ? 0 : count;
	}
	if (flags & 2) {
		f.shape_w = take(&c, 2);
		f.shape_h = take(&c, 2);
		if (c.bad || c.at + f.shape_w * f.shape_h > c.n || !(f.shape = malloc(f.shape_w * f.shape_h + 1)))
			c.bad = 1;
		else {
			memcpy(f.shape, d + c.at, f.shape_w * f.shape_h);
			c.at += f.shape_w * f.shape_h;
		}
	}
	f.has_desc = (flags & 4) != 0;
	for (i = 0; f.has_desc && i < f.n && !c.bad; i++) {
		if (c.at + DESCRIPTOR > c.n)
			c.bad = 1;
		else {
			memcpy(f.m[i].desc, d + c.at, DESCRIPTOR);
			c.at += DESCRIPTOR;
		}
	}
	if (c.bad || c.at != c.n) {
		free(f.shape);
		return fail(ERROR_CORRUPT_DATA, "The template data is corrupt");
	}
	free(t->f.shape);
	t->f = f;
	t->filled = 1;
	t->stripped = flags & 1;
	for (i = 0; i < 6; i++)
		t->h.values[find_prop(&t->h, meta_names[i])].l = meta[i];
	t->h.values[find_prop(&t->h, "Format")].s = format_names[format];
	return SUCCESS;
}

static long get_data(handle *h, pvalue *v)
{
	template_t *t = as_template(h);
	long r = serialize(t, &t->data);
	v->b = t->data.p;
	v->n = t->data.n;
	return r;
}

static long set_data(handle *h, const pvalue *v)
{
	return parse(as_template(h), v->b, v->n, format_index(stored(h, "Format")->s));
}

static void drop_minutia(features *f, int i)
{
	memmove(f->m + i, f->m + i + 1, (f->n - i - 1) * sizeof *f->m);
	f->n--;
}

static void drop_weakest(features *f)
{
	int i, weakest = 0;
	for (i = 1; i < f->n; i++)
		if (f->m[i].quality <= f->m[weakest].quality)
			weakest = i;
	drop_minutia(f, weakest);
}

/* MinutiaeMaxCount, MinutiaeSort and MaxSize: the best minutiae stay; the optional parts go first. */
static long limit(template_t *t)
{
	features *f = &t->f;
	int64_t max_size = stored(&t->h, "MaxSize")->l;
	buf_t b = { 0 };
	long r = SUCCESS;
	int had;
	if (!t->filled)
		return SUCCESS;
	had = f->n;
	while (f->n > stored(&t->h, "MinutiaeMaxCount")->l)
		drop_weakest(f);
	qsort(f->m, f->n, sizeof *f->m, stored(&t->h, "MinutiaeSort")->l ? by_quality : by_position);
	while (max_size > 0 && !(r = serialize(t, &b)) && b.n > (size_t)max_size) {
		if (f->has_desc)
			f->has_desc = 0;
		else if (f->shape) {
			free(f->shape);
			f->shape = NULL;
		} else if (f->n)
			drop_weakest(f);
		else {
			r = fail(ERROR_PARAM_OUT_OF_RANGE, "A template needs more than MaxSize, %lld bytes", (long long)max_size);
			break;
		}
	}
	buf_free(&b);
	if (!r && f->n < had)
		log_msg(LOG_WARNING, "Only %d minutiae used", f->n);
	return r;
}

/* A value that no template fits leaves the property and the template as they were. */
static long set_limit(handle *h, const char *name, int64_t value)
{
	template_t *t = as_template(h);
	int64_t *stored_value = &h->values[find_prop(h, name)].l, was = *stored_value;
	size_t shape = t->f.shape ? (size_t)t->f.shape_w * t->f.shape_h : 0;
	features *kept = malloc(sizeof *kept);
	unsigned char *shape_copy = shape ? malloc(shape) : NULL;
	long r;
	if (!kept || (shape && !shape_copy)) {
		free(kept);
		free(shape_copy);
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	}
	*kept = t->f;
	kept->shape = shape_copy;
	if (shape)
		memcpy(shape_copy, t->f.shape, shape);
	*stored_value = value;
	if ((r = limit(t))) {
		*stored_value = was;
		free(t->f.shape);
		t->f = *kept;
	} else
		free(shape_copy);
	free(kept);
	return r;
}

/* ---- coding ---- */

/* The coder's minutiae filter and density limit, then the template takes its settings. */
static long fill_template(coder *c, features *f, template_t *t)
{
	static const char *const copied[] = { "FingerPosition", "FingerPositionSet", "ImpressionType", "CaptureEquipmentCertification",
					      "CaptureDeviceTypeID", "MinutiaeMinCount", "MinutiaeMaxCount", "MinutiaeSort", "MaxSize" };
	handle *h = &c->h;
	int i, keep;
	int64_t coding = stored(h, "CodingType")->l, per_cm2 = setting(h, "LimitMinutiaPerCm2", 0);
	qsort(f->m, f->n, sizeof *f->m, by_quality);
	if (setting(h, "UseMinutiaeFilter", 0)) {
		for (keep = 0; keep < f->n && f->m[keep].quality >= setting(h, "MinutiaeFilterThreshold", 0); keep++)
			;
		if (keep < setting(h, "MinutiaeFilterMinMinutia", 0))
			keep = (int)setting(h, "MinutiaeFilterMinMinutia", 0);
		if (keep < f->n)
			f->n = keep;
	}
	if (per_cm2 > 0) {
		double cm = 2.54 / (f->dpi > 0 ? f->dpi : 500), area = 0;
		for (i = 0; f->shape && i < f->shape_w * f->shape_h; i++)
			area += f->shape[i] != 255 ? BLOCK * BLOCK * cm * cm : 0;
		if (f->n > per_cm2 * area)
			f->n = (int)(per_cm2 * area);
	}
	if (!stored(h, "UseShapeCoding")->l) {
		free(f->shape);
		f->shape = NULL;
	}
	f->has_desc = stored(h, "UsePatchDescriptor")->l != 0;
	if (!setting(h, "UseCoreDeltaDetection", 1))
		f->ncores = f->ndeltas = 0;
	free(t->f.shape);
	t->f = *f;
	f->shape = NULL;
	t->filled = 1;
	t->stripped = 0;
	for (i = 0; i < (int)(sizeof copied / sizeof *copied); i++)
		t->h.values[find_prop(&t->h, copied[i])].l = stored(h, copied[i])->l;
	t->h.values[find_prop(&t->h, "CodingType")].l = coding < 0 ? 1 : coding;
	t->h.values[find_prop(&t->h, "Format")].s = format_names[format_index(stored(h, "Format")->s)];
	return limit(t);
}

static long finish(coder *c, template_t *t, long r)
{
	if (r)
		return r;
	if (t->f.n < stored(&c->h, "MinutiaeMinCount")->l)
		log_msg(LOG_WARNING, "Only %d minutiae encoded; at least %lld were asked for", t->f.n,
			(long long)stored(&c->h, "MinutiaeMinCount")->l);
	log_msg(LOG_INFO, "Encoded a template of %d minutiae from a %d x %d image", t->f.n, t->f.width, t->f.height);
	report(c, 100);
	return SUCCESS;
}

static coder *find_coder(void *h)
{
	handle *c = handle_find(h, &k_encoder);
	return (coder *)(c ? c : handle_find(h, &k_latent));
}

static long encode(const kind *k, void *h, void *image, void *mask, void *out)
{
	coder *c = (coder *)handle_find(h, k);
	template_t *t = (template_t *)handle_find(out, &k_template);
	features f;
	long r;
	if (!c || !t)
		return bad_handle();
	r = extract(c, image, mask, &f, NULL);
	if (!r)
		r = fill_template(c, &f, t);
	return finish(c, t, r);
}

EXPORT long FC3EncodeImage(void *h, void *image, void *out)
{
	return encode(&k_encoder, h, image, NULL, out);
}

EXPORT long FC3LatentEncodeImage(void *h, void *image, void *mask, void *out)
{
	return encode(&k_latent, h, image, mask, out);
}

/* The given template's features and the image's, as the coder's Replace and Enrich flags say. */
EXPORT long FC3LatentEnrichImage(void *h, void *image, void *given, void *mask, void *out)
{
	coder *c = (coder *)handle_find(h, &k_latent);
	template_t *old = (template_t *)handle_find(given, &k_template), *t = (template_t *)handle_find(out, &k_template);
	features f, *o, measured;
	int i, j, added;
	long r;
	if (!c || !old || !t)
		return bad_handle();
	if (!old->filled)
		return fail(ERROR_EMPTY_HANDLE, "The template to enrich holds no data");
	o = &old->f;
	measured.n = o->n;
	memcpy(measured.m, o->m, o->n * sizeof *o->m);
	if ((r = extract(c, image, mask, &f, &measured)))
		return r;
	if (!stored(&c->h, "ReplaceMinutiae")->l) {
		minutia fresh[MAX_MINUTIAE];
		int n = f.n;
		memcpy(fresh, f.m, sizeof fresh);
		f.n = 0;
		for (i = 0; i < o->n; i++) {
			minutia m = o->m[i];
			if (stored(&c->h, "EnrichMinutiaeMetadata")->l)
				m.quality = measured.m[i].quality;
			if (stored(&c->h, "ReplacePatchDescriptor")->l || !o->has_desc)
				memcpy(m.desc, measured.m[i].desc, DESCRIPTOR);
			f.m[f.n++] = m;
		}
		for (j = 0; j < n && f.n < MAX_MINUTIAE; j++) {
			for (i = added = 0; i < o->n; i++)
				added |= abs(fresh[j].x - o->m[i].x) < 2 * NEAR && abs(fresh[j].y - o->m[i].y) < 2 * NEAR;
			if (!added)
				f.m[f.n++] = fresh[j];
		}
	}
	if (!stored(&c->h, "ReplaceCores")->l) {
		f.ncores = o->ncores;
		memcpy(f.cores, o->cores, sizeof f.cores);
	}
	if (!stored(&c->h, "ReplaceDeltas")->l) {
		f.ndeltas = o->ndeltas;
		memcpy(f.deltas, o->deltas, sizeof f.deltas);
	}
	if (!stored(&c->h, "ReplaceTemplateQuality")->l)
		f.quality = o->quality;
	if (!stored(&c->h, "ReplaceShapeData")->l) {
		free(f.shape);
		f.shape = NULL;
		if (o->shape && (f.shape = malloc(o->shape_w * o->shape_h))) {
			memcpy(f.shape, o->shape, o->shape_w * o->shape_h);
			f.shape_w = o->shape_w;
			f.shape_h = o->shape_h;
		}
	}
	r = fill_template(c, &f, t);
	free(f.shape);
	if (!r)
		for (i = 0; i < 5; i++)
			if (!stored(&c->h, meta_names[i])->l)
				t->h.values[find_prop(&t->h, meta_names[i])].l = stored(&old->h, meta_names[i])->l;
	return finish(c, t, r);
}

EXPORT long FC3EncodeSetProgressCallBack(void *h, progress_fn fn, void *user)
{
	coder *c = find_coder(h);
	if (!c)
		return bad_handle();
	c->progress = fn;
	c->user = user;
	return SUCCESS;
}

/* ---- matching ---- */

#define MATCH_DISTANCE 12
#define MATCH_ANGLE 20
#define ANCHORS 25

static int angle_apart(int a, int b)
{
	int d = abs(a - b) % 180;
	return d > 90 ? 180 - d : d;
}

/* How many minutiae agree once a's minutia i is laid on b's minutia j. */
static int agreeing(const features *a, const features *b, int i, int j)
{
	int turn = ((b->m[j].angle - a->m[i].angle) % 180 + 270) % 180 - 90, k, l, count = 0;
	double s = sin(turn * M_PI / 180), co = cos(turn * M_PI / 180);
	unsigned char used[MAX_MINUTIAE] = { 0 };
	if (abs(turn) > 45)
		return 0;
	for (k = 0; k < a->n; k++) {
		double dx = a->m[k].x - a->m[i].x, dy = a->m[k].y - a->m[i].y;
		double x = b->m[j].x + co * dx - s * dy, y = b->m[j].y + s * dx + co * dy;
		int angle = a->m[k].angle + turn, best = -1;
		double best_d = MATCH_DISTANCE * MATCH_DISTANCE + 1;
		for (l = 0; l < b->n; l++) {
			double d = (b->m[l].x - x) * (b->m[l].x - x) + (b->m[l].y - y) * (b->m[l].y - y);
			if (!used[l] && d < best_d && angle_apart(angle, b->m[l].angle) <= MATCH_ANGLE) {
				best = l;
				best_d = d;
			}
		}
		if (best >= 0) {
			used[best] = 1;
			count++;
		}
	}
	return count;
}

/* the indexes of the best minutiae, to lay the templates on each other */
static int anchors(const features *f, int *out)
{
	minutia sorted[MAX_MINUTIAE];
	int i, k, n = 0;
	memcpy(sorted, f->m, f->n * sizeof *f->m);
	qsort(sorted, f->n, sizeof *sorted, by_quality);
	for (k = 0; k < f->n && n < ANCHORS; k++)
		for (i = 0; i < f->n; i++)
			if (f->m[i].x == sorted[k].x && f->m[i].y == sorted[k].y) {
				out[n++] = i;
				break;
			}
	return n;
}

EXPORT long FC3Match(void *h, void *first, void *second, double *score)
{
	template_t *a = (template_t *)handle_find(first, &k_template), *b = (template_t *)handle_find(second, &k_template);
	int ia[ANCHORS], ib[ANCHORS], na, nb, i, j, best = 0;
	if (!handle_find(h, &k_matcher) || !a || !b)
		return bad_handle();
	if (!a->filled)
		return fail(ERROR_TEMPLATE1_BAD, "The first template holds no data");
	if (!b->filled)
		return fail(ERROR_TEMPLATE2_BAD, "The second template holds no data");
	if (!score)
		return fail(ERROR_INVALID_PARAMETER, "No place for the score");
	na = anchors(&a->f, ia);
	nb = anchors(&b->f, ib);
	for (i = 0; i < na; i++)
		for (j = 0; j < nb; j++) {
			int n = agreeing(&a->f, &b->f, ia[i], ib[j]);
			best = n > best ? n : best;
		}
	*score = a->f.n && b->f.n ? 100.0 * best * best / ((double)a->f.n * b->f.n) : 0;
	return SUCCESS;
}

/* ---- library ---- */

/* The string is a licence, which this stand-in refuses; the JRE bindings hand none. */
EXPORT long FC3Initialize(const char *licence)
{
	if (licence && licence[0])
		return refuse_licence();
	return lib_initialize();
}

LIBRARY_CALLS(FC3)
EXPORT long FC3DestroyHandle(void **h) { return destroy_handle(h); }

EXPORT long FC3CreateTemplate(void **h) { return create_handle(h, &k_template, sizeof(template_t)); }
EXPORT long FC3CreateEncoder(void **h) { return create_handle(h, &k_encoder, sizeof(coder)); }
EXPORT long FC3CreateLatentCoder(void **h) { return create_handle(h, &k_latent, sizeof(coder)); }
EXPORT long FC3CreateMatcher(void **h) { return create_handle(h, &k_matcher, sizeof(handle)); }

EXPORT long FC3GetTemplateData(void *h, unsigned char *data, size_t *size)
{
	template_t *t = (template_t *)handle_find(h, &k_template);
	long r;
	if (!t)
		return bad_handle();
	if (!(r = serialize(t, &t->data)))
		r = copy_out(data, size, t->data.p, t->data.n);
	return r;
}

EXPORT long FC3SetTemplateData(void *h, const unsigned char *data, size_t size, const char *format)
{
	template_t *t = (template_t *)handle_find(h, &k_template);
	if (!t)
		return bad_handle();
	if (!data)
		return fail(ERROR_INVALID_PARAMETER, "No data was given");
	if (format_index(format) < 0)
		return fail(ERROR_FORMAT_NOTSUPPORTED, "Template format %s is not supported", format ? format : "(null)");
	return parse(t, data, size, format_index(format));
}

/* ---- properties of any handle ---- */

#define H(p) handle_find(p, NULL)

EXPORT long FC3SetPropertyA(void *h, const char *name, const char *value) { return prop_set_string(H(h), name, value); }
EXPORT long FC3GetPropertyA(void *h, const char *name, char *value, size_t *size) { return prop_get_string(H(h), name, value, size); }
EXPORT long FC3SetPropertyDoubleA(void *h, const char *name, double value) { return prop_set_double(H(h), name, value); }
EXPORT long FC3GetPropertyDoubleA(void *h, const char *name, double *value) { return prop_get_double(H(h), name, value); }
EXPORT long FC3SetPropertyBlobA(void *h, const char *name, const void *value, size_t size) { return prop_set_blob(H(h), name, value, size); }
EXPORT long FC3GetPropertyBlobA(void *h, const char *name, void *value, size_t *size) { return prop_get_blob(H(h), name, value, size); }
EXPORT long FC3SetPropertyLongA(void *h, const char *name, long value) { return prop_set_long(H(h), name, value); }

EXPORT long FC3GetPropertyLongA(void *h, const char *name, long *value)
{
	int64_t v = 0;
	long r = prop_get_long(H(h), name, &v);
	if (!r && value)
		*value = (long)v;
	return r;
}
