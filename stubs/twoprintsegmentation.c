/*
 * Stand-in for the native twoprint segmentation library, which can't be had; the Java package
 * com.bravira.afis.twoprint.segmentation (010) calls it through JNA. It takes and gives DIBs.
 *
 * Its finding of prints is plain (see prints.h): dark prints on a light ground, found by a
 * threshold and the runs of dark columns and rows, each cut out with a margin. SegmentationMode
 * TwoPrint (0) gives the two largest prints side by side, left to right; Rolled (1) one segment
 * around all that is dark.
 */
#include "prints.h"

typedef struct {
	handle h;
	plate_t plate;
	int count;
	box_t box[2]; /* with the margin */
} segmentation;

typedef struct {
	handle h;
	box_t box; /* y in the CoordinateOrigin of the segmentation it came from */
	buf_t dib;
} segment;

static long get_count(handle *h, pvalue *v) { v->l = ((segmentation *)h)->count; return SUCCESS; }
static long get_x(handle *h, pvalue *v) { v->l = ((segment *)h)->box.x; return SUCCESS; }
static long get_y(handle *h, pvalue *v) { v->l = ((segment *)h)->box.y; return SUCCESS; }
static long get_width(handle *h, pvalue *v) { v->l = ((segment *)h)->box.w; return SUCCESS; }
static long get_height(handle *h, pvalue *v) { v->l = ((segment *)h)->box.h; return SUCCESS; }

static void destroy_segmentation(handle *h) { free(((segmentation *)h)->plate.gray); }
static void destroy_segment(handle *h) { buf_free(&((segment *)h)->dib); }

static const prop segmentation_props[] = {
	VERSION_PROP,
	{ "Count", P_LONG, A_OUT, .get = get_count },
	/* 1: rectangles from the top-left corner, 0: from the bottom-left */
	{ "CoordinateOrigin", P_LONG, A_INOUT, 0, 1 },
	{ "SegmentationMode", P_LONG, A_INOUT, 0, 1 },
};
static const prop segment_props[] = {
	VERSION_PROP,
	{ "x", P_LONG, A_OUT, .get = get_x },
	{ "y", P_LONG, A_OUT, .get = get_y },
	{ "Width", P_LONG, A_OUT, .get = get_width },
	{ "Height", P_LONG, A_OUT, .get = get_height },
};
static const kind k_segmentation = { "TwoPrintSegmentation", segmentation_props,
				     sizeof segmentation_props / sizeof *segmentation_props, destroy_segmentation };
static const kind k_segment = { "TwoPrintSegment", segment_props, sizeof segment_props / sizeof *segment_props, destroy_segment };

EXPORT long TSInitialize(const char *options)
{
	(void)options;
	return lib_initialize();
}

EXPORT long TSUninitialize(void) { return lib_uninitialize(); }
EXPORT long TSCreateSegmentationHandle(void **h) { return create_handle(h, &k_segmentation, sizeof(segmentation)); }
EXPORT long TSCreateSegmentHandle(void **h) { return create_handle(h, &k_segment, sizeof(segment)); }
EXPORT long TSDestroyHandle(void **h) { return destroy_handle(h); }
EXPORT const char *TSGetErrorDescriptionA(long code) { return describe_error(code); }

EXPORT long TSSetPropertyLongA(void *h, const char *name, long value)
{
	return prop_set_long(handle_find(h, NULL), name, value);
}

EXPORT long TSGetPropertyLongA(void *h, const char *name, int64_t *value)
{
	return prop_get_long(handle_find(h, NULL), name, value);
}

EXPORT long TSSegmentBitmap(void *h, const unsigned char *bmp, size_t size)
{
	segmentation *s = (segmentation *)handle_find(h, &k_segmentation);
	box_t found[MAX_PRINTS];
	plate_t plate;
	int i, n;
	long r;
	if (!s)
		return bad_handle();
	if ((r = plate_from_dib(bmp, size, &plate)))
		return r;
	free(s->plate.gray);
	s->plate = plate;
	if (!stored(&s->h, "SegmentationMode")->l) {
		s->count = find_prints(&plate, found, 2);
		for (i = 0; i < s->count; i++)
			s->box[i] = with_margin(&plate, found[i]);
		return SUCCESS;
	}
	/* rolled: one segment around all that is dark */
	n = find_prints(&plate, found, MAX_PRINTS);
	for (i = 1; i < n; i++) {
		int right = found[i].x + found[i].w > found[0].x + found[0].w ? found[i].x + found[i].w : found[0].x + found[0].w;
		int bottom = found[i].y + found[i].h > found[0].y + found[0].h ? found[i].y + found[i].h : found[0].y + found[0].h;
		found[0].y = found[i].y < found[0].y ? found[i].y : found[0].y;
		found[0].w = right - found[0].x;
		found[0].h = bottom - found[0].y;
	}
	s->count = n ? 1 : 0;
	s->box[0] = with_margin(&plate, found[0]);
	return SUCCESS;
}

/* Segment index of the segmentation, into the segment handle. */
EXPORT long TSGetSegment(void *h, int index, void *into)
{
	segmentation *s = (segmentation *)handle_find(h, &k_segmentation);
	segment *seg = (segment *)handle_find(into, &k_segment);
	long r;
	if (!s || !seg)
		return bad_handle();
	if (index < 0 || index >= s->count)
		return fail(ERROR_BAD_FINGER_NUMBER, "There is no segment %d of %d", index, s->count);
	if ((r = cut_out(&s->plate, s->box[index], &seg->dib)))
		return r;
	seg->box = s->box[index];
	seg->box.y = box_y(&s->plate, s->box[index], stored(&s->h, "CoordinateOrigin")->l);
	return SUCCESS;
}

EXPORT long TSGetBitmap(void *h, unsigned char *bitmap, size_t *size)
{
	segment *seg = (segment *)handle_find(h, &k_segment);
	if (!seg)
		return bad_handle();
	if (!seg->dib.n)
		return fail(ERROR_EMPTY_HANDLE, "The segment holds no image yet");
	return copy_out(bitmap, size, seg->dib.p, seg->dib.n);
}
