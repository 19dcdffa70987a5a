package com.bravira.afis.imagecontainer;

/*! Usually, pixel type shall be UInt8. All other data types are only in use for NIST-MinutiaeSet-, LFS- and specific vendor application as this SDK does not do anything with these types.
*/
public enum PixelType {
    /**
     * Declaration order is not numeric order. The fallback in fromValue depends on Float32 being
     * listed first.
     */
    Float32(196),
    Float64(200),
    UInt8(1),
    Int8(129),
    UInt16(2),
    Int16(130),
    UInt32(4),
    Int32(132),
    Invalid(255);

    private int valuePixelType;

    PixelType(int value) {
        this.valuePixelType = value;
    }
    public int getValue() {
        return this.valuePixelType;
    }

    public boolean equals(int value) {
        return this.valuePixelType == value;
    }

    /**
     * An unknown code returns Float32, the first declared constant, not Invalid.
     */
    public static PixelType fromValue(int value) {
        for (PixelType r : PixelType.values())
            if (r.equals(value))
                return r;
        return (PixelType.values())[0];
    }

};
