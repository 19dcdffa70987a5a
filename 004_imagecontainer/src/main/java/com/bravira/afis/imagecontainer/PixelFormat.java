package com.bravira.afis.imagecontainer;

/*! Pixel format holds the number of channels per pixel and their order. Pixels are stored interleaved. Minimum stride is m_PixelWidth*channels*sizeof(PixelType). Additional bytes of the stride at the end of a line shall be ignored.
*/
public enum PixelFormat {
   None(0),
    Gray(1),
    BGR(2),
    BGRA(3),
    /**
     * Codes are native values, not ordinals; Spectrum is 8.
     */
    Spectrum(8);

    private int valuePixelFormat;

    PixelFormat(int value) {
        this.valuePixelFormat = value;
    }
    public int getValue() {
        return this.valuePixelFormat;
    }

    public boolean equals(int value) {
        return this.valuePixelFormat == value;
    }

    /**
     * An unknown code falls back to None, the first declared constant, so callers cannot tell it
     * apart from a real None.
     */
    public static PixelFormat fromValue(int value) {
        for (PixelFormat r : PixelFormat.values())
            if (r.equals(value))
                return r;
        return (PixelFormat.values())[0];
    }

};
