/*
 * Gives the crop screen a scaleTo entry point that passes its arguments unchanged to the inherited
 * scaleBitmap of BitmapUtils, where all the scaling is done.
 */
package com.cropimage;

import android.graphics.Bitmap;

import com.utilities.BitmapUtils;

/**
 * Scaling for the crop screen, on top of BitmapUtils (its ScaleMode is BitmapScaler.ScaleMode).
 */
public class BitmapScaler extends BitmapUtils {

	/**
	 * A new bitmap of the requested size. CROP fills it with the largest centred part of the
	 * source that has the requested aspect ratio; FIT keeps the whole source inside it. The source
	 * is left unchanged.
	 */
	public static Bitmap scaleTo(Bitmap bitmap, int newWidth, int newHeight, ScaleMode scaleMode) {
		return scaleBitmap(bitmap, newWidth, newHeight, scaleMode);
	}
}
