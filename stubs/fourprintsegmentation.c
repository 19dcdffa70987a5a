/*
 * Stand-in for the native fourprint segmentation library, which can't be had; the Java package
 * com.bravira.afis.fourprint.segmentation (003) calls it through JNA. It takes and gives DIBs.
 *
 * Its finding of fingers is plain (see prints.h): dark prints on a light ground, found by a
 * threshold and the runs of dark columns and rows, at most four, each cut out with a margin. Two
 * prints side by side are thumbs; of four, the hand is the one whose shortest finger (the little
 * finger) lies at the end that the image shows it at: the right end for a right hand. A finger's
 * place on the plate is its quarter of the image's width (1 to 4, from left to right).
 */
#include "prints.h"

enum { HAND_UNKNOWN = 0, HAND_RIGHT = 1, HAND_LEFT = 2, HAND_THUMBS = 3 };

typedef struct {
	handle h;
	plate_t plate;
	int count, hand;
	box_t box[4]; /* with the margin */
	int place[4];
} segmentation;

static segmentation *as_segmentation(handle *h)
{
	return (segmentation *)h;
}

static long get_count(handle *h, pvalue *v) { v->l = as_segmentation(h)->count; return SUCCESS; }
static long get_hand(handle *h, pvalue *v) { v->l = as_segmentation(h)->hand; return SUCCESS; }

static long on_plate(handle *h, pvalue *v, int place)
{
	segmentation *s = as_segmentation(h);
	int i;
	for (v->l = i = 0; i < s->count; i++)
		v->l |= s->place[i] == place;
	return SUCCESS;
}

static long get_on_plate1(handle *h, pvalue *v) { return on_plate(h, v, 1); }
static long get_on_plate2(handle *h, pvalue *v) { return on_plate(h, v, 2); }
static long get_on_plate3(handle *h, pvalue *v) { return on_plate(h, v, 3); }
static long get_on_plate4(handle *h, pvalue *v) { return on_plate(h, v, 4); }

static void destroy_segmentation(handle *h)
{
	free(as_segmentation(h)->plate.gray);
}

static const prop segmentation_props[] = {
	VERSION_PROP,
	{ "FingerCount", P_LONG, A_OUT, .get = get_count },
	{ "Finger1OnPlate", P_LONG, A_OUT, .get = get_on_plate1 },
	{ "Finger2OnPlate", P_LONG, A_OUT, .get = get_on_plate2 },
	{ "Finger3OnPlate", P_LONG, A_OUT, .get = get_on_plate3 },
	{ "Finger4OnPlate", P_LONG, A_OUT, .get = get_on_plate4 },
	{ "Hand", P_LONG, A_OUT, .get = get_hand },
	/* 1: rectangles from the top-left corner, 0: from the bottom-left */
	{ "CoordinateOrigin", P_LONG, A_INOUT, 0, 1 },
};
static const kind k_segmentation = { "FourprintSegmentation", segmentation_props,
				     sizeof segmentation_props / sizeof *segmentation_props, destroy_segmentation };

#define SEGMENTATION(p) ((segmentation *)handle_find(p, &k_segmentation))

EXPORT long FS2Initialize(const char *configuration)
{
	(void)configuration;
	return lib_initialize();
}

EXPORT long FS2Uninitialize(void) { return lib_uninitialize(); }
EXPORT long FS2CreateSegmentation(void **h) { return create_handle(h, &k_segmentation, sizeof(segmentation)); }
EXPORT long FS2DestroyHandle(void **h) { return destroy_handle(h); }
EXPORT const char *FS2GetErrorDescriptionA(long code) { return describe_error(code); }

EXPORT long FS2SegmentImage(void *h, const unsigned char *dib, size_t size, int *count)
{
	segmentation *s = SEGMENTATION(h);
	box_t dark[4];
	plate_t plate;
	int i, shortest = 0;
	long r;
	if (!s)
		return bad_handle();
	if (!count)
		return fail(ERROR_INVALID_PARAMETER, "No place for the count");
	if ((r = plate_from_dib(dib, size, &plate)))
		return r;
	free(s->plate.gray);
	s->plate = plate;
	s->count = find_prints(&plate, dark, 4);
	for (i = 0; i < s->count; i++) {
		int place = s->count == 4 ? i + 1 : (dark[i].x + dark[i].w / 2) * 4 / plate.width + 1;
		s->place[i] = i && place <= s->place[i - 1] ? s->place[i - 1] + 1 : place;
		s->box[i] = with_margin(&plate, dark[i]);
		shortest = dark[i].h < dark[shortest].h ? i : shortest;
	}
	s->hand = s->count == 2 ? HAND_THUMBS
		  : s->count == 4 && shortest == 3 ? HAND_RIGHT
		  : s->count == 4 && shortest == 0 ? HAND_LEFT : HAND_UNKNOWN;
	*count = s->count;
	return SUCCESS;
}

static long finger(segmentation *s, int index)
{
	if (!s)
		return bad_handle();
	if (index < 0 || index >= s->count)
		return fail(ERROR_BAD_FINGER_NUMBER, "There is no finger %d of %d", index, s->count);
	return SUCCESS;
}

EXPORT long FS2GetFingerImageExtended(void *h, int index, int *position, unsigned char *image, size_t *size)
{
	segmentation *s = SEGMENTATION(h);
	buf_t b = { 0 };
	long r = finger(s, index);
	if (!r && !(r = cut_out(&s->plate, s->box[index], &b)) && !(r = copy_out(image, size, b.p, b.n)) && position)
		*position = s->place[index];
	buf_free(&b);
	return r;
}

EXPORT long FS2GetFingerRect(void *h, int index, int *x, int *y, int *width, int *height)
{
	segmentation *s = SEGMENTATION(h);
	long r = finger(s, index);
	if (r)
		return r;
	if (!x || !y || !width || !height)
		return fail(ERROR_INVALID_PARAMETER, "No place for the rectangle");
	*x = s->box[index].x;
	*y = box_y(&s->plate, s->box[index], stored(&s->h, "CoordinateOrigin")->l);
	*width = s->box[index].w;
	*height = s->box[index].h;
	return SUCCESS;
}

EXPORT long FS2GetPropertyA(void *h, const char *name, char *value, size_t *size)
{
	return prop_get_string((handle *)SEGMENTATION(h), name, value, size);
}

EXPORT long FS2SetPropertyLongA(void *h, const char *name, long value)
{
	return prop_set_long((handle *)SEGMENTATION(h), name, value);
}

EXPORT long FS2GetPropertyLongA(void *h, const char *name, long *value)
{
	int64_t v = 0;
	long r = prop_get_long((handle *)SEGMENTATION(h), name, &v);
	if (!r && value)
		*value = (long)v;
	return r;
}
