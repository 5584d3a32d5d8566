/*
 * Edit form for one customer. It opens the database and, when CustomerInfo.SEL_CUSTOMER_ID is 0 or
 * more, fills the fields from that row. On save it checks in order: name, phone, that the birthday
 * fields are digits, then the year, month and day ranges. It shows only the first failure in one
 * reused dialog, otherwise inserts or updates and finishes. The database is opened in onCreate and
 * onResume and closed in onPause.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CustomerInfo_Activity extends Activity {

	/**
	 * One helper per activity; its open and close follow the activity lifecycle rather than each
	 * query.
	 */
	private TCS_DB mTCSDB = new TCS_DB();
	
	EditText	mName;
	EditText	mAddress;
	EditText	mPhone;
	EditText	mEmail;
	EditText	mYear;
	EditText	mMonth;
	EditText	mDay;
	EditText	mComment;
	EditText	mCreateTime;
	EditText	mLastVisitedTime;
	
	MyRadioButton mFemale;
	MyRadioButton mMale;
	
	/**
	 * A single dialog is built once and reused; each failing check replaces its message before
	 * showing it.
	 */
	AlertDialog mErrorDlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		if (Resolution.height <= 600) {
			setContentView(R.layout.customer_info_600);
		} else {
			setContentView(R.layout.customer_info);
		}
		
		// DBオープン
		mTCSDB.open(Main_Activity.mDBFilePath);

		Button btnSave;
		Button btnCancel;
		
		mName = (EditText)findViewById(R.id.editName);
		mAddress = (EditText)findViewById(R.id.editAddress);
		mPhone = (EditText)findViewById(R.id.editPhone);
		mEmail = (EditText)findViewById(R.id.editMail);
		mYear = (EditText)findViewById(R.id.editYear);
		mMonth = (EditText)findViewById(R.id.editMonth);
		mDay = (EditText)findViewById(R.id.editDay);
		mComment = (EditText)findViewById(R.id.editComment);
		mCreateTime = (EditText)findViewById(R.id.editCreateTime);
		mLastVisitedTime = (EditText)findViewById(R.id.editLastVisitedTime);
		mFemale = (MyRadioButton)findViewById(R.id.radioFemale);
		// Sex is held in the buttons' selected state, not a checked state, so each listener clears
		// the other button to keep exactly one selected.
		mFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFemale.setSelected(true);
				mMale.setSelected(false);
			}
		}); 
		mMale = (MyRadioButton)findViewById(R.id.radioMale);
		mMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFemale.setSelected(false);
				mMale.setSelected(true);
			}
		}); 
		// New customers start as female; loading an existing row with a non-null sex overwrites
		// this.
		mFemale.setSelected(true);		// default為female
		
		Resources res = getResources();
		String strTitle = res.getString(R.string.input_error);
		mErrorDlg = new AlertDialog.Builder(this).
		setTitle(strTitle).setMessage("")
		.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
		}).create();
		
		if (CustomerInfo.SEL_CUSTOMER_ID >= 0) {
			Cursor cur = mTCSDB.searchCustomerById(CustomerInfo.SEL_CUSTOMER_ID);
			if (cur.moveToFirst()) {
				CustomerInfo customer = new CustomerInfo(cur);
				if (customer.mName != null)
					mName.setText(customer.mName);
				if (customer.mSex != null) {
					// Any stored value other than "F", including "M", selects male.
					if (customer.mSex.equals("F")) {	// Female
						mFemale.setSelected(true);
						mMale.setSelected(false);
					} else {							// Male
						mMale.setSelected(true);
						mFemale.setSelected(false);
					}
				}
				if (customer.mAddress != null)
					mAddress.setText(customer.mAddress);
				if (customer.mPhone != null)
					mPhone.setText(customer.mPhone);
				if (customer.mEmail != null)
					mEmail.setText(customer.mEmail);
				// Needs at least 8 characters. For example, "19850307" shows year "1985", month 3
				// and day 7, because parsing drops the leading zeros.
				if (customer.mBirthday != null) {	// "yyyyMMdd"
					mYear.setText(customer.mBirthday.substring(0, 4));
					int month = Integer.valueOf(customer.mBirthday.substring(4, 6));
					mMonth.setText(String.valueOf(month));
					int day = Integer.valueOf(customer.mBirthday.substring(6, 8));
					mDay.setText(String.valueOf(day));
				}
				if (customer.mComments != null)
					mComment.setText(customer.mComments);
				if (customer.mCreateTime != null)
					mCreateTime.setText(TCS_DB.formDate(customer.mCreateTime));
				if (customer.mLastVisitedTime != null)
					mLastVisitedTime.setText(TCS_DB.formDate(customer.mLastVisitedTime));
			}
			// Closed whether or not a row was found.
			cur.close();
		}
		
		btnSave = (Button)findViewById(R.id.buttonSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources res = getResources();
				
				// A null cursor gives an empty record with mId -1, so only the fields set below
				// are saved.
				CustomerInfo customer = new CustomerInfo(null);
				customer.mName = mName.getText().toString();
				if (customer.mName.length() > 0) {
					if(mFemale.isSelected())
						customer.mSex = "F";
					else
						customer.mSex = "M";
					customer.mAddress = mAddress.getText().toString();
					customer.mPhone = mPhone.getText().toString();
					if (customer.mPhone.length() > 0) {
						customer.mEmail = mEmail.getText().toString();
						String strYear = mYear.getText().toString();
						String strMonth = mMonth.getText().toString();
						String strDay = mDay.getText().toString();
						// Each field must be 1 to 9 digits, which always parse as an int.
						if (strYear.matches("\\d{1,9}") && strMonth.matches("\\d{1,9}") && strDay.matches("\\d{1,9}")) {
							int year = Integer.parseInt(strYear);
							int month = Integer.parseInt(strMonth);
							int day = Integer.parseInt(strDay);
							// Years 1850 through 2999 inclusive are accepted. Empty or non-digit
							// fields never reach here and show birthday_error instead.
							if (year < 1850 || year > 2999) {
								mErrorDlg.setMessage("1850 < " + res.getString(R.string.year) + " < 2999");
								mErrorDlg.show();
							} else if (month < 1 || month > 12) {
								mErrorDlg.setMessage("1 <= " + res.getString(R.string.month) + " <= 12");
								mErrorDlg.show();
							} else if (day < 1 || day > 31) {
								mErrorDlg.setMessage("1 <= " + res.getString(R.string.day) + " <= 31");
								mErrorDlg.show();
							} else {
								// For example, 1985, 3 and 7 become "19850307": month and day are
								// zero-padded to two digits, and the year range keeps the year at
								// four digits.
								customer.mBirthday = String.format("%d%02d%02d", year, month, day);
								
								customer.mComments = mComment.getText().toString();
								
								// The same selection id that decided loading also decides insert
								// versus update.
								if (CustomerInfo.SEL_CUSTOMER_ID < 0) {
									mTCSDB.insertCustomer(customer);
								} else {
									customer.mId = CustomerInfo.SEL_CUSTOMER_ID;
									mTCSDB.updateCustomer(customer);
								}
	
								// Reached only after a successful save; every error path leaves
								// the form open for correction.
								finish();
							}
						} else {
							mErrorDlg.setMessage(res.getString(R.string.birthday_error));
							mErrorDlg.show();
						}
					} else {
						mErrorDlg.setMessage(res.getString(R.string.phone_error));
						mErrorDlg.show();
					}
				} else {
					mErrorDlg.setMessage(res.getString(R.string.name_error));
					mErrorDlg.show();
				}
			}
		});
		
		btnCancel = (Button)findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The helper is reopened in onResume, which also runs right after onCreate's open on first
		// start.
		mTCSDB.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// DBオープン
		mTCSDB.open(Main_Activity.mDBFilePath);
	}

}
