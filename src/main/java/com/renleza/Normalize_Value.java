/*
 * Holds a static table of eight rows of three ascending integers each.
 */
package com.renleza;

class Normalize_Value {
	public static int[][] normal_value = {
										{ 5, 300, 700 },
										{ 75, 94, 99 },
										{ 0, 7, 30 },
										{ 33, 63, 84 },
										{ 1, 40, 74 },
										{ 0, 50, 180 },
										{ 68, 81, 99 },
										{ 300, 3000, 12000 },
									};
}
