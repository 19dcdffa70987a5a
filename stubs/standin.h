/*
 * Shared parts of the stand-ins in this folder, which replace native libraries that can't be had
 * (see the README): result codes, the last error text, logging, initialization and the licence
 * refusal, live handles, the two-call buffer protocol and named, typed handle properties.
 * Everything here is static, so each library gets its own copy and its own state.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))

/* each library uses only some of what follows */
#pragma GCC diagnostic ignored "-Wunused-function"

/* result codes of the Java tables (DICException, FC3Exception, NistQualityCheckException) */
enum {
	SUCCESS = 0,
	ERROR_NOT_INITIALIZED = -2,
	ERROR_NO_LICENCE = -3,
	ERROR_BITMAP_PLANE = -11,
	ERROR_BITMAP_BITCOUNT = -12,
	ERROR_BITMAP_DIMENSION = -14,
	ERROR_BITMAP_NO_FINGER = -15,
	ERROR_BITMAP_CONTENT = -18,
	ERROR_TEMPLATE_SIZE = -21,
	ERROR_TEMPLATE1_BAD = -25,
	ERROR_TEMPLATE2_BAD = -26,
	ERROR_BITMAP_COMPRESSION = -31,
	ERROR_BITMAP_HEADERSIZE = -32,
	ERROR_FORMAT_NOTSUPPORTED = -33,
	ERROR_PARAM_OUT_OF_RANGE = -35,
	ERROR_CORRUPT_DATA = -39,
	ERROR_INVALID_HANDLE = -43,
	ERROR_INVALID_PARAMETER = -44,
	ERROR_PARAM_IS_READONLY = -47,
	ERROR_PARAM_IS_WRITEONLY = -48,
	ERROR_INVALID_STATE = -50,
	ERROR_EMPTY_HANDLE = -51,
	ERROR_INTERNAL = -101,
	ERROR_OUT_OF_MEMORY = -102,
	ERROR_UNSUPPORTED_FEATURE = -103,
	ERROR_UNEXPECTED_EOF = -201,
	ERROR_UNKNOWN_PARAMETER = -206,
	ERROR_UNKNOWN_CODEC = -207,
	ERROR_BAD_FINGER_NUMBER = -703,
};

enum { LOG_ERROR = 0, LOG_WARNING = 1, LOG_INFO = 2, LOG_DEBUG = 3 };

/* a fixed text for each code */
static const char *describe_error(long code)
{
	static const struct {
		long code;
		const char *text;
	} texts[] = {
		{ SUCCESS, "Success" },
		{ ERROR_NOT_INITIALIZED, "The library is not initialized" },
		{ ERROR_NO_LICENCE, "No licence is installed" },
		{ ERROR_BITMAP_PLANE, "Invalid number of planes in the bitmap" },
		{ ERROR_BITMAP_BITCOUNT, "Invalid number of bits per pixel" },
		{ ERROR_BITMAP_DIMENSION, "Dimension of the image unknown or out of bounds" },
		{ ERROR_BITMAP_NO_FINGER, "No fingerprint could be found in the image" },
		{ ERROR_BITMAP_CONTENT, "Wrong content in the image" },
		{ ERROR_TEMPLATE_SIZE, "The buffer is too small" },
		{ ERROR_BITMAP_COMPRESSION, "Bitmap compression not supported" },
		{ ERROR_BITMAP_HEADERSIZE, "Bitmap header size not supported" },
		{ ERROR_PARAM_OUT_OF_RANGE, "A parameter is out of range" },
		{ ERROR_CORRUPT_DATA, "Corrupt data" },
		{ ERROR_INVALID_HANDLE, "The handle is not valid" },
		{ ERROR_EMPTY_HANDLE, "The operation makes no sense for an empty handle" },
		{ ERROR_INVALID_PARAMETER, "A parameter is not valid" },
		{ ERROR_PARAM_IS_READONLY, "The parameter is read-only" },
		{ ERROR_PARAM_IS_WRITEONLY, "The parameter is write-only" },
		{ ERROR_INTERNAL, "Internal error" },
		{ ERROR_OUT_OF_MEMORY, "Out of memory" },
		{ ERROR_UNEXPECTED_EOF, "The data ends early" },
		{ ERROR_UNKNOWN_PARAMETER, "Unknown parameter" },
		{ ERROR_UNKNOWN_CODEC, "The data is in no known image format" },
		{ ERROR_BAD_FINGER_NUMBER, "Bad finger number" },
	};
	unsigned i;
	for (i = 0; i < sizeof texts / sizeof *texts; i++)
		if (texts[i].code == code)
			return texts[i].text;
	return "Unknown error";
}

/* ---- last error, per thread, and logging ---- */

static __thread char last_error[512];

static long fail(long code, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static long fail(long code, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(last_error, sizeof last_error, fmt, ap);
	va_end(ap);
	return code;
}

typedef void (*log_handler_fn)(int level, const char *message);
static log_handler_fn log_handler;
static int log_level = LOG_WARNING;

static void log_msg(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void log_msg(int level, const char *fmt, ...)
{
	char text[512];
	va_list ap;
	if (!log_handler || level > log_level)
		return;
	va_start(ap, fmt);
	vsnprintf(text, sizeof text, fmt, ap);
	va_end(ap);
	log_handler(level, text);
}

static long set_log_level(int level)
{
	if (level < LOG_ERROR || level > LOG_DEBUG)
		return fail(ERROR_INVALID_PARAMETER, "Log level %d is not 0 to 3", level);
	log_level = level;
	return SUCCESS;
}

static long get_log_level(int *level)
{
	if (!level)
		return fail(ERROR_INVALID_PARAMETER, "No place for the log level");
	*level = log_level;
	return SUCCESS;
}

/* ---- initialization and licence: no key is held, every licence handed in is refused ---- */

static const char library_version[] = "1.0.0 (stand-in)";

static int init_count;
static int licence_refused;

static long lib_initialize(void)
{
	__sync_fetch_and_add(&init_count, 1);
	return SUCCESS;
}

static long lib_uninitialize(void)
{
	if (init_count <= 0)
		return fail(ERROR_NOT_INITIALIZED, "The library is not initialized");
	__sync_fetch_and_sub(&init_count, 1);
	return SUCCESS;
}

static long refuse_licence(void)
{
	licence_refused = 1;
	return fail(ERROR_NO_LICENCE, "No licence is installed: this stand-in accepts no licence");
}

/* The calls that the imagecontainer, fingercode3 and nistqualitycheck stand-ins share, by prefix. */
#define LIBRARY_CALLS(P) \
	EXPORT long P##SetLicense(const void *license, size_t size, void *context) \
	{ \
		(void)license, (void)size, (void)context; \
		return refuse_licence(); \
	} \
	/* a Context gives the stand-in nothing to keep */ \
	EXPORT long P##SetContext(void *context) \
	{ \
		(void)context; \
		return SUCCESS; \
	} \
	EXPORT long P##GetVersionA(char *version, size_t *size) { return copy_string(version, size, library_version); } \
	EXPORT const char *P##GetLastErrorMessageA(void) { return last_error; } \
	EXPORT long P##SetLogHandler(log_handler_fn handler) { log_handler = handler; return SUCCESS; } \
	EXPORT long P##SetLogLevel(int level) { return set_log_level(level); } \
	EXPORT long P##GetLogLevel(int *level) { return get_log_level(level); }

/* Checked before anything is created (or, where nothing is, before each piece of work). */
static long check_may_create(void)
{
	if (licence_refused)
		return fail(ERROR_NO_LICENCE, "No licence is installed: this stand-in accepts no licence");
	if (init_count <= 0)
		return fail(ERROR_NOT_INITIALIZED, "The library is not initialized");
	return SUCCESS;
}

/* ---- the two-call protocol: a missing or short buffer gets the needed size back ---- */

static long copy_out(void *dst, size_t *size, const void *src, size_t n)
{
	if (!size)
		return fail(ERROR_INVALID_PARAMETER, "No size was given");
	if (!dst || *size < n) {
		*size = n;
		return fail(ERROR_TEMPLATE_SIZE, "The buffer needs %zu bytes", n);
	}
	if (n)
		memcpy(dst, src, n);
	*size = n;
	return SUCCESS;
}

static long copy_string(char *dst, size_t *size, const char *s)
{
	return copy_out(dst, size, s, strlen(s) + 1);
}

/* ---- growing byte buffers; a NULL source puts zeros ---- */

typedef struct {
	unsigned char *p;
	size_t n, cap;
} buf_t;

static int buf_put(buf_t *b, const void *src, size_t n)
{
	if (b->n + n > b->cap) {
		size_t cap = b->cap ? b->cap : 256;
		unsigned char *p;
		while (cap < b->n + n)
			cap *= 2;
		if (!(p = realloc(b->p, cap)))
			return 0;
		b->p = p;
		b->cap = cap;
	}
	if (n && src)
		memcpy(b->p + b->n, src, n);
	else if (n)
		memset(b->p + b->n, 0, n);
	b->n += n;
	return 1;
}

static void buf_free(buf_t *b)
{
	free(b->p);
	b->p = NULL;
	b->n = b->cap = 0;
}

/* ---- handles and their properties ---- */

enum { P_LONG = 0, P_DOUBLE = 1, P_STRING = 2, P_ENUM = 3, P_BLOB = 4, P_POINTER = 6 };
enum { A_IN = 1, A_OUT = 2, A_INOUT = 3 };

typedef struct handle handle;

/* One value of a property, as stored or as computed. */
typedef struct {
	int64_t l;
	double d;
	const char *s;
	const unsigned char *b;
	size_t n;
	void *p;
} pvalue;

typedef struct {
	const char *name;
	int type, access;
	double min, max; /* range of a long or double; both 0: the type's whole range */
	int range_error; /* the code for a value out of range; 0: ERROR_PARAM_OUT_OF_RANGE */
	const char *const *names; /* an enumeration's names ... */
	const int64_t *codes; /* ... and their codes; a string property's allowed values */
	int64_t def_l; /* defaults */
	double def_d;
	const char *def_s;
	long (*get)(handle *h, pvalue *v); /* computed properties; NULL: the stored value */
	long (*set)(handle *h, const pvalue *v);
} prop;

typedef struct {
	const char *name;
	const prop *props;
	int count;
	void (*destroy)(handle *h); /* frees what the handle holds beyond the stored values */
} kind;

struct handle {
	const kind *k;
	pvalue *values;
	char **strings; /* owned copies of the stored strings and blobs */
	int prop_cursor, value_prop, value_cursor;
	char text[64]; /* a value formatted as text */
};

static long get_version(handle *h, pvalue *v)
{
	(void)h;
	v->s = library_version;
	return SUCCESS;
}

#define VERSION_PROP { "Version", P_STRING, A_OUT, .get = get_version }

static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;
static handle **live;
static int live_count, live_cap;

static int handle_register(handle *h)
{
	int ok = 1;
	pthread_mutex_lock(&handles_lock);
	if (live_count == live_cap) {
		int cap = live_cap ? live_cap * 2 : 64;
		handle **p = realloc(live, cap * sizeof *p);
		if (p) {
			live = p;
			live_cap = cap;
		} else
			ok = 0;
	}
	if (ok)
		live[live_count++] = h;
	pthread_mutex_unlock(&handles_lock);
	return ok;
}

/* A handle of this library that is alive (and of kind k where k is given), or NULL. */
static handle *handle_find(const void *p, const kind *k)
{
	handle *found = NULL;
	int i;
	if (!p)
		return NULL;
	pthread_mutex_lock(&handles_lock);
	for (i = 0; i < live_count; i++)
		if (live[i] == p && (!k || live[i]->k == k))
			found = live[i];
	pthread_mutex_unlock(&handles_lock);
	return found;
}

static void *handle_new(const kind *k, size_t size)
{
	handle *h = calloc(1, size);
	int i;
	if (!h)
		return NULL;
	h->k = k;
	h->value_prop = -1;
	h->values = calloc(k->count, sizeof *h->values);
	h->strings = calloc(k->count, sizeof *h->strings);
	if (!h->values || !h->strings || !handle_register(h)) {
		free(h->values);
		free(h->strings);
		free(h);
		return NULL;
	}
	for (i = 0; i < k->count; i++) {
		h->values[i].l = k->props[i].def_l;
		h->values[i].d = k->props[i].def_d;
		h->values[i].s = k->props[i].def_s ? k->props[i].def_s : "";
	}
	return h;
}

/* Makes a handle through its address, as every Create... function does. */
static long create_handle(void **out, const kind *k, size_t size)
{
	long r = check_may_create();
	void *h;
	if (r)
		return r;
	if (!out)
		return fail(ERROR_INVALID_PARAMETER, "No place for the new %s handle", k->name);
	if (!(h = handle_new(k, size)))
		return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
	*out = h;
	return SUCCESS;
}

static long destroy_handle(void **where)
{
	handle *h;
	int i;
	if (!where || !(h = handle_find(*where, NULL)))
		return fail(ERROR_INVALID_HANDLE, "The handle is not valid");
	pthread_mutex_lock(&handles_lock);
	for (i = 0; i < live_count; i++)
		if (live[i] == h)
			live[i] = live[--live_count];
	pthread_mutex_unlock(&handles_lock);
	if (h->k->destroy)
		h->k->destroy(h);
	for (i = 0; i < h->k->count; i++)
		free(h->strings[i]);
	free(h->strings);
	free(h->values);
	free(h);
	*where = NULL;
	return SUCCESS;
}

static long bad_handle(void)
{
	return fail(ERROR_INVALID_HANDLE, "The handle is not valid");
}

static int find_prop(handle *h, const char *name)
{
	int i;
	for (i = 0; name && i < h->k->count; i++)
		if (!strcmp(h->k->props[i].name, name))
			return i;
	return -1;
}

/* A stored value of one of the handle's own properties. */
static const pvalue *stored(handle *h, const char *name)
{
	return &h->values[find_prop(h, name)];
}

/* Looks a property up for reading (access A_OUT) or writing (A_IN). */
static long lookup(handle *h, const char *name, int access, const prop **pp, int *index)
{
	int i;
	if (!h)
		return bad_handle();
	if ((i = find_prop(h, name)) < 0)
		return fail(ERROR_UNKNOWN_PARAMETER, "%s has no property %s", h->k->name, name ? name : "(null)");
	if (!(h->k->props[i].access & access))
		return fail(access == A_IN ? ERROR_PARAM_IS_READONLY : ERROR_PARAM_IS_WRITEONLY,
			    "Property %s of %s is %s", name, h->k->name, access == A_IN ? "read-only" : "write-only");
	*pp = &h->k->props[i];
	*index = i;
	return SUCCESS;
}

static long wrong_type(const prop *p)
{
	return fail(ERROR_INVALID_PARAMETER, "Property %s has another type", p->name);
}

static long read_value(handle *h, const char *name, pvalue *v, const prop **pp)
{
	int i;
	long r = lookup(h, name, A_OUT, pp, &i);
	if (r)
		return r;
	if ((*pp)->get)
		return (*pp)->get(h, v);
	*v = h->values[i];
	return SUCCESS;
}

static int enum_index(const prop *p, int64_t code)
{
	int i;
	for (i = 0; p->names[i]; i++)
		if (p->codes[i] == code)
			return i;
	return -1;
}

static long out_of_range(const prop *p, const char *value)
{
	return fail(p->range_error ? p->range_error : ERROR_PARAM_OUT_OF_RANGE, "%s is out of the range of %s", value, p->name);
}

static long write_value(handle *h, const char *name, int type, pvalue v)
{
	const prop *p;
	int i;
	long r = lookup(h, name, A_IN, &p, &i);
	if (r)
		return r;
	if (p->type != type && !(type == P_LONG && p->type == P_ENUM))
		return wrong_type(p);
	if (p->type == P_ENUM && enum_index(p, v.l) < 0)
		return fail(ERROR_PARAM_OUT_OF_RANGE, "%lld is no value of %s", (long long)v.l, p->name);
	if (p->type == P_LONG && (p->min || p->max) && (v.l < p->min || v.l > p->max)) {
		char t[32];
		snprintf(t, sizeof t, "%lld", (long long)v.l);
		return out_of_range(p, t);
	}
	if (p->type == P_DOUBLE && (p->min || p->max) && !(v.d >= p->min && v.d <= p->max)) {
		char t[32];
		snprintf(t, sizeof t, "%g", v.d);
		return out_of_range(p, t);
	}
	/* an empty string is a value only where it is the default (as "no cipher") */
	if (p->type == P_STRING && p->names && (v.s[0] || (p->def_s && p->def_s[0]))) {
		int k;
		for (k = 0; p->names[k] && strcmp(p->names[k], v.s); k++)
			;
		if (!p->names[k])
			return out_of_range(p, v.s);
	}
	if (p->set)
		return p->set(h, &v);
	if (p->type == P_STRING || p->type == P_BLOB) {
		size_t n = p->type == P_STRING ? strlen(v.s) + 1 : v.n;
		char *copy = malloc(n ? n : 1);
		if (!copy)
			return fail(ERROR_OUT_OF_MEMORY, "Out of memory");
		memcpy(copy, p->type == P_STRING ? (const void *)v.s : (const void *)v.b, n);
		free(h->strings[i]);
		h->strings[i] = copy;
		v.s = copy;
		v.b = (unsigned char *)copy;
	}
	h->values[i] = v;
	return SUCCESS;
}

/* ---- the typed property calls that every library exports under its own names ---- */

static long prop_get_long(handle *h, const char *name, int64_t *out)
{
	const prop *p;
	pvalue v;
	long r = read_value(h, name, &v, &p);
	if (r)
		return r;
	if (p->type != P_LONG && p->type != P_ENUM)
		return wrong_type(p);
	if (!out)
		return fail(ERROR_INVALID_PARAMETER, "No place for the value");
	*out = v.l;
	return SUCCESS;
}

static long prop_get_double(handle *h, const char *name, double *out)
{
	const prop *p;
	pvalue v;
	long r = read_value(h, name, &v, &p);
	if (r)
		return r;
	if (p->type != P_DOUBLE)
		return wrong_type(p);
	if (!out)
		return fail(ERROR_INVALID_PARAMETER, "No place for the value");
	*out = v.d;
	return SUCCESS;
}

static long prop_get_pointer(handle *h, const char *name, void **out)
{
	const prop *p;
	pvalue v;
	long r = read_value(h, name, &v, &p);
	if (r)
		return r;
	if (p->type != P_POINTER)
		return wrong_type(p);
	if (!out)
		return fail(ERROR_INVALID_PARAMETER, "No place for the value");
	*out = v.p;
	return SUCCESS;
}

static long prop_get_blob(handle *h, const char *name, void *out, size_t *size)
{
	const prop *p;
	pvalue v;
	long r = read_value(h, name, &v, &p);
	if (r)
		return r;
	if (p->type != P_BLOB)
		return wrong_type(p);
	return copy_out(out, size, v.b, v.n);
}

/* Any property but a blob or pointer reads as text: numbers in decimal, an enumeration by name. */
static long prop_get_string(handle *h, const char *name, char *out, size_t *size)
{
	const prop *p;
	pvalue v;
	const char *s = h ? h->text : NULL;
	long r = read_value(h, name, &v, &p);
	if (r)
		return r;
	switch (p->type) {
	case P_STRING:
		s = v.s;
		break;
	case P_LONG:
		snprintf(h->text, sizeof h->text, "%lld", (long long)v.l);
		break;
	case P_DOUBLE:
		snprintf(h->text, sizeof h->text, "%.15g", v.d);
		break;
	case P_ENUM: {
		int i = enum_index(p, v.l);
		s = i >= 0 ? p->names[i] : "";
		break;
	}
	default:
		return wrong_type(p);
	}
	return copy_string(out, size, s);
}

static long prop_set_long(handle *h, const char *name, int64_t value)
{
	pvalue v = { .l = value };
	return write_value(h, name, P_LONG, v);
}

static long prop_set_double(handle *h, const char *name, double value)
{
	pvalue v = { .d = value };
	return write_value(h, name, P_DOUBLE, v);
}

static long prop_set_blob(handle *h, const char *name, const void *data, size_t n)
{
	pvalue v = { .b = data, .n = n };
	if (!data && n)
		return fail(ERROR_INVALID_PARAMETER, "No data was given");
	return write_value(h, name, P_BLOB, v);
}

static long prop_set_pointer(handle *h, const char *name, void *value)
{
	pvalue v = { .p = value };
	return write_value(h, name, P_POINTER, v);
}

/* Text is taken by any property that prop_get_string gives as text. */
static long prop_set_string(handle *h, const char *name, const char *value)
{
	int i;
	const prop *p;
	char *end;
	if (!h)
		return bad_handle();
	if (!value)
		return fail(ERROR_INVALID_PARAMETER, "No value was given");
	if ((i = find_prop(h, name)) < 0 || h->k->props[i].type == P_STRING) {
		pvalue v = { .s = value };
		return write_value(h, name, P_STRING, v);
	}
	p = &h->k->props[i];
	switch (p->type) {
	case P_ENUM:
		for (i = 0; p->names[i]; i++)
			if (!strcmp(p->names[i], value))
				return prop_set_long(h, name, p->codes[i]);
		/* fall through: a code in decimal */
	case P_LONG: {
		long long l = strtoll(value, &end, 10);
		if (end == value || *end)
			return fail(ERROR_INVALID_PARAMETER, "%s is no value of %s", value, name);
		return prop_set_long(h, name, l);
	}
	case P_DOUBLE: {
		double d = strtod(value, &end);
		if (end == value || *end)
			return fail(ERROR_INVALID_PARAMETER, "%s is no value of %s", value, name);
		return prop_set_double(h, name, d);
	}
	default:
		return wrong_type(p);
	}
}

static long prop_get_type(handle *h, const char *name, int *type)
{
	int i;
	if (!h)
		return bad_handle();
	if ((i = find_prop(h, name)) < 0)
		return fail(ERROR_UNKNOWN_PARAMETER, "%s has no property %s", h->k->name, name ? name : "(null)");
	if (!type)
		return fail(ERROR_INVALID_PARAMETER, "No place for the type");
	*type = h->k->props[i].type;
	return SUCCESS;
}

static long prop_get_access(handle *h, const char *name, int *access)
{
	int i;
	if (!h)
		return bad_handle();
	if ((i = find_prop(h, name)) < 0)
		return fail(ERROR_UNKNOWN_PARAMETER, "%s has no property %s", h->k->name, name ? name : "(null)");
	if (!access)
		return fail(ERROR_INVALID_PARAMETER, "No place for the access");
	*access = h->k->props[i].access;
	return SUCCESS;
}

/* The range of a long (or enumerated) property, or of a double one when is_double is set. */
static long prop_get_range(handle *h, const char *name, int is_double, double *min, double *max)
{
	int i;
	const prop *p;
	if (!h)
		return bad_handle();
	if ((i = find_prop(h, name)) < 0)
		return fail(ERROR_UNKNOWN_PARAMETER, "%s has no property %s", h->k->name, name ? name : "(null)");
	p = &h->k->props[i];
	if (is_double ? p->type != P_DOUBLE : p->type != P_LONG && p->type != P_ENUM)
		return wrong_type(p);
	*min = p->min;
	*max = p->max;
	if (p->type == P_ENUM) {
		*min = *max = (double)p->codes[0];
		for (i = 1; p->names[i]; i++) {
			if (p->codes[i] < *min)
				*min = (double)p->codes[i];
			if (p->codes[i] > *max)
				*max = (double)p->codes[i];
		}
	} else if (!p->min && !p->max) {
		*min = is_double ? -1.7976931348623157e308 : (double)INT64_MIN;
		*max = is_double ? 1.7976931348623157e308 : (double)INT64_MAX;
	}
	return SUCCESS;
}

static long range_long(handle *h, const char *name, int64_t *min, int64_t *max)
{
	double lo, hi;
	long r = prop_get_range(h, name, 0, &lo, &hi);
	if (r)
		return r;
	if (!min || !max)
		return fail(ERROR_INVALID_PARAMETER, "No place for the range");
	*min = lo <= (double)INT64_MIN ? INT64_MIN : (int64_t)lo;
	*max = hi >= (double)INT64_MAX ? INT64_MAX : (int64_t)hi;
	return SUCCESS;
}

static long range_double(handle *h, const char *name, double *min, double *max)
{
	if (!min || !max)
		return fail(ERROR_INVALID_PARAMETER, "No place for the range");
	return prop_get_range(h, name, 1, min, max);
}

/* Property names, one a call: the cursor moves on only when a name was handed out. */
static long enum_props(handle *h, int first, char *out, size_t *size)
{
	int next;
	long r;
	if (!h)
		return bad_handle();
	next = first ? 0 : h->prop_cursor + 1;
	if (next >= h->k->count) {
		if (!size)
			return fail(ERROR_INVALID_PARAMETER, "No size was given");
		*size = 0;
		return SUCCESS;
	}
	if (first)
		h->prop_cursor = 0;
	r = copy_string(out, size, h->k->props[next].name);
	if (!r)
		h->prop_cursor = next;
	return r;
}

/* The allowed values of one property (none for most), one a call, as enum_props. */
static long enum_values(handle *h, const char *name, char *out, size_t *size)
{
	const prop *p;
	int next;
	long r;
	if (!h)
		return bad_handle();
	if (name) {
		if ((h->value_prop = find_prop(h, name)) < 0)
			return fail(ERROR_UNKNOWN_PARAMETER, "%s has no property %s", h->k->name, name);
		h->value_cursor = -1;
	} else if (h->value_prop < 0)
		return fail(ERROR_INVALID_STATE, "No value enumeration was started");
	p = &h->k->props[h->value_prop];
	next = h->value_cursor + 1;
	if (!p->names || !p->names[next]) {
		if (!size)
			return fail(ERROR_INVALID_PARAMETER, "No size was given");
		*size = 0;
		return SUCCESS;
	}
	r = copy_string(out, size, p->names[next]);
	if (!r)
		h->value_cursor = next;
	return r;
}

#endif
