package com.bravira.afis.imagecontainer;

public final class R {
	private R() { }

    public static final class string {
    	private string() { }
    	public static int app_name;
    }
}
