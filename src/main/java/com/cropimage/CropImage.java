/*
 * Lets the user confirm and save a square crop of a picture file for the activity that started it.
 * onCreate reads the options from the Intent and decodes the source once through loadBitmap,
 * keeping it in sourceBitmap. The Save button runs saveCrop, which chains cropBitmap, outputFile
 * and writeBitmap and then returns the result. The scale, circleCrop and returnData flags are set
 * in onCreate and read by those later steps, so every step assumes onCreate ran with a loadable
 * picture.
 */
package com.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.widgets.CircleTransform;
import com.zalrevik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture at the "image-path" extra with Save and Cancel buttons. Save crops the centred
 * square of the picture (a circle with transparent corners when "circleCrop" is true), scales it
 * down to at most OUTPUT_SIZE pixels a side when "scale" is true, writes it next to the source
 * (or in the app's album when that folder is not writable) and returns RESULT_OK with the file's
 * path in the "imgPath" extra, plus the bitmap itself in "data" when "return-data" is true.
 * Cancel and Back return RESULT_CANCELED with no Intent.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private static final String TAG = "CropImage";

	/** Longest side the source is decoded at. */
	private static final int MAX_SOURCE_SIZE = 1024;
	/** Side of the saved crop when "scale" is set. */
	private static final int OUTPUT_SIZE = 480;

	/**
	 * Decoded and rotated once in onCreate, and every Save crops from it. It is never null once
	 * the buttons are wired, because onCreate returns before wiring them when decoding fails.
	 */
	private Bitmap sourceBitmap;
	private String imagePath;
	/**
	 * scale caps the crop side, circleCrop picks the circle and PNG output, and returnData adds
	 * the bitmap to the result.
	 */
	private boolean scale;
	private boolean circleCrop;
	private boolean returnData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		scale = intent.getBooleanExtra("scale", false);
		circleCrop = intent.getBooleanExtra("circleCrop", false);
		returnData = intent.getBooleanExtra("return-data", false);

		sourceBitmap = loadBitmap(imagePath);
		// A missing, unreadable or undecodable file ends the screen before any view is wired. The
		// return is needed because finish() does not stop onCreate from running on.
		if (sourceBitmap == null) {
			Toast.makeText(this, getString(R.string.crop_image_load_failed), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		ImageView imageView = (ImageView) findViewById(R.id.crop_image_view);
		imageView.setImageBitmap(sourceBitmap);

		Button saveButton = (Button) findViewById(R.id.btn_crop_save);
		Button cancelButton = (Button) findViewById(R.id.btn_crop_cancel);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// R ids are not compile-time constants in this build, so no switch.
		int id = v.getId();
		if (id == R.id.btn_crop_save) {
			saveCrop();
		} else if (id == R.id.btn_crop_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void saveCrop() {
		Bitmap cropped = cropBitmap(sourceBitmap);
		File outFile = outputFile();
		// A null folder or a failed write keeps the screen open with no result set, so the user
		// can retry or cancel.
		if (outFile == null || !writeBitmap(cropped, outFile)) {
			Toast.makeText(this, getString(R.string.crop_image_save_failed), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent data = new Intent();
		data.putExtra("imgPath", outFile.getAbsolutePath());
		if (returnData) {
			// This is the same bitmap that was written, not one read back from the file.
			data.putExtra("data", cropped);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/** The centred square, scaled down when asked, cut to a circle when asked. */
	private Bitmap cropBitmap(Bitmap source) {
		// Example: a 1024x768 decode gives 768, which becomes 480 with scale and stays 768 without
		// it. The side is never more than the shorter side of the source.
		int size = Math.min(source.getWidth(), source.getHeight());
		if (scale && size > OUTPUT_SIZE) {
			size = OUTPUT_SIZE;
		}
		Bitmap square = BitmapScaler.scaleTo(source, size, size, BitmapScaler.ScaleMode.CROP);
		if (circleCrop) {
			// CircleTransform recycles its input, the square made just above.
			return new CircleTransform().transform(square);
		}
		return square;
	}

	/**
	 * "<name>_crop.jpg" (".png" for a circle) beside the source, or in the album directory, or
	 * in the app's own files when neither can be written. Null when no folder can be made.
	 */
	private File outputFile() {
		File source = new File(imagePath);
		String name = source.getName();
		// dot > 0 keeps a name that only starts with a dot whole. "IMG_1.jpeg" gives
		// "IMG_1_crop.jpg", and ".hidden" gives ".hidden_crop.jpg".
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// The extension follows the format writeBitmap picks: PNG for the circle, so its
		// transparent corners survive, since JPEG has no alpha.
		name = name + "_crop" + (circleCrop ? ".png" : ".jpg");

		File dir = source.getParentFile();
		// getParentFile is null for a bare file name. Both that and a read-only folder fall back
		// to the album.
		if (dir == null || !dir.canWrite()) {
			ImageFileHelper helper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new ModernImageFileHelper()
					: new LegacyImageFileHelper();
			dir = helper.getAlbumDirectory(getString(R.string.app_name));
			// && binds before ||, so this falls back when the folder neither could be made nor
			// already exists, or when it exists but is not writable.
			if (!dir.mkdirs() && !dir.isDirectory() || !dir.canWrite()) {
				// getExternalFilesDir is null when external storage is unavailable, and then the
				// internal app folder is used.
				dir = getExternalFilesDir(null);
				if (dir == null) {
					dir = getFilesDir();
				}
			}
		}
		return dir != null ? new File(dir, name) : null;
	}

	private boolean writeBitmap(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			// Opening the stream replaces an earlier crop with the same name. A folder that cannot
			// be opened throws FileNotFoundException, an IOException, which is caught below.
			out = new FileOutputStream(file);
			if (circleCrop) {
				// compress returns false when encoding fails, and saveCrop treats that as a failed
				// save. PNG ignores the quality value.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + file + ": " + e.getMessage());
			return false;
		} finally {
			// Close errors are ignored, so the result already reported by compress stands.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** Decodes the file subsampled towards MAX_SOURCE_SIZE a side and turns it upright by its EXIF tag. */
	private Bitmap loadBitmap(String path) {
		// A null path, a folder or a missing file yields null before any decoding.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapScaler.decodeSampledFile(path, MAX_SOURCE_SIZE, MAX_SOURCE_SIZE,
				BitmapScaler.ScaleMode.FIT);
		if (bitmap == null) {
			return null;
		}

		int degrees = 0;
		try {
			// A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations also leave degrees
			// at 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			// An unreadable EXIF block only logs, and the picture is shown as decoded.
			Log.e(TAG, "Could not read the orientation of " + path + ": " + e.getMessage());
		}
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// A 90 or 270 rotation swaps the sides, e.g. 1024x768 becomes 768x1024. true asks for
			// filtering while rotating.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}
}
