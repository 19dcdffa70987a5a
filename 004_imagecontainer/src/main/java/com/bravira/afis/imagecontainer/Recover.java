package com.bravira.afis.imagecontainer;

/*! Configuration for recover behavior.
*/
public enum Recover {
    /*! \brief No recover behavior */
        Off(0),
        /*! \brief Recover behavior on */
        On(1),
        /*! \brief Default recover behavior, dependency on data format and position type */
        Default(2);

    private int valueRecover;

    Recover(int value) {
        this.valueRecover = value;
    }
    public int getValue() {
        return this.valueRecover;
    }

    /**
     * This overloads equals with an int argument and does not override Object.equals.
     */
    public boolean equals(int value) {
        return this.valueRecover == value;
    }

    /**
     * An unknown code falls back to Off, the first declared constant, so an unrecognised value
     * disables recovery.
     */
    public static Recover fromValue(int value) {
        for (Recover r : Recover.values())
            if (r.equals(value))
                return r;
        return (Recover.values())[0];
    }

};
