/*
 * Global state for the signed-in user. The static identity fields are written at sign-in and read
 * by any code that acts on the user's behalf. setCurrency keeps currency and the formatting locale
 * in step, and locale starts as Locale.US so a formatter always has one.
 */
package com.calravo.android.components.models;

import java.util.Locale;

/**
 * The signed-in user, kept in static fields for the whole app. The login screens and SplashScreen
 * fill it; logout blanks it. locale drives every price format, so it always holds a value.
 */
public class User {

	public static String name;
	public static String username;
	/**
	 * Peep.sendRegistrationID treats a null or empty userid as no one signed in.
	 */
	public static String userid;
	public static String useruid;
	public static String facebookID;
	public static String facebookEmail;

	/**
	 * Currency code such as "USD"; set it through setCurrency so locale follows.
	 */
	public static String currency = "USD";

	/**
	 * Locale whose currency is the user's currency, read by NumberFormat.getCurrencyInstance.
	 */
	public static Locale locale = Locale.US;

	/**
	 * Sets currency and the locale that formats it. Known codes are USD EUR GBP JPY TRY CHF BRL
	 * RUB CAD (any case); any other code is stored as given and prices show in the US format.
	 */
	public static void setCurrency(String c) {
		// The code is stored before the locale is chosen, even when it is null.
		currency = c;

		if (c == null) {
			locale = Locale.US;
		} else if (c.equalsIgnoreCase("USD")) {
			locale = Locale.US;
		} else if (c.equalsIgnoreCase("EUR")) {
			locale = Locale.GERMANY;
		} else if (c.equalsIgnoreCase("GBP")) {
			locale = Locale.UK;
		} else if (c.equalsIgnoreCase("JPY")) {
			locale = Locale.JAPAN;
		} else if (c.equalsIgnoreCase("TRY")) {
			// Locales that have no platform constant are built from language and country codes,
			// such as tr with TR.
			locale = new Locale("tr", "TR");
		} else if (c.equalsIgnoreCase("CHF")) {
			locale = new Locale("de", "CH");
		} else if (c.equalsIgnoreCase("BRL")) {
			locale = new Locale("pt", "BR");
		} else if (c.equalsIgnoreCase("RUB")) {
			locale = new Locale("ru", "RU");
		} else if (c.equalsIgnoreCase("CAD")) {
			locale = Locale.CANADA;
		} else {
			locale = Locale.US;
		}
	}
}
