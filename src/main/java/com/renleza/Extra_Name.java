/*
 * Holds the string keys used to pass values between activities as Intent extras.
 */
package com.renleza;

class Extra_Name {
	public static final String MODE = "Mode";			// 測定モード
	public static final String CUSTOMER_NAME = "Name";	// 顧客名
	public static final String PAGE = "Page";			// 測定画面のページ
	public static final String CUTOMER_AGE = "Age";		// 顧客年齢
	public static final String VALUE = "Value";			// 測定結果値
	
	public static final String CONNECT = "Monnect";		// 接続

}
