package com.bravira.afis.imagecontainer;

/*! Defines for property data type in use
*/
public enum PropertyType {
    
    /* int64_t, */
    eLong(0), 
    
    /*double, */
    eDouble(1),
    
    /*char*, */
    eString(2),
    
    /* UInt32, */
    eEnum(3),   // UInt32, but should be handled/displayed as enumeration
    
    /* uint8_t*, size_t */
    eBlob(4), // uint8_t*
    
    /* handle, */
    eHandle(5),
    
    /* void*, */
    ePointer(6);

    private int valuePropertyType;

    PropertyType(int value) {
        this.valuePropertyType = value;
    }
    public int getValue() {
        return this.valuePropertyType;
    }

    /**
     * This overloads equals with an int argument and does not override Object.equals.
     */
    public boolean equals(int value) {
        return this.valuePropertyType == value;
    }

    /**
     * An unknown code returns eLong, the first declared constant, so it cannot be told apart from
     * a real eLong.
     */
    public static PropertyType fromValue(int value) {
        for (PropertyType r : PropertyType.values())
            if (r.equals(value))
                return r;
        return (PropertyType.values())[0];
    }

};
