/*
 * Shows up to four stored measurement results of one mode for the selected customer. It reads
 * scores, record ids, dates and a count from the intent. For each slot it fills a score, a letter
 * grade, a progress bar, a date and a skin image loaded from external storage. A button toggles a
 * full-screen layer showing the same images, and Back leaves that layer before leaving the screen.
 */
package com.renleza;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DataView_Activity extends Activity {

	/**
	 * Toggled by both the full-screen button and Back, then passed to changeViewMode.
	 */
	boolean mFullScreen = false;
	Resources res;
	/**
	 * Measurement mode from the intent, -1 when absent. It indexes R.array.masurement2,
	 * MeasureInfo.name and the grading.
	 */
	int mMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		if (Resolution.height <= 600) {
			setContentView(R.layout.data_view_600);
		} else {
			setContentView(R.layout.data_view);
		}

		res = getResources();
		
		// 顧客名の表示
		TextView tvCustomerName = (TextView)findViewById(R.id.customer);
		tvCustomerName.setText(CustomerInfo.SEL_CUSTOMER_INFO);
		
		ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 日付のテキストビューIDを設定
    	int [] date_ids = new int[] {
    			R.id.textDate1, R.id.textDate2, R.id.textDate3, R.id.textDate4,
    	};
		int [] value_ids = new int[] {
				R.id.textScore1, R.id.textScore2, R.id.textScore3, R.id.textScore4,
		};
		int [] grade_ids = new int[] {
				R.id.textGrade1, R.id.textGrade2, R.id.textGrade3, R.id.textGrade4,
		};
		int [] prog_ids = new int[] {
				R.id.prgScore1, R.id.prgScore2, R.id.prgScore3, R.id.prgScore4,
		};

		// SkinViewのIDを設定
		int [] skin_ids = new int [] {
				R.id.SkinImage1, R.id.SkinImage2, R.id.SkinImage3, R.id.SkinImage4,
		};
    	// 最大4つまで表示できる
		int data_count = 4;

		// 全画面用のSkinViewID
		int [] fullskin_ids = new int [] {
				R.id.SkinFullImage1, R.id.SkinFullImage2, R.id.SkinFullImage3, R.id.SkinFullImage4,
		};
		
    	// Sized 4 to match the four view id arrays above.
    	SkinView[]    skin_view = new SkinView[4];
		SkinView[]    full_skin_view = new SkinView[4];
		
		for (int i = 0; i < data_count; i++) {
        	// SkinViewIDを設定する
    		skin_view[i] = (SkinView)findViewById(skin_ids[i]);
    		// Small views show still images. The full-screen views later receive the images loaded
    		// by the small views.
    		skin_view[i].setLiveMode(false);		// 静止画像モード
    		full_skin_view[i] = (SkinView)findViewById(fullskin_ids[i]);
		}

		Intent  intent = getIntent();
		mMode = intent.getIntExtra(Extra_Name.MODE, -1);
		int[] values = intent.getIntArrayExtra(Result_Activity.RESULT_DATA);
		int[] ids = intent.getIntArrayExtra(Result_Activity.RESULT_ID);
		String[] dates = intent.getStringArrayExtra(Result_Activity.RESULT_DATE);
		// Defaults to 0. The loop indexes values, ids, dates and the four-entry id arrays by it,
		// so it must not exceed 4 or any array's length.
		int count = intent.getIntExtra(Result_Activity.RESULT_COUNT, 0);
		// Without a mode or either array, nothing is filled in and the screen keeps its layout
		// defaults.
		if (mMode >= 0 && values != null && ids != null) {
			// モードタイトルの表示
			TextView tvTitle = (TextView)findViewById(R.id.title);
			String[] measure = res.getStringArray(R.array.masurement2);
			String strResult = this.getResources().getString(R.string.result) + " - ";
			// A mode name containing a newline goes whole into the second title view; otherwise it
			// is appended after "result - ".
			int n = measure[mMode].indexOf('\n', 0);
			if (n >= 0) {
				TextView tvTitle2 = (TextView)findViewById(R.id.title2);
				tvTitle2.setVisibility(View.VISIBLE);
				tvTitle2.setText(measure[mMode]);
			} else {
				strResult += measure[mMode];
			}
			tvTitle.setText(strResult);
			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skin_image/";
			for (int i = 0; i < count; i++) {
				String strValue;
				String strGrade;
				// A negative score is treated as no data: blanks are shown, the bar is set to 0
				// and no image is loaded. The date is still shown.
				if (values[i] < 0) {
					values[i] = 0;
					strValue = " ";
					strGrade = " ";
				} else {
					strValue = String.valueOf(values[i]);
					// getGrade result plus 'A' is formatted as a character, so 0 gives 'A', 1 gives
					// 'B' and so on.
					strGrade = String.format("%c", Measure_Activity.getGrade(values[i], mMode, CustomerInfo.SEL_CUSTOMER_AGE) + 'A');
					
					// For example, record id 12 gives "<path>12_<name>.jpg" for the photo and
					// "<path>12_<name>_res.bmp" for the result image.
					String strImageFile = String.format("%s%d_%s.jpg", path, ids[i], MeasureInfo.name[mMode]);
					String strResImageFile = String.format("%s%d_%s_res.bmp", path, ids[i], MeasureInfo.name[mMode]);
					skin_view[i].setImageFile(strImageFile);
					// The full-screen view is given the image the small view just loaded instead
					// of reading the file itself.
					full_skin_view[i].setImage(skin_view[i].getImage());
					skin_view[i].setTouchAction(true);
					full_skin_view[i].setTouchAction(true);
					
					// モード3では結果画像を表示しない
					if (mMode != 3) {
						skin_view[i].setResImageFile(strResImageFile);
						full_skin_view[i].setResImage(skin_view[i].getResImage());
					}
				}

				// dates must hold at least count entries, including slots with no score.
				String strDate = TCS_DB.formDate(dates[i]);

				TextView tvValue = (TextView)findViewById(value_ids[i]);
				tvValue.setText(strValue);
				ProgressBar prgBar = (ProgressBar)findViewById(prog_ids[i]);
				prgBar.setProgress(values[i]);
				TextView tvGrade = (TextView)findViewById(grade_ids[i]);
				tvGrade.setText(strGrade);
				
				TextView tvDate = (TextView)findViewById(date_ids[i]);
				tvDate.setText(strDate);
			}
		} 
		
		Button btnFull = (Button) findViewById(R.id.checkFullScreen);
		btnFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFullScreen = !mFullScreen;
				changeViewMode(mFullScreen);
			}
		});

	}

	// dpをピクセルに変換する
	public int getPixel(int dp) {
		float d = getResources().getDisplayMetrics().density;
		// Rounds to nearest: 20 dp at density 1.5 is 30.0 + 0.5, truncated to 30 px.
		return (int)(dp * d + 0.5);
	}
	
	// 全画面チェック状態の更新
	public void changeViewMode(boolean bFullScreen) {
		int pd, full;
		boolean btn_enable;

		// Full screen drops the padding, shows the full-screen layer and disables the buttons
		// behind it; normal mode restores 20 dp padding and hides the layer.
		if (bFullScreen) {
			pd = 0;
			full = View.VISIBLE;
			btn_enable = false;
		} else {
			pd = getPixel(20);
			full = View.GONE;
			btn_enable = true;
		}
		RelativeLayout llLayout = (RelativeLayout)findViewById(R.id.layout);
		llLayout.setPadding(pd, pd, pd, pd);
		
		// ボタンの有効化
		Button btnFull = (Button) findViewById(R.id.checkFullScreen);
		// Disabled while the full-screen layer covers them, so only Back can return to normal
		// view.
		btnFull.setEnabled(btn_enable);
		ImageButton btnExit = (ImageButton) findViewById(R.id.buttonExit);
		btnExit.setEnabled(btn_enable);
		
		// 全画面レイアウトの表示
		LinearLayout lay = (LinearLayout)findViewById(R.id.layoutFull);
		lay.setVisibility(full);
		TextView tvBlack = (TextView)findViewById(R.id.black);
		tvBlack.setVisibility(full);
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves full screen; only in normal view does it close the activity.
		if (mFullScreen) {	// 全画面表示の場合
			mFullScreen = !mFullScreen;
			changeViewMode(mFullScreen);
		} else {
			super.onBackPressed();
		}
	}
	
}
