/*
 * Maps one row of the customer table into public fields, and holds static state about the
 * currently selected customer that other screens read. The string constants are the table's column
 * names, and the constructor uses them to find each column in a cursor. Construction with a null
 * cursor gives an empty record, which callers fill in before saving.
 */
package com.renleza;

import android.database.Cursor;

public class CustomerInfo {

	public static final String	TABLE					= "customer";

	public static final String  ID						= "_id";
	public static final String	NAME					= "name";				// 氏名
	public static final String	SEX						= "sex";				// 性別
	public static final String	ADDRESS					= "address";			// 住所
	public static final String	PHONE					= "phone";				// 電話番号
	public static final String	EMAIL					= "email";				// E-Mailアドレス
	public static final String	BIRTHDAY				= "birthday";			// 生年月日
	public static final String	COMMENTS				= "comments";			// コメント
	public static final String	CREATE_DATE				= "create_date";		// 新規作成日時
	public static final String	LAST_VISITED			= "last_visited";		// 最終来店日時

	/**
	 * Stays -1 when built from a null cursor, which marks a record that has not been loaded from a
	 * row.
	 */
	public int				mId							= -1;
	public String			mName;
	public String			mSex;
	public String			mAddress;
	public String			mPhone;
	public String			mEmail;
	public String			mBirthday;
	public String			mComments;
	public String			mCreateTime;
	public String			mLastVisitedTime;

	/**
	 * -1 means no customer is selected: CustomerInfo_Activity then inserts a new row, and for any
	 * value of 0 or more it loads and updates that row.
	 */
	public static int		SEL_CUSTOMER_ID			= -1;
	public static String	SEL_CUSTOMER_INFO;
	public static boolean	SEL_CUSTOMER_FEMALE;
	public static int		SEL_CUSTOMER_AGE		= 0;
	
	/**
	 * The cursor must already be positioned on a row that has every listed column. Passing null
	 * skips all reads, leaving mId at -1 and the strings null.
	 */
	public CustomerInfo(Cursor cur) {
		if (cur != null) {
			mId = cur.getInt(cur.getColumnIndex(ID));
			mName  = cur.getString(cur.getColumnIndex(NAME));
			mSex  = cur.getString(cur.getColumnIndex(SEX));
			mAddress  = cur.getString(cur.getColumnIndex(ADDRESS));
			mPhone  = cur.getString(cur.getColumnIndex(PHONE));
			mEmail  = cur.getString(cur.getColumnIndex(EMAIL));
			mBirthday  = cur.getString(cur.getColumnIndex(BIRTHDAY));
			mComments  = cur.getString(cur.getColumnIndex(COMMENTS));
			mCreateTime  = cur.getString(cur.getColumnIndex(CREATE_DATE));
			mLastVisitedTime  = cur.getString(cur.getColumnIndex(LAST_VISITED));
		}
	}
	
}
