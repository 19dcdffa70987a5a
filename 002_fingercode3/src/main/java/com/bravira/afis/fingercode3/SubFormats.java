/*
 * Maps sub format strings to enum constants and back.
 */
package com.bravira.afis.fingercode3;

/**
 * @brief Possible template sub formats to use.
 */
public enum SubFormats
{
	Default("Default"),
	Stripped("Stripped");
	private String valueSubFormats;
	private SubFormats(String value) {valueSubFormats=value;};
	public String getValue() { return valueSubFormats; };
	/**
	 * The reference check runs first, and a null argument yields false rather than throwing.
	 */
	public boolean equals(String value) { return (valueSubFormats==value) || valueSubFormats.equals(value); };
	public static SubFormats fromValue(String value) {
		for (SubFormats entry : values())
			if (entry.equals(value))
				return entry;
		// Unknown or null strings fall back to Default.
		return values()[0];
	}
}
