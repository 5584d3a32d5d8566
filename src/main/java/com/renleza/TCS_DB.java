/*
 * Wraps one SQLite database file holding a customer table and a measurement-result table, with
 * columns named in CustomerInfo and ResultData. Callers open a path, run queries or writes, then
 * close; every query and write method except deleteAll returns -1 or null while no database is
 * open. Inserts and result updates stamp times as 14-digit yyyyMMddHHmmss strings, which formDate
 * turns back into readable text. Deleting a customer also deletes that customer's results, and
 * deleting a result removes its image files under skin_image on external storage.
 */
package com.renleza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class TCS_DB {

	private SQLiteDatabase mDB = null;
	
	/**
	 * Splits a 14-character stamp by position, so "yyyyMMddHHmmss" becomes "yyyy-MM-dd HH:mm:ss";
	 * a shorter string throws StringIndexOutOfBoundsException.
	 */
	public static String formDate(String strDate)
	{
		String strRet;
		strRet = String.format("%s-%s-%s %s:%s:%s", strDate.substring(0, 4), 
				strDate.substring(4, 6), 
				strDate.substring(6, 8), 
				strDate.substring(8, 10), 
				strDate.substring(10, 12), 
				strDate.substring(12, 14));
		
		return strRet;
	}

	public boolean open(String strDBFile) {
		
		if(strDBFile == null)
		{
			return false;
		}
			
		// An open handle is reused, so a second open with another path keeps the first file.
		// openDatabase reports failure by throwing SQLiteException, not by returning null.
		if(mDB == null)
		{
			mDB = SQLiteDatabase.openDatabase(strDBFile, null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		if(mDB != null)
		{
			return true;
		}
		
		return false;
		
	}
	
	public void close()
	{
		if(mDB != null)
		{
			 mDB.close();
		}
		
		mDB = null;
	}
	
	/**
	 * Name, birthday, phone and sex are required: if any is null, -1 comes back and no row is
	 * written. Address, email and comments are optional. Returns the new row id from insert, or
	 * -1.
	 */
	public long insertCustomer(CustomerInfo customer)
	{
		long id = -1;
		
		if(mDB == null)
		{
			return id;
		}
		
		ContentValues initialValues = new ContentValues();
		
		 if(customer.mName != null)
		 {
			 initialValues.put(CustomerInfo.NAME, customer.mName);
		 }
		 else
		 {
			 return id;
		 }

		 if(customer.mBirthday != null)
		 {
			 initialValues.put(CustomerInfo.BIRTHDAY, customer.mBirthday);
		 }
		 else
		 {
			 return id;
		 }
		 
		 if(customer.mPhone != null)
		 {
			 initialValues.put(CustomerInfo.PHONE, customer.mPhone);
		 }
		 else
		 {
			 return id;
		 }

		 if(customer.mSex != null)
		 {
			 initialValues.put(CustomerInfo.SEX, customer.mSex);
		 }
		 else
		 {
			 return id;
		 }	 

		 // Creation and last-visit times get the same stamp; SimpleDateFormat uses the device's
		 // default time zone.
		 long millis = System.currentTimeMillis();
		 Date sysDate = new Date(millis);
		 
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		 
		 initialValues.put(CustomerInfo.CREATE_DATE, dateFormat.format(sysDate));	
		 initialValues.put(CustomerInfo.LAST_VISITED, dateFormat.format(sysDate));
		 
		 if (customer.mAddress != null)
		 {
			 initialValues.put(CustomerInfo.ADDRESS, customer.mAddress);
		 }
		 
		 if(customer.mEmail != null)
		 {
			 initialValues.put(CustomerInfo.EMAIL, customer.mEmail);
		 }
		 
		 if (customer.mComments != null)
		 {
			 initialValues.put(CustomerInfo.COMMENTS, customer.mComments);
		 }

		 id = mDB.insert(CustomerInfo.TABLE, null, initialValues);
		
		return id;
	}
	
	
	public Cursor searchCustomerByName(String strName)
	{
		if(mDB == null || strName == null)
		{
			return null;
		}
		
		// Matches a substring: "%" is added on both sides and the value is bound as an argument. A
		// "%" or "_" typed by the user also acts as a wildcard. The caller must close the returned
		// cursor.
		String query = CustomerInfo.NAME + " like ?";
		
		Cursor mCursor = mDB.query(CustomerInfo.TABLE, null, query, new String[] { "%" + strName + "%" }, null, null, null);
		
		return mCursor;		
	}
	
	public Cursor searchCustomerByPhone(String strPhone)
	{
		if(mDB == null || strPhone == null)
		{
			return null;
		}
		
		String query = CustomerInfo.PHONE + " like ?";
				
		Cursor mCursor = mDB.query(CustomerInfo.TABLE, null, query, new String[] { "%" + strPhone + "%" }, null, null, null);
		
		return mCursor;	
	}
	
	public Cursor searchCustomerById(long id)
	{
		if(mDB == null || id < 0)
		{
			return null;
		}
		
		// A negative id returns null before any query; the long id is written straight into the
		// WHERE clause.
		String query = CustomerInfo.ID + "==" + String.valueOf(id);
		
		Cursor mCursor = mDB.query(CustomerInfo.TABLE, null, query, null, null, null, null);
		
		return mCursor;
	}
	
	public Cursor getAllCustomers()
	{
		Cursor mCursor = null;
		
		if(mDB != null)
		{
			mCursor = mDB.query(CustomerInfo.TABLE, null, null, null, null, null, null);
		}
		return mCursor;
	}
	
	public int updateCustomer(CustomerInfo customer)
	{
		
		int count = -1;
		
		// customer must not be null. Only non-null fields are written, and the creation date is
		// never changed. Returns the number of rows changed, or -1 when there is nothing to write.
		if(mDB == null || customer.mId < 0)
		{
			return count;
		}
		
		ContentValues args = new ContentValues();
		
		if(customer.mName != null)
		{			
			args.put(CustomerInfo.NAME, customer.mName);				
		}
				
		if (customer.mSex != null)
		{
			args.put(CustomerInfo.SEX, customer.mSex);				
		}
		
		if (customer.mAddress != null)
		{
			args.put(CustomerInfo.ADDRESS, customer.mAddress);
		}
		
		if(customer.mPhone != null)
		{
			args.put(CustomerInfo.PHONE, customer.mPhone);
		}
		
		if(customer.mEmail != null)
		{
			args.put(CustomerInfo.EMAIL, customer.mEmail);
		}
		
		if(customer.mBirthday != null)
		{
			args.put(CustomerInfo.BIRTHDAY, customer.mBirthday);
		}
		
		if(customer.mComments != null)
		{
			args.put(CustomerInfo.COMMENTS, customer.mComments);
		}			 
		
		if(customer.mLastVisitedTime != null)
		{
			args.put(CustomerInfo.LAST_VISITED, customer.mLastVisitedTime);		
		}
		
		if(args.size() > 0)
		{
			String query = CustomerInfo.ID + "==" + String.valueOf(customer.mId);
			count = mDB.update(CustomerInfo.TABLE, args, query, null);
		}	
		
		return count;
	 }
	
	public int deleteCustomer(long id)
	{
		
		int deleteTableRow = -1;
		
		if(mDB != null && id >= 0)
		{
			String query = CustomerInfo.ID + "==" + String.valueOf(id);
			deleteTableRow = mDB.delete(CustomerInfo.TABLE, query, null);
			
			// Deletes the customer's results, and resets the selection only when rows were
			// found.
			Cursor cur = searchResultByCustId(id);
			
			if(cur.moveToFirst())
			{
				do
				{
					// Each row is turned into a ResultData only to read its id for
					// deleteResultData, which removes both files and the row.
					ResultData result = new ResultData(cur);
					deleteResultData(result.mId);
				}while(cur.moveToNext());	
			
				
				CustomerInfo.SEL_CUSTOMER_ID = -1;
			}
			cur.close();
		}
				
		return deleteTableRow;
	}
	
	public long insertResultData(ResultData result)
	{
		long id = -1;
		
		if(mDB == null)
		{
			return id;
		}
		
		ContentValues initialValues = new ContentValues();
		
		// A negative customer id means no owner, so nothing is inserted.
		if(result.mCustID >= 0 )
		{
			initialValues.put(ResultData.CUST_ID, result.mCustID);
		 }
		 else
		 {
			 return id;
		 }
				
		 long millis = System.currentTimeMillis();
		 Date sysDate = new Date(millis);
		 
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		 
		 // The stamp is also stored on the passed object, so the caller sees the same time as the
		 // row.
		 result.mMeasureDate = dateFormat.format(sysDate);
		 initialValues.put(ResultData.MEASURE_DATE, result.mMeasureDate);
		 initialValues.put(ResultData.TEXTURE, result.mTexture);
		 initialValues.put(ResultData.PIGMENTATION, result.mPigmentation);		
		 initialValues.put(ResultData.PORE, result.mPore);
		 initialValues.put(ResultData.WRINKLE, result.mWrinkle);
		 initialValues.put(ResultData.KERATIN, result.mKeratin);
		 initialValues.put(ResultData.COLOR, result.mColor);
		 initialValues.put(ResultData.SEBUM, result.mSebum);
		 
		 id = mDB.insert(ResultData.TABLE, null, initialValues);
		
		return id;
	}
	
	public Cursor searchResultByCustId(long cst_id)
	{
		if(mDB != null && cst_id >= 0)
		{	
			String query = ResultData.CUST_ID + "==" + String.valueOf(cst_id);
			Cursor mCursor = mDB.query(ResultData.TABLE, null, query, null, null, null, null);
			
			return mCursor;			
		}
		return null;
	}
	
	public Cursor searchResultById(long id)
	{
		Cursor mCursor = null;
		if (mDB != null && id >= 0)
		{
			String query = ResultData.ID + "==" + String.valueOf(id);
			mCursor = mDB.query(ResultData.TABLE, null, query, null, null, null, null);
		}		 
		return mCursor;
	}
	
	public Cursor getAllResult()
	{
		Cursor mCursor = null;
		
		if(mDB != null)
		{
			mCursor = mDB.query(ResultData.TABLE, null, null, null, null, null, null);
		}
		return mCursor;
	}
	 
	public int deleteResultData(long id)
	{		
		if(mDB != null && id >= 0)
		{		
			String strSd = Environment.getExternalStorageDirectory().getAbsolutePath();
			String path = strSd + "/skin_image/";
			
			// Each result has an image pair per measurement, named "<id>_<name>.jpg" and
			// "<id>_<name>_res.bmp" under skin_image. The files go first, then the row.
			for(int i = 0 ; i < MeasureInfo.measure_count ; i++)
	    	{
				String strImageFile = String.format("%s%d_%s.jpg", path, id, MeasureInfo.name[i]);
				File file = new File(strImageFile);//jpg
				// The result of delete is ignored, so a missing image does not stop the rest of
				// the deletion.
				file.delete();
								
				strImageFile = String.format("%s%d_%s_res.bmp", path, id, MeasureInfo.name[i]);
				file = new File(strImageFile);//bmp
				file.delete();
	    	}
			
			String query = ResultData.ID + "==" + String.valueOf(id);
			return mDB.delete(ResultData.TABLE, query, null);		
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * All seven scores are always written, and the measure date is reset to now and copied back
	 * onto result.
	 */
	public int updateResultData(ResultData result)
	{
		
		int count = -1;
		
		if(mDB == null || result.mId < 0)
		{
			return count;
		}
		
		ContentValues args = new ContentValues();		
		
		args.put(ResultData.TEXTURE, result.mTexture);
		args.put(ResultData.PIGMENTATION, result.mPigmentation);
		args.put(ResultData.SEBUM, result.mSebum);
		args.put(ResultData.COLOR, result.mColor);
		args.put(ResultData.KERATIN, result.mKeratin);
		args.put(ResultData.PORE, result.mPore);
		args.put(ResultData.WRINKLE, result.mWrinkle);
		
		 long millis = System.currentTimeMillis();
		 Date sysDate = new Date(millis);
		 
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		 
		 result.mMeasureDate = dateFormat.format(sysDate);
		 
		 args.put(ResultData.MEASURE_DATE, result.mMeasureDate);
		
		String query = ResultData.ID + "==" + String.valueOf(result.mId);
		
		count = mDB.update(ResultData.TABLE, args, query, null);
		
		return count;
	}
	
	
	/**
	 * Clears both tables with no condition, and needs an open database. Image files stay;
	 * System_Activity removes the skin_image folder itself.
	 */
	public void deleteAll()
	 {
    	mDB.delete(CustomerInfo.TABLE, null, null);    	
    	mDB.delete(ResultData.TABLE, null, null);
    }

}
