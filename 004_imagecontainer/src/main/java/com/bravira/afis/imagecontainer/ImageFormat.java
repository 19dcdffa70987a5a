package com.bravira.afis.imagecontainer;

/*! \brief Image file formats. */
public enum ImageFormat {
/*! \brief Unknown/invalid image format */
    Unknown(0),
/*! \brief BMP image file format */
    BMP(1),
/*! \brief JPEG image file format */
    Jpeg(2),
/*! \brief JPEG 2000 in file encapsulation format */
    Jpeg2000File(3),
/*! \brief JPEG 2000 codestream format */
    Jpeg2000Codestream(4),
/*! \brief PNG image file format */
    PNG(5),
/*! \brief WSQ image file format */
    WSQ(6);

    private int valueImageFormat;

    ImageFormat(int value) {
        this.valueImageFormat = value;
    }
    public int getValue() {
        return this.valueImageFormat;
    }

    /**
     * This overloads equals with an int argument and does not override Object.equals. It compares
     * the native code.
     */
    public boolean equals(int value) {
        return this.valueImageFormat == value;
    }

    /**
     * An unrecognised code falls back to values()[0], which is Unknown only because it is declared
     * first. Reordering the constants changes this fallback.
     */
    public static ImageFormat fromValue(int value) {
        for (ImageFormat r : ImageFormat.values())
            if (r.equals(value))
                return r;
        return (ImageFormat.values())[0];
    }

};
