package com.bravira.afis.imagecontainer;

/**
 * Checked exception for failures reported by the native image container SDK. It carries the
 * ErrorCode next to the message, so callers can branch on the code instead of parsing text.
 */
public class DICException extends Exception {
	/**
	 * Each constant mirrors a native integer return code: 0 is success and failures are negative.
	 * Values are not unique, because deprecated aliases and some pairs share a number. fromInt
	 * resolves a shared number to whichever constant is declared first, so keep the preferred name
	 * ahead of its alias when adding or moving entries.
	 */
	public enum ErrorCode {
		/* General errors */
		SUCCESS(0), // OK

		/**
		 * Codes -1 to -6 concern the SDK's initialization and licence state and callback results,
		 * not any particular image or template.
		 */
		ERROR_INITIALIZED(-1), // SDK already initialized
		ERROR_NOT_INITIALIZED(-2), // SDK not initialized
		ERROR_NO_LICENCE(-3), // SDK no licence. SDK initialized but not licenced.
		ERROR_NO_CB_ONEND(-4), // Constructor only.Unspecified function retrun code came from onEnd callback.
		ERROR_NO_CB_ONERROR(-5), // Constructor only.Unspecified function retrun code came from onError callback.
		ERROR_CODING_LOGGED(-6),

		/* Errors related to bitmaps */
		ERROR_BITMAP_PTR(-10), //> Bitmap ptr is null
		/**
		 * These bitmap codes are not in numeric order (-31, -32 and -36 sit before -11). fromInt
		 * scans every constant, so grouping by topic does not change lookup.
		 */
		ERROR_BITMAP_COMPRESSION(-31), //> Bitmap compression not supported or unknown
		ERROR_BITMAP_HEADERSIZE(-32), //> Bitmap header size format not supported
		ERROR_BITMAP_UNEXPECTED_FILEHEADER(-36), //> Bitmap can not handle the file header size
		ERROR_BITMAP_PLANE(-11), //> Invalid number of planes in bitmap
		ERROR_BITMAP_BITCOUNT(-12), //> Invalid number of bits per pixel in bitmap
		ERROR_BITMAP_PELS(-13), //> Resolution per pixel in bitmap is unknown
		ERROR_BITMAP_DIMENSION(-14), //> Dimension of the bitmap unknown or out of bounds
		ERROR_BITMAP_NO_FINGER(-15), //> No finger print could be found in the bitmap
		ERROR_INSUFFICIENT_MINUTIAE(-16), //> Insufficient number of details could be detected in the bitmap
		ERROR_UNSPECIFIED_WARNING(-17), //> Unspecified error (warning) occured
		ERROR_BITMAP_CONTENT(-18), //> Wrong content in bitmap or bitmap header 

		/* Errors related to syntax check in templates */
		ERROR_TEMPLATE_PTR(-20), //> Template ptr is null
		ERROR_TEMPLATE_SIZE(-21), //> Template size is either too small or too big
		ERROR_TEMPLATE_PTRPTR(-22), //> Double pointer to template is null in GetTemplate function
		ERROR_TEMPLATE_PTR_NULL(-23), //> Template ptr is null in GetTemplate function
		/**
		 * Shares -23 with ERROR_TEMPLATE_PTR_NULL, which is declared first, so fromInt never
		 * returns this constant. Only getValue or equals(int) can match it.
		 */
		ERROR_PARAM_PTR_NULL(-23), //> Some other parameter is null in GetTemplate function
		ERROR_TEMPLATE_SIZE_PTR(-24), //> Template size pointer is null in GetTemplate function
		ERROR_TEMPLATE1_BAD(-25), //> First [template] has corrupted syntax
		ERROR_TEMPLATE2_BAD(-26), //> Second [template] has corrupted syntax

		ERROR_ROTATIONS_RANGE(-27), //> Bad rotation angles defined
		ERROR_MATCHER_INIT(-28), //> Not able to initialize the matcher with given type and number of threads
		ERROR_MATCHER_PARAMS(-29), //> Wrong parameters passed in ctor or some setter
		ERROR_IN_CB_FUNCTION(-30), //> Unspecified error in callback function 

		ERROR_FORMAT_NOTSUPPORTED(-33), //> Template compression type not supported
		ERROR_FORMAT_IS_TOO_NEW(-34), //> Template compression type not supported
		ERROR_PARAM_OUT_OF_RANGE(-35), //> There is a specified parameter and its value is out of range

		ERROR_PARAM_IS_MISSING(-37), //> Mandatory parameter is missing in specified context
		/**
		 * Each line pairs the current name with a deprecated alias of the same value. fromInt
		 * always yields the first, non-deprecated one, so comparing a converted result to the
		 * alias with == never matches.
		 */
		ERROR_CORRUPT_BYTECODE(-38), @Deprecated ERROR_CURRUPT_BYTECODE(-38), //> Corrupted PXL templates or DACSDK parameters
		ERROR_CORRUPT_DATA(-39), @Deprecated ERROR_CURRUPT_DATA(-39), //> Corrupted encoded data
		ERROR_UNEXPECTED_SIGNATURE(-40), //> Unexpected signature in PXL template or DACSDK parameters
		ERROR_PARAM_DIFFERES_IN_VALUES(-41), //> There is added parameter to existing parameters and their values are different

		ERROR_NO_HANDLE(-42), //> The specified handle does not exist or is not alive
		ERROR_INVALID_HANDLE(-43), //> The specified handle does not store a valid value
		/**
		 * Same pattern: ERROR_PARAM_INVALID is an alias of -44, and fromInt returns
		 * ERROR_INVALID_PARAMETER.
		 */
		ERROR_INVALID_PARAMETER(-44), @Deprecated ERROR_PARAM_INVALID(-44), //> The type of passed parameter is not supported.
		ERROR_INVALID_OPTIONS_SETTING(-45), //> Invalid options.
		ERROR_PARAM_VALUE_DUPLICATE(-46), //> A parameter is passed more than once with a different value.
		ERROR_PARAM_IS_READONLY(-47), //> A parameter is readonly.
		ERROR_PARAM_IS_WRITEONLY(-48), //> A parameter is writeonly.
		ERROR_LOGGING(-49), //> An internal logging error occured.
		ERROR_INVALID_STATE(-50), //> A function/operation made no sense for the current instance state.
		ERROR_EMPTY_HANDLE(-51), //> A function/operation made no sense for an empty handle.

		/* Errors related to the operating system devices used by the SDK */
		ERROR_DEVICE_DISCONNECTED(-60), //> The device got disconnected
		ERROR_DEVICE_OPEN_FAIL(-61), //> Could not establish a connection to the device
		ERROR_DEVICE_INTERNAL(-62), //> An error occured in the operating system device

		/* Errors related to the SDK internals */
		ERROR_UNSPECIFIED_INTERNAL(-100), //> Unspecified SDK internal error
		ERROR_INTERNAL(-101), //> Internal function error
		ERROR_OUT_OF_MEMORY(-102), //> SDK Out of memory error
		ERROR_UNSUPPORTED_FEATURE(-103), //> SDK Unimplemented or unsupported feature used
		FATAL_ERROR_TERMINATION_NECESSARY(-104), //> A fatal application error occured. Reconnect or termination of process necessary
		ERROR_FROM_SYSTEM_FUNCTION(-105), //> An error happened when executing a system function
		ERROR_NOT_IMPLEMENTED(-106), //> Requested functionality not implemented

		/* Global framework errors (file and stream) */
		ERROR_FILE_OPEN_FAIL(-200), //> File open failed
		ERROR_UNEXPECTED_EOF(-201), //> File not expected End Of File reached
		ERROR_WRITE_FAIL(-202), //> File or memory write operation failed
		ERROR_READ_FAIL(-203), //> File or memory read operation failed
		ERROR_IO(-204), //> Input or output error occured
		ERROR_PATH_PTR_NULL(-205), //> File path ptr is null
		/**
		 * ERROR_PARAM_IS_UNKNOWN is an alias of -206, and fromInt returns ERROR_UNKNOWN_PARAMETER.
		 */
		ERROR_UNKNOWN_PARAMETER(-206), @Deprecated ERROR_PARAM_IS_UNKNOWN(-206), //> The specified parameter ptr is null or not recognized
		ERROR_UNKNOWN_CODEC(-207), //> The specified codec is invalid or undefined
		ERROR_VALUE_EXPECTED(-208), //> A value registered for a parameter is expected, but missing in parameters.
		ERROR_VALUE_WRONG(-209), //> A value registered for a parameter is out of specification and can not be used for further processing

		/* Errors related to the BMP file format */
		ERROR_BMP_NO_SIGNATURE(-210), //> Invalid BMP signature
		ERROR_BMP_FAILURE(-211), //> Other unspecified BMP file error

		/* Errors related to the JPEG file format */
		ERROR_JPEG_NO_SIGNATURE(-220), //> Invalid JPEG signature
		ERROR_JPEG_FAILURE(-221), //> Other unspecified JPEG file error
		ERROR_JPEG_WRONG_COLORSPACE(-222), //> Can not convert from source to destination JPEG color space
		ERROR_JPEG_QUALITY_OUTOFRANGE(-223), //> The quality parameter passed to is out of specification (0-100)
		ERROR_JPEG_SMOOTHING_OUTOFRANGE(-224), //> The smoothing parameter passed to is out of specification (0-100)

		/* Errors related to the PNG file format */
		ERROR_PNG_NO_SIGNATURE(-230), //> Invalid PNG signature
		ERROR_PNG_FAILURE(-231), //> Other unspecified PNG file error

		/* Errors related to the TIFF file format */
		ERROR_TIFF_NO_SIGNATURE(-240), //> Invalid TIFF signature
		ERROR_TIFF_FAILURE(-241), //> Other unspecified TIFF file error
		ERROR_TIFF_WRONG_COLORSPACE(-242), //> Can not convert from source to destination TIFF color space
		ERROR_TIFF_QUALITY_OUTOFRANGE(-243), //> The quality parameter passed to is out of specification (0-100)
		ERROR_TIFF_PREDICTOR_OUTOFRANGE(-244), //> Predictor value out of range. Accepted values: 1 (None), 2, 3 (Machine learning)
		ERROR_TIFF_COMPRESSMODE_UNKNOWN(-245), //> Compression mode is not supported

		/* Errors related to the WSQ file format */
		ERROR_WSQ_NO_CODEC(-250), //> NBiometrics Fingerprint not loaded or not a licensed product
		ERROR_WSQ_FAILURE(-251), //> Unspecified error in WSQ processor
		ERROR_WSQ_WRONG_VERSION(-252), //> Wrong version of NBiometrics Fingerprint
		ERROR_WSQ_GRAYSCALE_ONLY(-253), //> Decoder supports gray images only
		ERROR_WSQ_RATIO_OUTOFRANGE(-254), //> Invalid ratio parameter (value < 7.0f or > 1000.0f)
		ERROR_WSQ_CURRUPT_DATA(-255), //> Data is very likely corrupt, can not decode

		/* Errors related to the Lura file format */
		ERROR_LURA_NO_CODEC(-260), //> Lura codec is not installed
		ERROR_LURA_NO_SIGNATURE(-261), //> Invalid Lura signature
		ERROR_LURA_FAILURE(-262), //> Unspecified Lura codec error
		ERROR_LURA_WRONG_COLORSPACE(-263), //> Incorrect source data type and/or number of channels for colour space conversion

		/* Errors related to the JPEG2000 file format */
		@Deprecated ERROR_JPEG2000_UNSUPORTED(-270), //> (deprecated) Method not supported
		@Deprecated ERROR_JPEG2000_NO_SIGNATURE(-271), //> (deprecated) Invalid JPEG2000 signature
		@Deprecated ERROR_JPEG2000_FAILURE(-272), //> (deprecated) Other unspecified error
		@Deprecated ERROR_JPEG2000_PARAMETER(-273), //> (deprecated) Wrong input parameters
		@Deprecated ERROR_JPEG2000_WRONG_COLORSPACE(-274), //> (deprecated) Can not convert from source to destination JPEG color space

		/* Errors related to the OnCard matching mode */
		ERROR_ONCARDMATCHING_NOT_A_FINGER_BIT(-301), //> The "constant" [ExpectedBirSource:Subtype] has a bit set that does not identify a finger.
		ERROR_ONCARDMATCHING_FORMAT_OWNER_MISSING(-302), //> The "variable length field" [Format] does not contain a [Format Owner].
		ERROR_ONCARDMATCHING_FORMAT_TYPE_MISSING(-303), //> The "variable length field" [Format] does not contain a [Format Type].
		ERROR_ONCARDMATCHING_OID_MISSING(-304), //> The "encoded container" [ProprietaryTemplate] does not contain an OID.
		ERROR_ONCARDMATCHING_OID_UNKNOWN(-305), //> The OID contained in [ProprietaryTemplate] is unknown.
		ERROR_ONCARDMATCHING_FORMAT_IS_NOT_SUPPORTED(-306), //> The Card is ignoring the [Format Owner] or [Format Type]
		ERROR_ONCARDMATCHING_TAG_UNKNOWN(-307), //> Unknown tag used in the TLV encoded data provided along with the "constant" [OnCard Matching Mode Flag::On Card Matching Modes]

		/* Errors related to the BlueBox */
		ERROR_BLUEBOX_NO_COLORIMAGE(-401), //> The BlueBox does only support color images.
		ERROR_BLUEBOX_TEMPLATE_OPEN_FAIL(-402), //> The given template file could not be opened
		ERROR_BLUEBOX_SOURCE_IMAGE_EMPTY(-403), //> The given source image is empty.
		ERROR_BLUEBOX_DOCUMENT_IMAGE_EMPTY(-404), //> The given document image is empty.
		ERROR_BLUEBOX_MASK_IMAGE_EMPTY(-405), //> The given mask image is empty.
		ERROR_BLUEBOX_ALPHA_IMAGE_EMPTY(-406), //> The given alpha image is empty.
		ERROR_BLUEBOX_IMAGE_DIMENSIONS_DIFFERENT(-407), //> The source and alpha image have not the same size.
		ERROR_BLUEBOX_INSERTION_COORDINATES_OUTOFRANGE(-408), //> The document image and mask image have to be bigger than the source image.
		ERROR_BLUEBOX_TEMPLATE_MATCH_FAIL(-409), //> The picture takes was not recognized as document to be inserted.
		ERROR_BLUEBOX_MASK_FAIL(-410), //> The mask applied to the document image does not result in a viable image section.

		/* Errors related to the Canon EOS Digital Solution Disk Software */
		CDSDK_ERROR_INTERNAL(-420), //> Internal error occurred in the Canon EOS Digital Solution Disk Software
		CDSDK_INVALID_PARAMETER(-421), //> An invalid parameter (nil) has been passed.
		CDSDK_MEM_FREE_FAILED(-422), //> Failed to free memory. This is an internal error that should not normally occur.
		CDSDK_MEM_ALLOC_FAILED(-423), //> Failed to allocate memory. This is an internal error that should not normally occur.
		CDSDK_NOT_INITIALIZED(-424), //> An Canon SDK function (API call) was called in an uninitialized state.
		CDSDK_CAMERA_NOT_OPEN(-425), //> An attempt was made to perform an operation on a camera that is not in an open state.
		CDSDK_CAMERA_OPEN(-426), //> An attempt was made to perform an open operation on a camera that is already in an open state.
		CDSDK_CAMERA_NOT_FOUND(-427), //> An attempt was made to open a camera for which a connection cannot be established, for example because no camera is attached.
		CDSDK_CAMERA_NOT_SUPPORTED(-428), //> An attempt was made to open or release a camera for which connecting is supported but for which it is not supported when trying to open that camera.
		CDSDK_VIEWFINDER_NOT_SUPPORTED(-429), //> The digital viewfinder is not supported.
		CDSDK_VIEWFINDER_NOT_OPEN(-430), //> An attempt was made to start or terminate imaging operations of the digital viewfinder, or to capture images using the digital viewfinder while the viewfinder is not in use.
		CDSDK_CAMERA_NOT_RELEASED(-431), //> Indicates that the camera could not be released from the remote shooting state.
		CDSDK_CAMERA_RELEASE_CANCELLED(-432), //> Indicates that the release request for the camera’s remote shooting state was canceled.
		CDSDK_UNSUPPORTED_DATA_FORMAT(-433), //> The image format is not supported.
		CDSDK_NO_VAILID_IMAGE_IN_BUFFER(-434), //> There is no valid image data in the image data buffer.
		CDSDK_PROPERTY_NOT_SUPPORTED(-435), //> The property is not supported with the camera or camera state at the time of the API call.
		CDSDK_INITIALIZED(-436), //> Already initialized.

		/* Errors related to the AfisTemplateOperator SDK */
		ERROR_ADVANCEDIMAGING_COMMAND_UNKNOWN(-501), //> Execution of unknown command
		ERROR_ADVANCEDIMAGING_IMAGE_UNKNOWN(-502), //> Execution of unknown image
		ERROR_ADVANCEDIMAGING_PARAMETERS(-503), //> Wrong input parameters
		ERROR_ADVANCEDIMAGING_PROCESSING(-504), //> Fail to process
		ERROR_ADVANCEDIMAGING_READSCRIPT(-505), //> Script read error
		ERROR_ADVANCEDIMAGING_SCRIPTCONTENT(-506), //> Wrong script content

		/* Errors related to templates */
		ERROR_CALIBRATE_FAILED_TO_GENERATE(-600), //> Unable to generate a template that can be used for calibrating a reader.

		/* Errors related to device autorization */
		ERROR_DEVICE_AUTHORIZATION_CODE(-601), //> Invalid device authorization code entered

		/* Innitial HUB errors */
		ERROR_BAD_POINTER(-701), //> Invalid pointer of the passed object. Object may be null or it's content may have been corrupted.
		ERROR_SIZE_TOO_SMALL(-702), //> Passed array is too small
		ERROR_BAD_FINGER_NUMBER(-703), //> Bad specified finger number
		ERROR_BAD_CAST(-704), //> Internal cast failed
		ERROR_BAD_POINTER_ALIGN4(-705), //> Bad alignment of top-object
		ERROR_BAD_POINTER_ALIGN8(-706), //> Bad alignment of top-object
		ERROR_BAD_POINTER_ALIGN16(-707), //> Bad alignment of top-object
		ERROR_BAD_POINTER_ALIGN32(-708), //> Bad alignment of top-object

		ERROR_LATENT_FINGERPOSITION_ALREADY_SET(-710), //> ReferenceFingerPosition already set
		ERROR_LATENT_FINGERPOSITION_NOT_FOUND(-711), //> Not fount referenceFingerPosition

		ERROR_NO_ENTRY_FOR_GIVEN_CELL(-720), //> No entry for given cell
		ERROR_STD_EXCEPTION(-721), //> Any std-exception catched
		ERROR_UNKNOWN_EXCEPTION(-722), //> Unknown exception catched
		ERROR_NO_LATENT_FINGER_GIVEN_FOR_LATENT_MATCHING(-723), //> There are a latent-finger set, but no latent-finger given for matching
		ERROR_NO_LICENCE_INSTALLED(-724), //> No licences are installed
		ERROR_VERSION(-725), //> SDK the incoming object version may not supported

		/* Errors related to Live Detection (LD) */
		ERROR_LD_FINGERPRINT_TOO_SMALL(-768), //> Fingerprint too small
		ERROR_LD_NO_FINGERPRINT_IN_LOWER_AREA(-769), //> Left off video
		ERROR_LD_FINGER_PLACED_SKEWLY(-770), //> Fingerprint placed skewly
		ERROR_LD_VIDEO_FRAME_INFO_ID_INVALID(-798), //> Invalid videoframe Id of videoframe handling object passed to appendVideoFrame
		ERROR_LD_ILLUMINATION_TOO_HIGH(-799), //> To light-to dark

		/* Errors related to Rolled */
		ERROR_ROLLED_SHIFTED(-801), //> Shifted
		ERROR_ROLLED_TOO_FAST(-802), //> Too fast
		ERROR_ROLLED_BACKROLL(-803), //> Backroll
		ERROR_ROLLED_ROTATED(-804), //> Rotated
		ERROR_ROLLED_SIZE_TOO_SMALL(-805), //> Too small

		/* Errors related to ICAO (EF) */
		ERROR_ICAO_NO_RESULT_IMAGE_AVAILABLE(-817), //> Internal error
		ERROR_ICAO_NO_FACE_POINTS_AVAILABLE(-818), //> Internal error
		ERROR_ICAO_INTERNAL_IMAGE_NULL(-819), //> Internal error
		ERROR_ICAO_INTERNAL_VALUE_OUT_OF_RANGE(-820), //> Internal error
		ERROR_ICAO_INTERNAL_DEPENDENCY_LOAD_FAILED(-821), //> Internal error

		/* Errors related to Face Recognition (FR) */
		ERROR_FR_NO_SUBJECT_FOUND(-830), //> No subject found
		ERROR_FR_INVALID_TEMPLATE(-831), //> Invalid/Unrecognised template
		ERROR_FR_NO_EYES_FOUND(-832), //> No eyes found
		ERROR_FR_NON_MATCHING_TEMPLATE_FORMAT(-833), //> a given template in an unexpected format

		/* Initializer errors */
		ERROR_DLL_LOAD_FAILED(-841), // Main DLL failed to load

		ERROR_OUT_OF_IMAGE_BOUNDS(-842), // An operation tried to access more of an image than it really had.

		ERROR_FD_NO_SUBJECT_FOUND(-851), // No person detected in the image
		ERROR_FD_TOO_MANY_SUBJECTS_FOUND(-852), // More then one person detected in the image

		/* Internal Error Codes (NBioAPI only) */
		ERROR_INVALID_CAST(-950), // Internal error, not used here
		ERROR_UNKNOWN_COMMAND(-951), // Should never occur, performing an unknown command
		/**
		 * The lone semicolon ends the constant list; new codes go before it.
		 */
		;

		/**
		 * Native return code, fixed when the constant is built.
		 */
		private final int value;

		private ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An overload, not an override of Object.equals(Object). It compares only the numeric
		 * code, so an alias and its preferred constant both return true for the same int, while ==
		 * treats them as different.
		 */
		public boolean equals(int i) {
			return value == i;
		}

		/**
		 * Linear scan in declaration order where the first match wins. Example: fromInt(-44) gives
		 * ERROR_INVALID_PARAMETER and never ERROR_PARAM_INVALID.
		 */
		public static ErrorCode fromInt(int value) {
			ErrorCode[] enumValues = ErrorCode.values();
			for (int i = 0; i < enumValues.length; i++)
				if (enumValues[i].equals(value))
					return enumValues[i];

			// A negative number with no constant, such as -9999, is still a failure; a positive one
			// converts to SUCCESS.
			return value < 0 ? ERROR_UNSPECIFIED_INTERNAL : SUCCESS;
		}
	}

	/**
	 * Set only by the constructor; the class offers no setter.
	 */
	private ErrorCode error;

	public ErrorCode getError() {
		return error;
	}

	/**
	 * Accepts any constant, including SUCCESS, without checking it against the message.
	 */
	public DICException(ErrorCode errorCode, String message) {
		super(message);
		error = errorCode;
	}

}
