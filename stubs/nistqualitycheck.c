/*
 * Stand-in for the native nistqualitycheck library, which can't be had; the Java package
 * com.bravira.afis.nistqualitycheck (007 and 009) calls it through JNA. It reads RawImages, and
 * decodes image files, through the imagecontainer stand-in.
 *
 * Its measure is a plain one of its own, not NIST's NFIQ: in each block that holds the print, how
 * clearly one ridge direction stands out (the coherence of the gradients) times the ridges'
 * contrast (up to that of a clear print); their mean, lessened where the print covers less than a
 * quarter of the image, is the quality, 0 to 1. NFIQ 2 is that times 100 (higher is better),
 * NFIQ 1 its fifth from the top (80 and over: 1, the best; under 20: 5, the worst). A blurred
 * print loses contrast, a noisy one coherence, and a blank image has no print at all.
 */
#include "ridges.h"

/* the imagecontainer stand-in's calls that decode */
long DICCreateDecoder(void **h);
long DICCreateRawImage(void **h);
long DICDecoderDecode(void *decoder, void *image, const unsigned char *data, size_t size);
long DICDestroyHandle(void **h);
long DICInitialize(const char *configuration);
const char *DICGetLastErrorMessageA(void);

static long check(void *image, int *nfiq1, int *nfiq2)
{
	gray_t g = { 0 };
	blocks_t b = { 0 };
	double q;
	long r = check_may_create();
	if (r)
		return r;
	if (!nfiq1 && !nfiq2)
		return fail(ERROR_INVALID_PARAMETER, "No place for the quality");
	if ((r = gray_from_image(image, &g)))
		return r;
	r = analyze_blocks(&g, &b);
	free(g.p);
	if (r)
		return r;
	q = image_quality(&b);
	if (!b.fg_count)
		log_msg(LOG_WARNING, "No fingerprint could be found in the %d x %d image", g.w, g.h);
	blocks_free(&b);
	if (nfiq2)
		*nfiq2 = (int)lround(100 * q);
	if (nfiq1)
		*nfiq1 = q >= 0.8 ? 1 : q >= 0.6 ? 2 : q >= 0.4 ? 3 : q >= 0.2 ? 4 : 5;
	log_msg(LOG_INFO, "Checked a %d x %d image: quality %.0f of 100", g.w, g.h, 100 * q);
	return SUCCESS;
}

EXPORT long NistQualityCheckImage(void *image, int *nfiq1)
{
	return check(image, nfiq1, NULL);
}

EXPORT long NistQualityCheckImageNfiq2(void *image, int *nfiq2)
{
	return check(image, NULL, nfiq2);
}

/* An encoded image, as the imagecontainer stand-in decodes it. */
EXPORT long NistQualityCheck(const unsigned char *data, size_t size, int *nfiq1)
{
	void *decoder = NULL, *image = NULL;
	long r = check_may_create();
	if (r)
		return r;
	if (!data)
		return fail(ERROR_INVALID_PARAMETER, "No image data was given");
	if (!(r = DICCreateDecoder(&decoder)) && !(r = DICCreateRawImage(&image)))
		r = DICDecoderDecode(decoder, image, data, size);
	if (r) /* the imagecontainer's codes that this library's table has pass on */
		r = fail(r == ERROR_NO_LICENCE || r == ERROR_UNEXPECTED_EOF || r == ERROR_UNKNOWN_CODEC ? r : ERROR_BITMAP_CONTENT,
			 "%s", DICGetLastErrorMessageA());
	else
		r = check(image, nfiq1, NULL);
	if (image)
		DICDestroyHandle(&image);
	if (decoder)
		DICDestroyHandle(&decoder);
	return r;
}

/* The decoding of image files needs the imagecontainer started too. */
EXPORT long NistQualityCheckInitialize(const char *options)
{
	(void)options;
	DICInitialize("");
	return lib_initialize();
}

EXPORT long NistQualityCheckUninitialize(void) { return lib_uninitialize(); }

LIBRARY_CALLS(NistQualityCheck)

EXPORT long NistQualityCheckGetInfoA(char *info, size_t *size)
{
	return copy_string(info, size, "nistqualitycheck stand-in: ridge coherence and contrast as NFIQ 1 (1 to 5) and NFIQ 2 (0 to 100)");
}

EXPORT const char *NistQualityCheckGetErrorDescriptionA(long code) { return describe_error(code); }
