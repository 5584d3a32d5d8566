/*
 * Two distinct integer request codes, valued one and two.
 */
package com.renleza;

class Request_Code{
	public static final int REQ_NEW_CUSTOMER = 1;
	public static final int REQ_MEASUR = 2;
}
