package com.calravo.android;

public class Settings {
	//Application Settings
	public static final String applicationDomain = "https://app.example/api/";
}
