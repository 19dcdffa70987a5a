package com.bravira.afis.nistqualitycheck;

/**
 * Checked exception for failures reported by the native quality check library. It carries the
 * ErrorCode next to the message, so callers can branch on the code instead of parsing text.
 */
public class NistQualityCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant mirrors a native integer return code: 0 is success and failures are negative.
	 */
	public enum ErrorCode {
		SUCCESS(0), // OK

		ERROR_NOT_INITIALIZED(-2), // SDK not initialized
		ERROR_NO_LICENCE(-3), // SDK no licence. SDK initialized but not licenced.

		ERROR_BITMAP_BITCOUNT(-12), //> Invalid number of bits per pixel in the image
		ERROR_BITMAP_DIMENSION(-14), //> Dimension of the image unknown or out of bounds
		ERROR_BITMAP_CONTENT(-18), //> Wrong content in the image data

		ERROR_TEMPLATE_SIZE(-21), //> Buffer is too small; the needed size is written back

		ERROR_INVALID_HANDLE(-43), //> The specified handle does not store a valid value
		ERROR_INVALID_PARAMETER(-44), //> A passed parameter is not supported.

		ERROR_UNSPECIFIED_INTERNAL(-100), //> Unspecified SDK internal error
		ERROR_INTERNAL(-101), //> Internal function error
		ERROR_OUT_OF_MEMORY(-102), //> SDK Out of memory error

		ERROR_UNEXPECTED_EOF(-201), //> The image data ends early
		ERROR_UNKNOWN_CODEC(-207), //> The data is in no image format that can be decoded
		;

		private final int value;

		private ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An overload, not an override of Object.equals(Object). It compares only the numeric code.
		 */
		public boolean equals(int i) {
			return value == i;
		}

		/**
		 * A negative number with no constant converts to ERROR_UNSPECIFIED_INTERNAL, a positive one
		 * to SUCCESS.
		 */
		public static ErrorCode fromInt(int value) {
			for (ErrorCode code : ErrorCode.values())
				if (code.equals(value))
					return code;
			return value < 0 ? ERROR_UNSPECIFIED_INTERNAL : SUCCESS;
		}
	}

	private ErrorCode error;

	public ErrorCode getError() {
		return error;
	}

	public NistQualityCheckException(ErrorCode errorCode, String message) {
		super(message);
		error = errorCode;
	}
}
