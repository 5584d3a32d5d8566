/*
 * Result codes passed to setResult; Result_Activity returns RES_HOME.
 */
package com.renleza;

class Result_Code {
	public final static int RES_NEW_CUSTOMER = 4;
	public final static int RES_MEASUR = 5;
	public final static int RES_COMPLETE = 6;
	public final static int RES_HOME = 7;
}
