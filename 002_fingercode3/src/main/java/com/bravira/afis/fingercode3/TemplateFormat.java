package com.bravira.afis.fingercode3;

/**
 * Supported template formats.
 * @warning Warning, these formats are not supported by every functionality yet. In most cases the native (V10.x), ISO-FMR, ISO-FIR and ANSI-FIR formats work.
 * @brief Possible template formats to use.
 */
public enum TemplateFormat
{
	/** Native (V10.x) template format for fingerprints. */
	Bravira("Bravira"), /** ISO-FMR template format for fingerprints. */
	/**
	 * Each string is sent as-is to the native Format property and must match what the native side
	 * expects exactly. Changing the text breaks the round trip through fromValue.
	 */
	ISO19794_2_2005("ISO/IEC 19794-2:2005"), /** ANSI-FMR template format for fingerprints. */
	ANSI378_2004("ANSI INCITS 378-2004"), /** MINEX A biometric template format for fingerprints. */
	MINEX_Min_A("MINEX Min:A"), /** ISO-FIR Plain Thumb template format for fingerprints. */
	ISO19794_2_2005_0001("ISO/IEC 19794-2:2005:0001"), /** ISO-FIR Plain Left Index template format for fingerprints. */
	ISO19794_2_2005_0002("ISO/IEC 19794-2:2005:0002"), /** ISO-FIR Plain Left Middle template format for fingerprints. */
	ISO19794_2_2005_0003("ISO/IEC 19794-2:2005:0003"), /** ISO-FIR Plain Left Ring template format for fingerprints. */
	ISO19794_2_2005_0004("ISO/IEC 19794-2:2005:0004"), /** ISO-FIR Plain Left Little template format for fingerprints. */
	ISO19794_2_2005_0005("ISO/IEC 19794-2:2005:0005"), /** ISO-FIR Plain Right Index template format for fingerprints. */
	ISO19794_2_2005_0006("ISO/IEC 19794-2:2005:0006"), /** ISO-FIR Plain Right Thumb template format for fingerprints. */
	ISO19794_2_2005_0019("ISO/IEC 19794-2:2005:0019"), /** ISO-FIR Rolled Thumb template format for fingerprints. */
	ISO19794_2_2005_001A("ISO/IEC 19794-2:2005:001A"), /** ISO-FIR Plain Left-Right Thumb template format for fingerprints. */
	ISO19794_2_2005_001B("ISO/IEC 19794-2:2005:001B"), /** ISO-FIR Plain Right-Left Thumb template format for fingerprints. */
	ISO19794_2_2005_001C("ISO/IEC 19794-2:2005:001C"), /** SmartMatch template format. */
	/**
	 * Bravira must stay the first entry, because fromValue falls back to values()[0].
	 */
	BraviraMatchOnCardSmartMatch("BraviraMatchOnCardSmartMatch");
	private String valueTemplateFormat;
	private TemplateFormat(String value) {valueTemplateFormat=value;};
	public String getValue() { return valueTemplateFormat; };
	/**
	 * The reference check is tried first. A null argument yields false, since the stored value is
	 * never null.
	 */
	public boolean equals(String value) { return (valueTemplateFormat==value) || valueTemplateFormat.equals(value); };
	public static TemplateFormat fromValue(String value) {
		for (TemplateFormat entry : values())
			if (entry.equals(value))
				return entry;
		// Unknown or null strings map to Bravira, so an unrecognised format cannot be told apart
		// from the native format.
		return values()[0];
	}
}
