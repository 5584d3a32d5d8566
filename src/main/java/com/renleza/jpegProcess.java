package com.renleza;

/**
 * Native JPEG decoding, loaded from the jpegd library.
 */
public class jpegProcess {

	//JPEG decoder
	//return : RGB raw data
	static public native byte[] jpegDecode(String path);
	
	static 
	{
		System.loadLibrary("jpegd");
	}
	
}
