/*
 * Crops the largest centred square from the source, then paints it through a BitmapShader as an
 * anti-aliased circle onto a new bitmap. Both the source and the square are recycled, so only the
 * returned output stays alive.
 */
package com.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the centred square of the image to a circle; the corners are
 * transparent. The source bitmap is recycled, as Picasso requires when a new bitmap is returned.
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());

		// Integer division drops an odd pixel: a 101 by 100 image gives x = 0.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
		// createBitmap can return the source itself when the square covers all of it; recycling it
		// then would destroy the square.
		if (squared != source) {
			source.recycle();
		}

		Bitmap.Config config = squared.getConfig() != null ? squared.getConfig() : Bitmap.Config.ARGB_8888;
		if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.ARGB_4444) {
			// The corners need an alpha channel.
			config = Bitmap.Config.ARGB_8888;
		}
		Bitmap output = Bitmap.createBitmap(size, size, config);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		// CLAMP never shows, since the circle lies inside the square's bounds.
		paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		paint.setAntiAlias(true);

		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);

		squared.recycle();
		return output;
	}

	@Override
	public String key() {
		// Picasso adds this key to its cache key; all instances share it, so circle results are
		// shared between them.
		return "circle";
	}
}
