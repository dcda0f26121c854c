/*
 * Decodes image files at reduced resolution and rescales bitmaps to a requested size, either
 * center-cropping to fill it (CROP) or fitting the whole image inside it (FIT). decodeSampledFile
 * reads the file's dimensions first, then decodes with a divisor from calculateSampleSize.
 * scaleBitmap draws a source rectangle from calculateCropRect into a target rectangle from
 * calculateFitRect on a new ARGB_8888 bitmap. Every size choice compares source and target aspect
 * ratios, so the requested width and height must be nonzero.
 */
package com.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

    public static Bitmap decodeSampledFile(String absolutePath, int reqWidth, int reqHeight, ScaleMode scaleMode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, which the sample size is computed
        // from.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, scaleMode);

        return BitmapFactory.decodeFile(absolutePath, options);
    }



    /**
     * CROP yields exactly reqWidth x reqHeight from a centered slice, while FIT scales the whole
     * bitmap and leaves one side shorter than requested.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight, ScaleMode scaleMode) {

        Rect src = calculateCropRect(bitmap.getWidth(), bitmap.getHeight(), reqWidth, reqHeight, scaleMode);
        Rect tar = calculateFitRect(bitmap.getWidth(), bitmap.getHeight(), reqWidth, reqHeight, scaleMode);

        Bitmap output = Bitmap.createBitmap(tar.width(), tar.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(bitmap, src, tar, paint);
        return output;
    }

    public static int calculateSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight, ScaleMode scaleMode) {
        int sampleSize;
        // The integer division keeps the limiting side at or above its requested size; 4000x3000
        // toward 800x800 gives 4000/800 = 5 in FIT and 3000/800 = 3 in CROP.
        if (scaleMode == ScaleMode.FIT) {
            final float tAspectRatio = reqWidth / (float)reqHeight;
            final float oAspectRatio = outWidth / (float)outHeight;

            if (oAspectRatio > tAspectRatio) {
                sampleSize = outWidth / reqWidth;
            } else {
                sampleSize = outHeight / reqHeight;
            }
        } else {
            final float tAspectRatio = reqWidth / (float)reqHeight;
            final float oAspectRatio = outWidth / (float)outHeight;

            if (oAspectRatio > tAspectRatio) {
                sampleSize = outHeight / reqHeight;
            } else {
                sampleSize = outWidth / reqWidth;
            }
        }
        return sampleSize;
    }

    public static Rect calculateCropRect(int outWidth, int outHeight, int reqWidth, int reqHeight, ScaleMode scaleMode) {
        Rect cropRect;

        if (scaleMode == ScaleMode.CROP) {
            final float tAspectRatio = reqWidth / (float)reqHeight;
            final float oAspectRatio = outWidth / (float)outHeight;

            // With 4000x3000 toward 800x800, the ratio is 1 and the width is 3000, so left is 500
            // and the rect spans 500..3500.
            if (oAspectRatio > tAspectRatio) {
                // Crop width
                final int width = (int)(outHeight * tAspectRatio);
                final int left = (outWidth - width) / 2;
                cropRect = new Rect(left, 0, left + width, outHeight);
            } else {
                // Crop height
                final int height = (int)(outWidth / tAspectRatio);
                final int top = (outHeight - height) / 2;
                cropRect = new Rect(0, top, outWidth, top + height);
            }
        } else {
            cropRect = new Rect(0, 0, outWidth, outHeight);
        }

        return cropRect;
    }

    public static Rect calculateFitRect(int outWidth, int outHeight, int reqWidth, int reqHeight, ScaleMode scaleMode) {
        Rect fitRect;

        if (scaleMode == ScaleMode.FIT) {
            final float oAspectRatio = outWidth / (float)outHeight;
            final float tAspectRatio = reqWidth / (float)reqHeight;

            // With 4000x3000 toward 800x800, the height is (int)(800/1.333) = 600, giving a
            // 800x600 target.
            if (oAspectRatio > tAspectRatio) {
                // Fit width
                final int height = (int)(reqWidth / oAspectRatio);
                fitRect = new Rect(0, 0, reqWidth, height);

            } else {
                // Fit height
                final int width = (int)(oAspectRatio * reqHeight);
                fitRect = new Rect(0, 0, width, reqHeight);
            }
        } else {
            fitRect = new Rect(0, 0, reqWidth, reqHeight);
        }

        return fitRect;

    }

    public static enum ScaleMode {
        CROP,
        FIT
    }


}
