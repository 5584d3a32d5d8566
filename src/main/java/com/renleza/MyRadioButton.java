/*
 * A compound control made of an image and a text inflated from radio_button. Selected and enabled
 * state are kept on the image. The XML constructor reads the android-namespace text, textColor,
 * textSize and src attributes itself and applies them to the two children.
 */
package com.renleza;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyRadioButton extends LinearLayout {
	ImageView btn;
	TextView tv;
	
	/**
	 * Inflates into this layout with attach true, and must run before btn and tv are used.
	 */
	public void Init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)getContext().getSystemService(infService);
		li.inflate(R.layout.radio_button, MyRadioButton.this, true);
		
		btn = (ImageView)findViewById(R.id.btn);
		tv = (TextView)findViewById(R.id.text);
	}
	
	public MyRadioButton(Context context) {
		super(context);
		Init();
	}

	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
		
		String namespace = "http://schemas.android.com/apk/res/android";
		
		// A resource reference comes back as "@" plus the numeric id, e.g. "@2131034112", which is
		// resolved with getString; a literal string is used as it is.
		String str = attrs.getAttributeValue(namespace, "text");
		if(str != null) {
			char ch = str.charAt(0);
			if(ch == '@') {
				int value = Integer.parseInt(str.substring(1));
				str = getResources().getString(value);
			}
		}
		tv.setText(str);
		
		str = attrs.getAttributeValue(namespace, "textColor");
		if(str != null) {
			char ch = str.charAt(0);
			if(ch == '#') {
				// Only "#"-prefixed colors are applied; other values are ignored.
				tv.setTextColor(Color.parseColor(str));
			}
		}
		
		str = attrs.getAttributeValue(namespace, "textSize");
		if(str != null) {
			int length = str.length();
			// Drops the two-letter unit, e.g. "20.0sp" becomes 20.0, which is then scaled by
			// Resolution.scaledDensity to pixels.
			str = str.substring(0, length-2).trim();
			
			float size = Float.parseFloat(str);
			size = size * Resolution.scaledDensity;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		
		
		// Only "@" resource ids are applied to the image.
		str = attrs.getAttributeValue(namespace, "src");
		if(str != null) {
			char ch = str.charAt(0);
			if(ch == '@') {
				int value = Integer.parseInt(str.substring(1));
				btn.setImageResource(value);
			}
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		btn.setSelected(selected);
	}
	
	public void toggleSelect() {
		btn.setSelected(!btn.isSelected());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		btn.setEnabled(enabled);
	}
	
	public void setText(String text) {
		tv.setText(text);
	}
	
	@Override
	public boolean isSelected() {
		return btn.isSelected();
	}
}
