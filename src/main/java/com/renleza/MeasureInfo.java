/*
 * Holds a shared count and a table of measurement names.
 */
package com.renleza;

class MeasureInfo {
	public static final int measure_count = 7;
	
	public static final String[] name = { "texture", "pigmentation", "sebum", "color", "keratin", "pore", "wrinkle", "porphyrin" };
}
