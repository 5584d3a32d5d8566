package com.renleza;

/**
 * Screen metrics shared app-wide; zero until something assigns them.
 */
class Resolution {
	public static int width;		//!< 화면의 가로 크기
	public static int height;		//!< 화면의 세로 크기
	public static float scaledDensity;
}
