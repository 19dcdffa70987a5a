package com.bravira.afis.nistqualitycheck;

/**
 * Container for Android resource IDs.
 */
public final class R {

    // it makes no sense to create R instance
    private R() {}

    /**
     * String resource IDs.
     */
    public static final class string {

        private string() {}

        /**
         * Application name resource ID
         */
        static public int app_name = 0;
    }

}
