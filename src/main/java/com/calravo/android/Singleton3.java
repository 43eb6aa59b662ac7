package com.calravo.android;

public class Singleton3 {

	/** instance of class */
	private static Singleton3 uniqInstance;

	/** Constructor declared as private */
	private Singleton3() {
	}

	/** Here we are creating new instance of class when needed. */
	public static synchronized Singleton3 getInstance() {
		// Created on the first call. The method is synchronized, so concurrent first calls share
		// one instance.
		if (uniqInstance == null) {
			// We are creating new instance since instance is null
			uniqInstance = new Singleton3();
		}
		return uniqInstance;
	}

	/** methods of singleton class can go here. */
	public void getHomeFeed() {

	}
}
