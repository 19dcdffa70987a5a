/*
 * Maps native log level integers 0 to 3 to enum constants and back.
 */
package com.bravira.afis.fingercode3;

/**
 * @brief Message types
 */
public enum LogLevel
{
	LogError(0),
	LogWarning(1),
	LogInfo(2),
	LogDebug(3);
	private int valueLogLevel;
	private LogLevel(int value) {valueLogLevel=value;};
	public int getValue() { return valueLogLevel; };
	public boolean equals(int value) { return (valueLogLevel==value); };
	public static LogLevel fromValue(int value) {
		for (LogLevel entry : values())
			if (entry.equals(value))
				return entry;
		// Any unmatched integer, such as 7, falls back to LogError, the first entry.
		return values()[0];
	}
}
