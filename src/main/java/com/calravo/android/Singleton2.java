/*
 * Holds one shared instance with a public string field; getInstance returns null until
 * initInstance has created it.
 */
package com.calravo.android;

public class Singleton2 
{
	private static Singleton2 instance = null;
	public String customVar;
	public static void initInstance()
	{
		if (instance == null) 
		{
			instance = new Singleton2();
		}
	}

	public static synchronized Singleton2 getInstance()
	{
		return instance;
	}

	private Singleton2() 
	{
	
		
	}

	public void customSingletonMethod ()
	{

	}
}
