/*
 * A TextView that, when built from XML, reads a font asset path from its styled attributes and
 * applies the typeface loaded from it; if loading fails it logs and keeps the current font.
 */
package com.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.zalrevik.R;

/**
 * A TextView whose font is read from the assets. The asset path comes from the app:customFont
 * attribute, e.g. app:customFont="@string/font_bold_new"; without it the view keeps the default
 * font.
 */
public class TextViewPlus extends TextView {

	private static final String TAG = "TextViewPlus";

	public TextViewPlus(Context context) {
		// Built in code there are no attributes, so no custom font is looked up.
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String customFont = a.getString(R.styleable.TextViewPlus_customFont);
		// The string is taken out before recycle, since a recycled TypedArray must not be read.
		a.recycle();
		// A missing or empty attribute leaves the inherited typeface in place.
		if (customFont != null && customFont.length() > 0) {
			setCustomFont(ctx, customFont);
		}
	}

	/**
	 * Loads the font at the given asset path. Returns false, keeping the current font, when the
	 * asset cannot be read.
	 */
	private boolean setCustomFont(Context ctx, String asset) {
		Typeface typeface;
		// Any exception from loading is caught, so a bad path only logs and does not stop the view
		// from being built.
		try {
			typeface = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not load font asset " + asset + ": " + e.getMessage());
			return false;
		}
		setTypeface(typeface);
		return true;
	}
}
