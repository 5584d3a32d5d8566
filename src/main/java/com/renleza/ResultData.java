/*
 * Holds one result_data row: customer id, measure date and seven integer scores, each -1 until
 * set. The constructor fills fields from the cursor's current row by column name; setValue and
 * getValue address the scores through one shared mode index.
 */
package com.renleza;

import android.database.Cursor;

public class ResultData {

	public int mId;
	public int mCustID = -1;
	public String mMeasureDate;
	public int mTexture = -1;
	public int mPigmentation = -1;
	public int mPore = -1;
	public int mWrinkle = -1;
	public int mColor = -1;
	public int mKeratin = -1;
	public int mSebum = -1;

	/**
	 * Reads whichever row the cursor is positioned on; with a null cursor mId stays 0,
	 * mMeasureDate null and the other fields -1.
	 */
	public ResultData(Cursor c) {
		if (c != null) {
			mId = c.getInt(c.getColumnIndex(ID));
			mCustID = c.getInt(c.getColumnIndex(CUST_ID));
			mMeasureDate = c.getString(c.getColumnIndex(MEASURE_DATE));
			mTexture = c.getInt(c.getColumnIndex(TEXTURE));
			mPigmentation = c.getInt(c.getColumnIndex(PIGMENTATION));
			mPore = c.getInt(c.getColumnIndex(PORE));
			mWrinkle = c.getInt(c.getColumnIndex(WRINKLE));
			mColor = c.getInt(c.getColumnIndex(COLOR));
			mKeratin = c.getInt(c.getColumnIndex(KERATIN));
			mSebum = c.getInt(c.getColumnIndex(SEBUM));
		}
	}
	
	// mode: 0 texture, 1 pigmentation, 2 sebum, 3 color, 4 keratin, 5 pore, 6 wrinkle
	public void setValue(int mode, int value) {
		// Modes outside 0 to 6 match no case and change nothing.
		switch (mode) {
		case 0:
			mTexture = value;
			break;

		case 1:
			mPigmentation = value;
			break;

		case 5:
			mPore = value;
			break;

		case 6:
			mWrinkle = value;
			break;

		case 2:
			mSebum = value;
			break;

		case 4:
			mKeratin = value;
			break;

		case 3:
			mColor = value;
			break;
		}
	}

	public int getValue(int mode) {
		// Starts at -1 so an unknown mode, e.g. 7, returns the same value as an unset score.
		int value = -1;
		switch (mode) {
		case 0:
			value = mTexture;
			break;

		case 1:
			value = mPigmentation;
			break;
		case 5:
			value = mPore;
			break;

		case 6:
			value = mWrinkle;
			break;

		case 2:
			value = mSebum;
			break;

		case 4:
			value = mKeratin;
			break;

		case 3:
			value = mColor;
			break;
		}
		
		return value;
	}
	
	/**
	 * Column names the constructor looks up; TABLE names the table.
	 */
	public static final String ID = "_id";
	public static final String TABLE = "result_data";
	public static final String CUST_ID = "cust_id";
	public static final String MEASURE_DATE = "measure_date";
	public static final String TEXTURE = "texture";
	public static final String PIGMENTATION = "pigmentation";
	public static final String PORE = "pore";
	public static final String WRINKLE = "wrinkle";
	public static final String COLOR = "color";
	public static final String KERATIN = "keratin";
	public static final String SEBUM = "sebum";

}
