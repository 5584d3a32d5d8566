package com.renleza;

/**
 * Native skin analysis from the msa library. Callers size dst to match src.
 */
public class imageProcess {

	//영상 처리 초기화 함수
	static public native void initYUVTable();
	
	//색소 분석 함수
	//src : 영상 크기(width*height 인 8bit 영상)
	//dst : 결과 영상 저장 위한 byte형 배열
	//return : 분석결과
	static public native int anayzePigmentation(byte[] src, byte[] dst, int width, int height);
	
	//모공 분석 함수
	//src : YUV 420SP 형태의 배열 Y(width*height), U(height), V(height) 크기
	//dst : src와 같은 크기의 byte형 배열
	//return : 분석결과
	static public native int anayzePores(byte[] src, byte[] dst, int width, int height, int left, int top, int right, int bottom);
	
	//홍반 분석 함수
	//src : YUV 420SP 형태의 배열 Y(width*height), U(height), V(height) 크기
	//dst : src와 같은 크기의 byte형 배열
	//return : 분석결과
	static public native int anayzePorphyrins(byte[] src, byte[] dst, int width, int height, int left, int top, int right, int bottom);
	
	static public native int anayzeRoughness(byte[] src, byte[] dst, int width, int height);
	
	static public native int anayzeSebum(byte[] src, byte[] dst, int width, int height);
	
	static public native int anayzeSkinColor(byte[] src, int width, int height);
	
	static public native int anayzeSquama(byte[] src, byte[] dst, int width, int height);
	
	static public native int anayzeWrinkle(byte[] src, byte[] dst, int width, int height, int left, int top, int right, int bottom);

	static
	{
		System.loadLibrary("msa");
	}
}
