package com.calravo.android;

public class Settings {
	//Application Settings (the system properties point them elsewhere; the given addresses stay the defaults)
	public static final String applicationDomain = System.getProperty("peep.api.domain", "https://app.example/api/");
	public static final String photoUploadURL = System.getProperty("peep.photo.upload", "https://photos.example/api/uploadprofilephoto/");
}
