/*
 * Maps native log-level integers 0 to 3 to named constants; fromValue scans the constants and
 * falls back to LogError, the first, for any unmatched value such as 7.
 */
package com.bravira.afis.imagecontainer;

/*! Set log level
*/
public enum LogLevel {
       LogError(0),
       LogWarning(1),
       LogInfo(2),
       LogDebug(3);

    private int valueLogLevel;

    LogLevel(int value) {
        this.valueLogLevel = value;
    }
    public int getValue() {
        return this.valueLogLevel;
    }

    public boolean equals(int value) {
        return this.valueLogLevel == value;
    }

    public static LogLevel fromValue(int value) {
        for (LogLevel r : LogLevel.values())
            if (r.equals(value))
                return r;
        return (LogLevel.values())[0];
    }
}
