/*
 * Shows the customers stored in the local database as a list. The user can search by phone or by
 * name, pick one customer, and then edit, delete, view saved data or go on to the next screen. A
 * selection is published through static fields of CustomerInfo rather than through intent extras,
 * and it is cleared whenever the list is rebuilt by a search or on resume. When MSSConnect.CONNECT
 * is set, the screen binds to MSS_Service in onResume and unbinds in onPause, and it gets page
 * packets through handler. Page changes are sent to that service, or handled locally when there is
 * no service. The database is opened in onCreate and onResume and closed in onPause.
 */
package com.renleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Date;
import java.util.ArrayList;

public class SelectCustomer_Activity extends Activity {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
	 * completes; each use checks for null first.
	 */
	MSS_Service mMSSService;	
	/**
	 * Created in onCreate only when MSSConnect.CONNECT is true; while it is null, onResume and
	 * onPause skip binding and unbinding.
	 */
	MSSServiceConnection mMSSConnection;
    
	/**
	 * Row view that is currently drawn in orange as the selection, or null. It is reset to black
	 * and nulled after a search and on resume.
	 */
	View prevView = null;
	ListView mCustomerList;
	
	MyRadioButton mBtnPhone;
	MyRadioButton mBtnName;
	CustomerAdapter mCustomerAdapter;

	ImageButton mBtnNext;
	Button mBtnEdit;
	Button mBtnDelete;
	Button mBtnData;
	EditText mPhone;
	EditText mName;

	/**
	 * Name of the selected customer, put into the delete confirmation text.
	 */
	String mSelCustomerName;

    /**
     * Result code a child screen may return; onActivityResult answers it with a no-data warning.
     */
    public static final int NO_DATA = 1;    

    /**
     * Key of the boolean extra, set to true, that opens Result_Activity in view mode.
     */
    public static final String VIEW_DATA_MODE = "ViewDataMode";
    /**
     * Key of the int array of previous measured values passed to SelectCourse_Activity.
     */
    public static final String PREV_DATA = "PrevData";
	public static final String PREV_DATE = "PrevDataDate";    

	private TCS_DB mTCSDB = new TCS_DB();
	/**
	 * Calendar year worked out once in onCreate and used for the age bracket when a row is
	 * clicked.
	 */
	int mCurYear;
	
    /**
     * Receives messages from MSS_Service after onServiceConnected installs it with setHandler.
     * onPause removes it again.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Packet from the service. The ack is sent only when pageChanged accepted the
                // packet type and the status is a request.
                case packetCommand.CATEGORY_PAGE:
                	// The packet arrives as a byte array in msg.obj; a null packet is ignored.
                	byte[] packet = (byte[])msg.obj;
                	
                	if (packet != null) {
                		byte status = packetProc.parsingStatus(packet);
                		byte type = packetProc.parsingType(packet);
                		// Because of the short circuit, pageChanged runs only while a service is
                		// bound. For PAGE_MAIN it finishes this screen before the ack goes out.
                		if (mMSSService != null && pageChanged(type)) {               		
                    		if (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ) {
                    			mMSSService.sendAckPacket(packet);
                    		}
                		}
                	}
                    break;
                // Connection loss only shows a dialog. The service reference, the handler and the
                // buttons are left as they are.
                case packetCommand.SOCKET_ERROR:
                    AlertDialog.Builder ad = new AlertDialog.Builder(SelectCustomer_Activity.this);
    				Resources res = getResources();
    				ad.setTitle(res.getString(R.string.confirm));
            		ad.setMessage("Disconnect");
            		ad.setPositiveButton(res.getString(R.string.ok), 
            				new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				dialog.dismiss();
            			}
            		});
            		ad.show();
                	break;
            }
        }
    };
    
	/**
	 * Returns true only for the main page, which closes this screen. Other types are left alone and
	 * return false.
	 */
	private boolean pageChanged(byte type) {
		boolean   bChanged = false;
		
		switch (type)  {
		case packetCommand.PAGE_MAIN:
			finish();
			bChanged = true;
			break;
		}
		
		return bChanged;
	}

	/**
	 * When connected and bound, this only asks the service to set the page. The screen then closes
	 * only if a CATEGORY_PAGE packet for PAGE_MAIN comes back through handler. Otherwise the
	 * change is applied locally at once.
	 */
	private void changePage(byte type) {
		// If CONNECT is set but the service has not bound yet (null), this falls back to the local
		// change.
		if (MSSConnect.CONNECT && mMSSService != null) {
    		try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			pageChanged(type);
		}
	}    

	/**
	 * Replaces the adapter contents with one CustomerInfo per cursor row, in cursor order, and
	 * closes the cursor. An empty cursor leaves the list empty. Every caller in this class ignores
	 * the returned count.
	 */
	public int setCustomerInfo(Cursor cur) {
        mCustomerAdapter.clear();
        if (cur.moveToFirst()) {
    		do {
    		    CustomerInfo cst = new CustomerInfo(cur);
    		    mCustomerAdapter.add(cst);
    		} while(cur.moveToNext());
        }
		cur.close();
		return cur.getCount();
	}
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {    
	        // The theme is set before super.onCreate so that it applies before any view is
	        // inflated.
	        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	        
	        super.onCreate(savedInstanceState);
	        
	        // Screens 600 pixels high or less get the compact layout.
	        if (Resolution.height <= 600) {
		        setContentView(R.layout.select_customer_600);
	        } else {
	            setContentView(R.layout.select_customer);
	        }
	        
	        // The selection is static, so a value left over from an earlier visit is cleared here.
	        CustomerInfo.SEL_CUSTOMER_ID = -1;
	        
	        // initialize database
	        mTCSDB.open(Main_Activity.mDBFilePath);	        
	        
	        Date date = new Date(System.currentTimeMillis());
	        // getYear counts years from 1900, so adding 1900 gives the calendar year.
	        mCurYear = date.getYear() + 1900;
	        
	    	mCustomerList = (ListView)findViewById(R.id.listCustomer);
	    	ArrayList<CustomerInfo> setCustomer = new ArrayList<CustomerInfo>();
	    	
	    	// set header view
	        LayoutInflater inflater = getLayoutInflater();
	        View header = inflater.inflate(R.layout.customer_header, null, false);
	        // The header is added before setAdapter and takes list position 0. Customer rows
	        // therefore sit one position later than their adapter index, which is why the click
	        // handler skips position 0 and uses position - 1.
	        mCustomerList.addHeaderView(header);
	        
	    	mCustomerAdapter = new CustomerAdapter(this, R.layout.customer_item, setCustomer);
	    	mCustomerList.setAdapter(mCustomerAdapter);
	    	mPhone = (EditText)findViewById(R.id.editPhone);
	    	mName = (EditText)findViewById(R.id.editName);
	    	setCustomerInfo(mTCSDB.getAllCustomers());
	    	
	    	mCustomerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    	// A click moves the orange highlight, fills the static selection fields, hides the
	    	// keyboard and enables the four action buttons.
	    	mCustomerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            	// Position 0 is the header row, so clicks on it do nothing.
	            	if (position > 0) {
		            	// Before the new row is highlighted, the previous one goes back to black.
		            	if (prevView != null) {
			                TextView tv1 = (TextView)prevView.findViewById(R.id.item1);
	                        tv1.setTextColor(Color.BLACK);
	                        tv1 = (TextView)prevView.findViewById(R.id.item2);
	                        tv1.setTextColor(Color.BLACK);
	                        tv1 = (TextView)prevView.findViewById(R.id.item3);
	                        tv1.setTextColor(Color.BLACK);
	                        tv1 = (TextView)prevView.findViewById(R.id.item4);
	                        tv1.setTextColor(Color.BLACK);
		            	}
	
	            		prevView = view;
	                    if (prevView != null) {
	    	                TextView tv1 = (TextView)prevView.findViewById(R.id.item1);
	    	                // 0xFFF67D00 is an opaque ARGB orange that marks the selected row.
	    	                tv1.setTextColor(0xFFF67D00);
	    	                tv1 = (TextView)prevView.findViewById(R.id.item2);
	                        tv1.setTextColor(0xFFF67D00);
	    	                tv1 = (TextView)prevView.findViewById(R.id.item3);
	                        tv1.setTextColor(0xFFF67D00);
	                        tv1 = (TextView)prevView.findViewById(R.id.item4);
	                        tv1.setTextColor(0xFFF67D00);
	                    }

	                    CustomerInfo customer = mCustomerAdapter.getItem(position - 1);
	                    CustomerInfo.SEL_CUSTOMER_ID = customer.mId;
	                    // The birthday must start with a four-digit year, otherwise parseInt
	                    // throws. Age bracket = (mCurYear - year) / 10 - 1, using integer
	                    // division: a 35-year gap gives 3 - 1 = 2, a 72-year gap gives 6 and is
	                    // capped to 5, and a gap under 10 gives -1, which is not capped from
	                    // below.
	                    int year = Integer.parseInt(customer.mBirthday.substring(0, 4));
	                    CustomerInfo.SEL_CUSTOMER_AGE = (mCurYear - year) / 10 - 1;
	                    if (CustomerInfo.SEL_CUSTOMER_AGE > 5) {
	                        CustomerInfo.SEL_CUSTOMER_AGE = 5;
	                    }
	                    // Stored as phone and name joined by "/".
	                    CustomerInfo.SEL_CUSTOMER_INFO = customer.mPhone + "/" + customer.mName;
	                    // Only the exact string "F" counts as female; any other value is treated
	                    // as male.
	                    if (customer.mSex.equals("F")) {
	                        CustomerInfo.SEL_CUSTOMER_FEMALE = true;
	                    } else {
	                        CustomerInfo.SEL_CUSTOMER_FEMALE = false;
	                    }	                    
	                    mSelCustomerName = customer.mName;
	                    
	                    // The keyboard belongs to whichever search field is enabled; if neither is
	                    // enabled, nothing is hidden.
	                    EditText et = null;
	                    if (mName.isEnabled()) {
	                        et = mName;
	                    } else if (mPhone.isEnabled()) {
	                        et = mPhone;
	                    }
	                    if (et != null) {
	                        InputMethodManager imm = (InputMethodManager)getSystemService(
	                                Context.INPUT_METHOD_SERVICE);
	                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	                    }
	                    // The action buttons start disabled and are enabled only once a customer
	                    // row has been chosen.
	                    mBtnEdit.setEnabled(true);
	                    mBtnDelete.setEnabled(true);
	                    mBtnData.setEnabled(true);
	                    mBtnNext.setEnabled(true);
	            	}
	            }
	    	});
			 
	        mBtnPhone = (MyRadioButton)findViewById(R.id.radioPhone);
	        mBtnPhone.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                // The two radio buttons keep exactly one search field enabled, and the search
	                // button reads whichever one that is.
	                mName.setEnabled(false);
	                mPhone.setEnabled(true);
	                mPhone.requestFocus();
	                mBtnPhone.setSelected(true);
	                mBtnName.setSelected(false);
	            }
	        });
	
	        mBtnName = (MyRadioButton)findViewById(R.id.radioName);
	        mBtnName.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	                mName.setEnabled(true);
	                mPhone.setEnabled(false);
	                mName.requestFocus();
	                mBtnName.setSelected(true);
	                mBtnPhone.setSelected(false);
	            }
	        });
	        
	        // Phone search is the default mode, so the name field starts disabled.
	        mBtnPhone.setSelected(true);
	        mName.setEnabled(false);
	        
	        Button btnSearch = (Button)findViewById(R.id.buttonSearch);
	        // Runs the search, hides the keyboard and clears any selection, because the rows have
	        // just been rebuilt.
	        btnSearch.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
                    EditText et = null;
                    
	                // The search follows whichever field is enabled.
	                if (mName.isEnabled()) {
	                    String strName = mName.getText().toString();
	                    setCustomerInfo(mTCSDB.searchCustomerByName(strName));
                        et = mName;
	                } else if (mPhone.isEnabled()) {
	                    String strPhone = mPhone.getText().toString();
                        setCustomerInfo(mTCSDB.searchCustomerByPhone(strPhone));
                        et = mPhone;
	                }

                    if (et != null) {
                        InputMethodManager imm = (InputMethodManager)SelectCustomer_Activity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    }

                    // prevView may point at a row view that the new list will reuse, so its colour
                    // is reset and the reference dropped.
                    if (prevView != null) {
                        TextView tv1 = (TextView)prevView.findViewById(R.id.item1);
                        tv1.setTextColor(Color.BLACK);
                        tv1 = (TextView)prevView.findViewById(R.id.item2);
                        tv1.setTextColor(Color.BLACK);
                        tv1 = (TextView)prevView.findViewById(R.id.item3);
                        tv1.setTextColor(Color.BLACK);
                        tv1 = (TextView)prevView.findViewById(R.id.item4);
                        tv1.setTextColor(Color.BLACK);
                        prevView = null;
                    }
                    CustomerInfo.SEL_CUSTOMER_ID = -1;
                    mBtnEdit.setEnabled(false);
                    mBtnDelete.setEnabled(false);
                    mBtnData.setEnabled(false);
                    mBtnNext.setEnabled(false);
	            }
	        });
	        
	        // Starts the same screen as Edit with no extras. The only difference is that
	        // SEL_CUSTOMER_ID is first reset to -1.
	        Button btnNew = (Button)findViewById(R.id.buttonNew);
	        btnNew.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                CustomerInfo.SEL_CUSTOMER_ID = -1;
	            	Intent intent = new Intent(SelectCustomer_Activity.this, CustomerInfo_Activity.class);
	            	startActivity(intent);
	            }
	        });
	        
	        mBtnEdit = (Button)findViewById(R.id.buttonEdit);
	        // Relies on SEL_CUSTOMER_ID still holding the selected row; the intent carries no
	        // extras.
	        mBtnEdit.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	Intent intent = new Intent(SelectCustomer_Activity.this, CustomerInfo_Activity.class);
	            	startActivity(intent);
	            }
	        });
	        mBtnEdit.setEnabled(false);
	        
	        mBtnDelete = (Button)findViewById(R.id.buttonDelete);
	        mBtnDelete.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                String msg = getResources().getString(R.string.delete_msg);
	                // Every "##" in the message text is replaced by the selected customer's name.
	                msg = msg.replace("##", mSelCustomerName);
	                Resources res = getResources(); 
	                
	                // Nothing is deleted unless the user confirms with Yes; No only closes the
	                // dialog.
	                AlertDialog dlg = new AlertDialog.Builder(SelectCustomer_Activity.this)
                    .setTitle(res.getString(R.string.confirm))
                    .setMessage(msg)
                    .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
			                // After a delete, the list is reloaded and the buttons wait for a new
			                // selection.
			                mTCSDB.deleteCustomer(CustomerInfo.SEL_CUSTOMER_ID);                            
                            setCustomerInfo(mTCSDB.getAllCustomers());
                            mBtnEdit.setEnabled(false);
                            mBtnDelete.setEnabled(false);
                            mBtnData.setEnabled(false);
                            mBtnNext.setEnabled(false);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {                
                        public void onClick(DialogInterface dialoginterface, int i) {                    
                            dialoginterface.cancel();
                        }
                    })
                    .create();
                    dlg.show();	                
	            }
	        });
	        mBtnDelete.setEnabled(false);
	        
	        mBtnData = (Button)findViewById(R.id.buttonViewData);
	        // The results from this child come back to onActivityResult, which handles RES_HOME
	        // and NO_DATA.
	        mBtnData.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	Intent intent = new Intent(SelectCustomer_Activity.this,  Result_Activity.class);
	            	intent.putExtra(VIEW_DATA_MODE, true);
	            	startActivityForResult(intent, 0);
	            }
	        });
	        mBtnData.setEnabled(false);
	        
	        ImageButton btnBack = (ImageButton)findViewById(R.id.buttonBack);
	        // Back and Home both ask for the main page through changePage.
	        btnBack.setOnClickListener(new ImageButton.OnClickListener() {
	            public void onClick(View v) {
					changePage(packetCommand.PAGE_MAIN);
	            }
	        });
	        
	        ImageButton btnHome = (ImageButton)findViewById(R.id.buttonHome);
	        btnHome.setOnClickListener(new ImageButton.OnClickListener() {
	            public void onClick(View v) {
					changePage(packetCommand.PAGE_MAIN);
	            }
	        });
	        
	        mBtnNext = (ImageButton)findViewById(R.id.buttonNext);
	        // Passes the selected customer's newest measurement, if any, to the course screen.
	        mBtnNext.setOnClickListener(new ImageButton.OnClickListener() {
	            public void onClick(View v) {
	            	Intent intent = new Intent(SelectCustomer_Activity.this, SelectCourse_Activity.class);
	            	
	            	// set previous measured data
	            	Cursor cur = mTCSDB.searchResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
	            	// The newest result row, taken as the last row of the cursor, supplies the
	            	// previous date and the seven values. A customer with no results starts the
	            	// next screen without these extras.
	            	if (cur.moveToLast()) {
           		    	ResultData data = new ResultData(cur);
           		    	// The stored measurement date is formatted with TCS_DB.formDate before it
           		    	// is sent as a string extra.
           		    	String strMeasureDate = TCS_DB.formDate(data.mMeasureDate);
           		    	int[] value = new int[MeasureInfo.measure_count];
           		    	for(int i=0; i < value.length; i++) {
           		    		// Values are copied by index from 0 up to MeasureInfo.measure_count -
           		    		// 1.
           		    		value[i] = data.getValue(i);
           		    	}           		    	
           		    	intent.putExtra(PREV_DATE, strMeasureDate);
           		    	intent.putExtra(PREV_DATA, value);
	            	}
	            	cur.close();
	            	// Request code 0 is shared with the view-data button; onActivityResult does
	            	// not look at requestCode, so both children are handled the same way.
	            	startActivityForResult(intent, 0);
	            }
	        });
	        mBtnNext.setEnabled(false);

        	// Whether the service is used at all is decided once, at creation, from
        	// MSSConnect.CONNECT.
        	if (MSSConnect.CONNECT) {
	        	mMSSConnection = new MSSServiceConnection();
	        }
	    }
	 
		/**
		 * Closes the database and lets go of the service while the screen is hidden.
		 */
		public void onPause() {
			super.onPause();
			
			mTCSDB.close();
	    	if (mMSSConnection != null) {
	    		if (mMSSService != null) {
	    			// The handler is detached before unbinding so that no packets reach this
	    			// screen while it is paused.
	    			mMSSService.setHandler(null);
	    		}
	    		unbindService(mMSSConnection);
	    	}
		}
		
		/**
		 * Reopens the database and reloads the list, so that changes made on the edit screens show
		 * up. It also rebinds the service and clears any selection.
		 */
		public void onResume() {
			super.onResume();
			
			mTCSDB.open(Main_Activity.mDBFilePath);	        
			setCustomerInfo(mTCSDB.getAllCustomers());
	    	
	    	if (mMSSConnection != null) {
	    		// BIND_AUTO_CREATE starts the service if it is not already running.
	    		bindService(new Intent(this, MSS_Service.class), mMSSConnection, Context.BIND_AUTO_CREATE);	        	
	    	}
            if (prevView != null) {
                TextView tv1 = (TextView)prevView.findViewById(R.id.item1);
                tv1.setTextColor(Color.BLACK);
                tv1 = (TextView)prevView.findViewById(R.id.item2);
                tv1.setTextColor(Color.BLACK);
                tv1 = (TextView)prevView.findViewById(R.id.item3);
                tv1.setTextColor(Color.BLACK);
                tv1 = (TextView)prevView.findViewById(R.id.item4);
                tv1.setTextColor(Color.BLACK);
                prevView = null;
            }            
            CustomerInfo.SEL_CUSTOMER_ID = -1;
            mBtnEdit.setEnabled(false);
            mBtnDelete.setEnabled(false);
            mBtnData.setEnabled(false);
            mBtnNext.setEnabled(false);				
		}
				
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// RES_HOME means go back to the home page. It is passed on to this screen's
			// caller and the screen closes, so the whole chain unwinds.
			if (resultCode == Result_Code.RES_HOME) {
				setResult(Result_Code.RES_HOME, getIntent());	// return to home page
				finish();
			} else if (resultCode == NO_DATA) {
				// NO_DATA from a child screen only brings up a warning; the screen stays open.
				Resources res = getResources();
				
				AlertDialog dlg = new AlertDialog.Builder(SelectCustomer_Activity.this)
			    .setTitle(res.getString(R.string.warning))
			    .setMessage(res.getString(R.string.no_data))
			    .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.cancel();
		            }
			    })
			    .create();
			    dlg.show();
			}
		}
		
		/**
		 * Builds each customer row from the customer_item layout and fills in phone, name, sex
		 * label and last visit date.
		 */
		private class CustomerAdapter extends ArrayAdapter<CustomerInfo> {

	        private ArrayList<CustomerInfo> items;

	        public CustomerAdapter(Context context, int textViewResourceId, ArrayList<CustomerInfo> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                // A recycled convertView is reused as it is; a new row is inflated only when
	                // there is none.
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.customer_item, null);
	                }
	                CustomerInfo cst = items.get(position);
	                if (cst != null) {
	                    TextView tv1 = (TextView) v.findViewById(R.id.item1);
	                        TextView tv2 = (TextView) v.findViewById(R.id.item2);
	                        TextView tv3 = (TextView) v.findViewById(R.id.item3);
	                        TextView tv4 = (TextView) v.findViewById(R.id.item4);

	                        // Each text view is checked for null, so a row layout without one of
	                        // these ids still renders.
	                        if (tv1 != null) {
	                                tv1.setText(cst.mPhone);
	                        }
	                        if(tv2 != null) {
	                                tv2.setText(cst.mName);
	                        }
	                        if(tv3 != null) {
                        	  String strSex;
                        	  // "F" shows the female label, and any other value shows the male
                        	  // label.
                        	  if (cst.mSex.equals("F")) {
                        		  strSex = getResources().getString(R.string.F);
                        	  } else {
                        		  strSex = getResources().getString(R.string.M);
                        	  }
                        	  tv3.setText(strSex);
	                        }
	                        if(tv4 != null){
	                        	// The last visit time is shown in the format produced by
	                        	// TCS_DB.formDate.
	                        	String strDate = TCS_DB.formDate(cst.mLastVisitedTime);
	                            tv4.setText(strDate);
	                        }
	                }
	                return v;
	        }
		}	 
	    
	    /**
	     * Links the bound MSS_Service to this screen: on connect it installs handler, and on
	     * disconnect it drops the reference so changePage falls back to local handling.
	     */
	    class MSSServiceConnection implements ServiceConnection {
			
			public void onServiceConnected(ComponentName app, IBinder binder) {
				// The binder is expected to be MSS_Service's own MSS_ServiceBinder; any other
				// binder type would throw ClassCastException.
				mMSSService = ((MSS_Service.MSS_ServiceBinder)binder).getService();
				if (mMSSService != null) {
					mMSSService.setHandler(handler);
				}
			}

			public void onServiceDisconnected(ComponentName app) {
				mMSSService = null;
			}
	    }
}
