/*
 * Holds one process-wide flag that is set true while a connection is active.
 */
package com.renleza;

class MSSConnect {

	public static boolean	CONNECT = false;			// 接続中の場合はtrueにする
	
}
