/*
 * Holds a static helper that turns a Bitmap upright judging by its shape alone.
 */
package com.widgets;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

	/**
	 * A decoded Bitmap carries no EXIF tag, so this goes by its shape: a picture wider than it is
	 * high is taken to be a portrait photo stored on its side and is turned 90 degrees clockwise.
	 * Square and upright pictures (CropImage saves squares) come back as they are. Null gives null.
	 */
	public static Bitmap fixOrientation(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		if (bitmap.getWidth() > bitmap.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Builds a new rotated bitmap with filtering on, so a 400x300 input comes back as
			// 300x400.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}
}
