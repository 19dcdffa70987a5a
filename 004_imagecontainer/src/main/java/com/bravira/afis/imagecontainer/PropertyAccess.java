/*
 * Maps integer codes 0 to 3 to property access modes; eInOut's 3 equals eIn's 1 plus eOut's 2.
 */
package com.bravira.afis.imagecontainer;

/*! Defines for property access
*/
public enum PropertyAccess {
   eNone(0),
    eIn(1),
    eOut(2),
    eInOut(3);

    private int valuePropertyAccess;

    PropertyAccess(int value) {
        this.valuePropertyAccess = value;
    }
    public int getValue() {
        return this.valuePropertyAccess;
    }

    public boolean equals(int value) {
        return this.valuePropertyAccess == value;
    }

    public static PropertyAccess fromValue(int value) {
        for (PropertyAccess r : PropertyAccess.values())
            if (r.equals(value))
                return r;
        // Any unmatched code, such as 5, yields eNone, the first constant.
        return (PropertyAccess.values())[0];
    }

};
