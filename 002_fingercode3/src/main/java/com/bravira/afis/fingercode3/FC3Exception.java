package com.bravira.afis.fingercode3;

/**
 *  FC3Exception returns error number from DLL and some Exception information  
 *
 */

public class FC3Exception extends Exception {
    /**
     * Code reported by the native library; ERROR_UNSPECIFIED_INTERNAL if the raw failure was not
     * listed in ErrorCode.
     */
    private ErrorCode error;

    public ErrorCode getError(){
        return error;
    }
    /**
     * the message and error number from DLL is added to the FC3Exception
     * 
     * @param errorcode error code
     * @param message message
     */    
    public FC3Exception(ErrorCode errorcode, String message) {
        super(message);
        this.error = errorcode;
    }

    /**
     * Constants mirror native return codes and are not in numeric order. Several names share one
     * value (-23, -38, -39, -44, -206). Because fromInt returns the first declared match,
     * moving a deprecated alias above its replacement would change which constant callers get.
     */
    public enum ErrorCode {
		/**
		 * SUCCESS is also what fromInt returns for any positive value not listed here.
		 */
		SUCCESS(0),
        //common errors

		ERROR_INITIALIZED(-1),
		ERROR_NOT_INITIALIZED(-2),
		ERROR_NO_LICENCE(-3),
		ERROR_NO_CB_ONEND(-4),
		ERROR_NO_CB_ONERROR(-5),
		ERROR_CODING_LOGGED(-6),

		//bitmap errors

		ERROR_BITMAP_PTR(-10),	
		ERROR_BITMAP_COMPRESSION(-31),
		ERROR_BITMAP_HEADERSIZE(-32),
		ERROR_BITMAP_UNEXPECTED_FILEHEADER(-36),
		ERROR_BITMAP_PLANE(-11),
		ERROR_BITMAP_BITCOUNT(-12),
		ERROR_BITMAP_PELS(-13),
		ERROR_BITMAP_DIMENSION(-14),
		ERROR_BITMAP_NO_FINGER(-15),
		ERROR_INSUFFICIENT_MINUTIAE(-16),
		ERROR_UNSPECIFIED_WARNING(-17),
		ERROR_BITMAP_CONTENT(-18),

		//template errors

		ERROR_TEMPLATE_PTR(-20),
		ERROR_TEMPLATE_SIZE(-21),
		ERROR_TEMPLATE_PTRPTR(-22),
		ERROR_TEMPLATE_PTR_NULL(-23),
        /**
         * Shares -23 with ERROR_TEMPLATE_PTR_NULL above, so fromInt(-23) never returns this
         * constant.
         */
        ERROR_PARAM_PTR_NULL(-23),
		ERROR_TEMPLATE_SIZE_PTR(-24),

		ERROR_TEMPLATE1_BAD(-25),
		ERROR_TEMPLATE2_BAD(-26),
			
		//Matching and encoding errors

		ERROR_ROTATIONS_RANGE(-27),

		ERROR_MATCHER_INIT(-28),
		ERROR_MATCHER_PARAMS(-29),
		ERROR_IN_CB_FUNCTION(-30),
	
		/// image format errors
		ERROR_FORMAT_NOTSUPPORTED(-33),
		ERROR_FORMAT_IS_TOO_NEW(-34),

		// parameter issues
		ERROR_PARAM_OUT_OF_RANGE(-35),
		ERROR_PARAM_IS_MISSING(-37),

		// internal issues
		ERROR_CORRUPT_BYTECODE(-38),
		/**
		 * Declared after ERROR_CORRUPT_BYTECODE, so fromInt(-38) never yields this spelling. The
		 * same holds for the other deprecated aliases below.
		 */
		@Deprecated
		ERROR_CURRUPT_BYTECODE(-38),

		ERROR_CORRUPT_DATA(-39),
		@Deprecated
		ERROR_CURRUPT_DATA(-39),

		ERROR_UNEXPECTED_SIGNATURE(-40),

		ERROR_PARAM_DIFFERES_IN_VALUES(-41),

		ERROR_NO_HANDLE(-42),
		ERROR_INVALID_HANDLE(-43),
		ERROR_INVALID_PARAMETER(-44),
		@Deprecated
		ERROR_PARAM_INVALID(-44),
		ERROR_INVALID_OPTIONS_SETTING(-45),
		ERROR_PARAM_VALUE_DUPLICATE(-46),
		ERROR_PARAM_IS_READONLY(-47),
		ERROR_PARAM_IS_WRITEONLY(-48),
		ERROR_LOGGING(-49),
		ERROR_INVALID_STATE(-50),
        ERROR_EMPTY_HANDLE(-51),

        // Device communication errors
		
		ERROR_DEVICE_DISCONNECTED(-60),
		ERROR_DEVICE_OPEN_FAIL(-61),
		ERROR_DEVICE_INTERNAL(-62),

		//internal errors
		ERROR_UNSPECIFIED_INTERNAL(-100),
		ERROR_INTERNAL(-101),
		ERROR_OUT_OF_MEMORY(-102),
		ERROR_UNSUPPORTED_FEATURE(-103),
		FATAL_ERROR_TERMINATION_NECESSARY(-104),
		ERROR_FROM_SYSTEM_FUNCTION(-105),
		ERROR_NOT_IMPLEMENTED(-106),


		//IO Errors
		ERROR_FILE_OPEN_FAIL(-200),
		ERROR_UNEXPECTED_EOF(-201),
		ERROR_WRITE_FAIL(-202),
		ERROR_READ_FAIL(-203),
		ERROR_IO(-204),
		ERROR_PATH_PTR_NULL(-205),
		ERROR_UNKNOWN_PARAMETER(-206),
		@Deprecated
		ERROR_PARAM_IS_UNKNOWN(-206),

		// general codec errors
		ERROR_UNKNOWN_CODEC(-207),
		ERROR_VALUE_EXPECTED(-208),
		ERROR_VALUE_WRONG(-209),

		// BMP codec
		ERROR_BMP_NO_SIGNATURE(-210),
		ERROR_BMP_FAILURE(-211),

		// JPEG codec
		ERROR_JPEG_NO_SIGNATURE(-220),
		ERROR_JPEG_FAILURE(-221),
		ERROR_JPEG_WRONG_COLORSPACE(-222),
		ERROR_JPEG_QUALITY_OUTOFRANGE(-223),
		ERROR_JPEG_SMOOTHING_OUTOFRANGE(-224),

		// PNG codec
		ERROR_PNG_NO_SIGNATURE(-230),
		ERROR_PNG_FAILURE(-231),

		// TIFF codec
		ERROR_TIFF_NO_SIGNATURE(-240),
		ERROR_TIFF_FAILURE(-241),
		ERROR_TIFF_WRONG_COLORSPACE(-242),
		ERROR_TIFF_QUALITY_OUTOFRANGE(-243),
		ERROR_TIFF_PREDICTOR_OUTOFRANGE(-244),
		ERROR_TIFF_COMPRESSMODE_UNKNOWN(-245),

		// WSQ codec
		ERROR_WSQ_NO_CODEC(-250),
		ERROR_WSQ_FAILURE(-251),
		ERROR_WSQ_WRONG_VERSION(-252),
		ERROR_WSQ_GRAYSCALE_ONLY(-253),
		ERROR_WSQ_RATIO_OUTOFRANGE(-254),
		ERROR_WSQ_CURRUPT_DATA(-255),

		// Lura codec
		ERROR_LURA_NO_CODEC(-260),
		ERROR_LURA_NO_SIGNATURE(-261),
		ERROR_LURA_FAILURE(-262),
		ERROR_LURA_WRONG_COLORSPACE(-263),

		// JPEG2000 codec
		@Deprecated
		ERROR_JPEG2000_UNSUPORTED(-270),
		@Deprecated
		ERROR_JPEG2000_NO_SIGNATURE(-271),
		@Deprecated
		ERROR_JPEG2000_FAILURE(-272),
		@Deprecated
		ERROR_JPEG2000_PARAMETER(-273),
		@Deprecated
		ERROR_JPEG2000_WRONG_COLORSPACE(-274),

		//errors for OnCard matching
		ERROR_ONCARDMATCHING_NOT_A_FINGER_BIT(-301),
		ERROR_ONCARDMATCHING_FORMAT_OWNER_MISSING(-302),
		ERROR_ONCARDMATCHING_FORMAT_TYPE_MISSING(-303),
		ERROR_ONCARDMATCHING_OID_MISSING(-304),
		ERROR_ONCARDMATCHING_OID_UNKNOWN(-305),
		ERROR_ONCARDMATCHING_FORMAT_IS_NOT_SUPPORTED(-306),
		ERROR_ONCARDMATCHING_TAG_UNKNOWN(-307),


		// BlueBox
		ERROR_BLUEBOX_NO_COLORIMAGE(-401),
		ERROR_BLUEBOX_TEMPLATE_OPEN_FAIL(-402),//Template has a wrong structure
		ERROR_BLUEBOX_SOURCE_IMAGE_EMPTY(-403),//Blue Box not initialized
		ERROR_BLUEBOX_DOCUMENT_IMAGE_EMPTY(-404),//Blue Box not initialized
		ERROR_BLUEBOX_MASK_IMAGE_EMPTY(-405),//Mask not initialized
		ERROR_BLUEBOX_ALPHA_IMAGE_EMPTY(-406),
		ERROR_BLUEBOX_IMAGE_DIMENSIONS_DIFFERENT(-407),// A document and photo must have the same dimensions
		ERROR_BLUEBOX_INSERTION_COORDINATES_OUTOFRANGE(-408),//Coordinates are out of Document Box bounds
		ERROR_BLUEBOX_TEMPLATE_MATCH_FAIL(-409),
		ERROR_BLUEBOX_MASK_FAIL(-410),
		//CDSDK

		CDSDK_ERROR_INTERNAL(-420),
		CDSDK_INVALID_PARAMETER(-421),
		CDSDK_MEM_FREE_FAILED(-422),
		CDSDK_MEM_ALLOC_FAILED(-423),
		CDSDK_NOT_INITIALIZED(-424),
		CDSDK_CAMERA_NOT_OPEN(-425),
		CDSDK_CAMERA_OPEN(-426),
		CDSDK_CAMERA_NOT_FOUND(-427),
		CDSDK_CAMERA_NOT_SUPPORTED(-428),
		CDSDK_VIEWFINDER_NOT_SUPPORTED(-429),
		CDSDK_VIEWFINDER_NOT_OPEN(-430),
		CDSDK_CAMERA_NOT_RELEASED(-431),
		CDSDK_CAMERA_RELEASE_CANCELLED(-432),
		CDSDK_UNSUPPORTED_DATA_FORMAT(-433),
		CDSDK_NO_VAILID_IMAGE_IN_BUFFER(-434),
		CDSDK_PROPERTY_NOT_SUPPORTED(-435),
		CDSDK_INITIALIZED(-436),

		//Advanced Imaging

		ERROR_ADVANCEDIMAGING_COMMAND_UNKNOWN(-501),
		ERROR_ADVANCEDIMAGING_IMAGE_UNKNOWN(-502),
		ERROR_ADVANCEDIMAGING_PARAMETERS(-503),
		ERROR_ADVANCEDIMAGING_PROCESSING(-504),
		ERROR_ADVANCEDIMAGING_READSCRIPT(-505),
		ERROR_ADVANCEDIMAGING_SCRIPTCONTENT(-506),

		//Calibration
		ERROR_CALIBRATE_FAILED_TO_GENERATE(-600),
		ERROR_DEVICE_AUTHORIZATION_CODE(-601),

		//FingerLibErrors

		ERROR_BAD_POINTER(-701),
		ERROR_SIZE_TOO_SMALL(-702),
		ERROR_BAD_FINGER_NUMBER(-703),

		ERROR_BAD_CAST(-704),
		ERROR_BAD_POINTER_ALIGN4(-705),
		ERROR_BAD_POINTER_ALIGN8(-706),
		ERROR_BAD_POINTER_ALIGN16(-707),
		ERROR_BAD_POINTER_ALIGN32(-708),

		ERROR_LATENT_FINGERPOSITION_ALREADY_SET(-710),
		ERROR_LATENT_FINGERPOSITION_NOT_FOUND(-711),

		ERROR_NO_ENTRY_FOR_GIVEN_CELL(-720),
		ERROR_STD_EXCEPTION(-721),
		ERROR_UNKNOWN_EXCEPTION(-722),
		ERROR_NO_LATENT_FINGER_GIVEN_FOR_LATENT_MATCHING(-723),
		ERROR_NO_LICENCE_INSTALLED(-724),		
		ERROR_VERSION(-725),

		// LD errors
		ERROR_LD_FINGERPRINT_TOO_SMALL(-768),
		ERROR_LD_NO_FINGERPRINT_IN_LOWER_AREA(-769),
		ERROR_LD_FINGER_PLACED_SKEWLY(-770),

		ERROR_LD_VIDEO_FRAME_INFO_ID_INVALID(-798),
		ERROR_LD_ILLUMINATION_TOO_HIGH(-799),


		//  Errors on rolled capturing (RC)
		ERROR_ROLLED_SHIFTED(-801),
		ERROR_ROLLED_TOO_FAST(-802),
		ERROR_ROLLED_BACKROLL(-803),
		ERROR_ROLLED_ROTATED(-804),
		ERROR_ROLLED_SIZE_TOO_SMALL(-805),

		// ICAO libary
		ERROR_ICAO_NO_RESULT_IMAGE_AVAILABLE(-817),
		ERROR_ICAO_NO_FACE_POINTS_AVAILABLE(-818),
		ERROR_ICAO_INTERNAL_IMAGE_NULL(-819),
		ERROR_ICAO_INTERNAL_VALUE_OUT_OF_RANGE(-820),
		ERROR_ICAO_INTERNAL_DEPENDENCY_LOAD_FAILED(-821),

		ERROR_FR_NO_SUBJECT_FOUND(-830),

		ERROR_FR_INVALID_TEMPLATE(-831),

		ERROR_FR_NO_EYES_FOUND(-832),

		ERROR_FR_NON_MATCHING_TEMPLATE_FORMAT(-833),

		ERROR_DLL_LOAD_FAILED(-841),

		ERROR_OUT_OF_IMAGE_BOUNDS(-842),

		ERROR_FD_NO_SUBJECT_FOUND(-851),

		ERROR_FD_TOO_MANY_SUBJECTS_FOUND(-852),

		ERROR_INVALID_CAST(-950),

		ERROR_UNKNOWN_COMMAND(-951);


        private final int value;

        private ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        /**
         * Overloads Object.equals rather than overriding it, so it applies only to int arguments.
         */
        public boolean equals(int value){
            return this.value==value;

        }

        /**
         * Linear scan in declaration order. The first matching constant wins, and an unknown
         * negative value such as -999 returns ERROR_UNSPECIFIED_INTERNAL, still an error.
         */
        public static ErrorCode fromInt(int value) {
            ErrorCode[] ec = values();
            for (int i=0;i<ec.length;i++){
                if (ec[i].equals(value))
                {
                    return ec[i];
                }}
            return value < 0 ? ErrorCode.ERROR_UNSPECIFIED_INTERNAL : ErrorCode.SUCCESS;
        }
    }

}
