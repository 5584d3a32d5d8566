package com.renleza;

/**
 * Native routines from the make3d library, loaded once when the class is first used.
 */
public class data3d {

	//3D data 생성 함수
	//src : 영상 크기(width*height 인 8bit 영상)
	//retrun : 0 성공, -1 실패
	static public native int make(byte[] src, byte[] dst, int width, int height, int fixedwidth, int fixedheight, float scaleX, float scaleY);
	
	static public native void scaledown(byte[] src, byte[] dst, int width, int height, int factor);
	
	static 
	{
		System.loadLibrary("make3d");
	}
	
}
