/*
 * Lets a registration screen pick a profile photo from the gallery or the camera, crop it and show
 * it in an ImageView. showPhotoOptions stores the target view and starts the camera (request 1) or
 * the gallery (request 2), and both paths end in a CropImage activity (request 3) whose cropped
 * file is decoded into the view. A camera photo first goes through processCapturedPhoto, which
 * resizes it, applies its EXIF rotation and writes it to MyImages/uploaded.jpg for cropping.
 * photoFile, photoPath and imageView carry state from each launch to its result, so they must be
 * set before the matching result arrives. onActivityResult also passes results to the Facebook
 * callback manager and handles request 0 for Google sign-in.
 */
package com.cydatia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.zalrevik.R;
import com.cropimage.BitmapScaler;
import com.cropimage.CropImage;
import com.cropimage.ImageFileHelper;
import com.cropimage.LegacyImageFileHelper;
import com.cropimage.ModernImageFileHelper;
import com.utilities.AppLogger;
import com.utilities.AppUtils;
import com.widgets.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class RegisterScreenBaseActivity extends NewRegisterScreenBaseActivity {

	/**
	 * Set by showPhotoOptions; a crop result is shown only while this is non-null.
	 */
	private ImageView imageView;
	/**
	 * Chosen in openCamera and read by getPhotoDirectory, so that method must run only after
	 * openCamera has set it.
	 */
	private ImageFileHelper cameraHelper;

	/**
	 * Camera output file; null when no file could be made, and then the camera result is ignored.
	 */
	private File photoFile;

	private String imageName = "";
	/**
	 * Path of the current photo: the camera file, then the resized copy, then the cropped file
	 * returned by CropImage.
	 */
	public String photoPath = "";

	private Uri imageUri;

	/**
	 * Set to MyImages/uploaded.jpg on external storage by each processed capture, so a new capture
	 * overwrites the previous one.
	 */
	private String uploadPath = "";

	private String timestamp = "";

	private final String imagePrefix = "IMG_";

	private final String imageSuffix = ".jpg";

	private String lastSavedPath = "";

	private String[] tempFileKeys = { "file" };
	private String[] extraKeys = { "" };

	/**
	 * 0 until a cropped photo has been shown, then 1; subclasses can read it to know a photo was
	 * chosen.
	 */
	protected int photoState = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Index 2 (Cancel) falls to the default case, so it only closes the dialog.
	 */
	public void showPhotoOptions(ImageView imageView) {

		this.imageView = imageView;

		final CharSequence[] items = { "Select Image From Gallery",
				"Open Camera", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:
					RegisterScreenBaseActivity.this.openGallery();
					break;
				case 1:
					RegisterScreenBaseActivity.this.openCamera();
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Non-null data first goes to the Facebook callback manager. Request 0 clears the Google
	 * sign-in flags and reconnects the client unless it is already connecting.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(data!=null)
			facebookCallbackManager
					.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // Google sign-in resolution
				if (resultCode == RESULT_OK) {
					isGoogleSignInRequested = false;
				}
				isResolvingConnection = false;
				if (!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
				break;
			}
		}

		// 1: camera capture, 2: gallery pick, 3: crop result
		if (requestCode == 1
				&& resultCode == RESULT_OK && photoFile != null) {

			// The image is read from photoFile, the file passed as EXTRA_OUTPUT in openCamera(),
			// not from data. Without it (no file could be made, or the activity was recreated
			// while the camera was open) the capture is dropped.
			AppLogger.logDebug("_photoFile.toString() ++ "
					+ photoFile.toString());

			String photoPath = photoFile.toString();

			int source = 1;
			processCapturedPhoto(photoPath, source);

		}

		else if (requestCode == 2
				&& resultCode == RESULT_OK) {

			// The picked content URI is turned into a file path through the MediaStore DATA
			// column, and that path is handed to CropImage, which answers as request 3.
			Uri galleryUri = data.getData();

			Log.v("", "galleryUri=" + galleryUri);

			String mimeType = getContentResolver().getType(galleryUri);

			Log.v("", "file type=" + mimeType);
			String filePath = getRealPathFromUri(galleryUri);

			Intent intent = new Intent(RegisterScreenBaseActivity.this,
					CropImage.class);
			intent.putExtra("image-path", filePath);
			intent.putExtra("scale", true);
			intent.putExtra("circleCrop", false);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, 3);
		} else if (requestCode == 3 && data != null && imageView != null) {

			// CropImage returns the cropped file's path in "imgPath". From here on, photoPath
			// points at that file. An activity recreated while CropImage was open has no
			// imageView to show it in, and drops it like the camera branch above.
			photoPath = data.getExtras().getString(
					"imgPath");

			Bitmap myBitmap = BitmapFactory.decodeFile(photoPath);

			myBitmap = ImageUtils.fixOrientation(myBitmap);
			// The photo counts as chosen only once it is on screen.
			photoState = 1;
			imageView.setImageBitmap(myBitmap);
		}
	}

	/**
	 * The answer arrives as request 2 with the chosen item's URI in data.
	 */
	private void openGallery() {

		Intent i = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(i, 2);

	}

	private void openCamera() {
		try {
			// The helper chosen here supplies the album directory that getPhotoDirectory uses.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				cameraHelper = new ModernImageFileHelper();
			else
				cameraHelper = new LegacyImageFileHelper();

			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// If no file can be made, createImageFile returns null and getAbsolutePath throws; the
			// catch clears photoFile and the camera still starts, but without EXTRA_OUTPUT, so its
			// request 1 result is dropped.
			try {
				photoFile = createImageFile();
				photoPath = photoFile.getAbsolutePath();
				Log.v("", "mCurrentPhotoPath=" + photoPath);
				imageUri = Uri.fromFile(photoFile);
				Log.v("", "mImageUri-------" + imageUri);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));

			} catch (Exception ex) {
				ex.printStackTrace();
				photoFile = null;
			}

			startActivityForResult(takePictureIntent, 1);

		} catch (Exception ex) {
			// Covers failures of the launch itself, such as ActivityNotFoundException when no app
			// handles ACTION_IMAGE_CAPTURE.
			ex.printStackTrace();
		}

	}

	private File createImageFile() {
		return buildImageFile();
	}

	@SuppressLint("SimpleDateFormat")
	private File buildImageFile() {

		// The stamp has minute precision; createTempFile inserts generated characters between
		// prefix and suffix, so two photos in the same minute still get separate files.
		timestamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());

		imageName = imagePrefix + timestamp;
		String imageFileName = imageName + imageSuffix;
		File albumFile = getPhotoDirectory();
		File imageFile = null;
		try {
			// A null albumFile makes createTempFile use the default temporary directory; an
			// IOException leaves imageFile null.
			imageFile = File.createTempFile(imageName, imageSuffix, albumFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageFile;
	}

	private File getPhotoDirectory() {
		File albumFile = null;

		// When external storage is not mounted the result stays null.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			albumFile = cameraHelper.getAlbumDirectory(getAppName());

			// mkdirs returns false when the directory already exists, so only a directory still
			// missing afterwards counts as a failure and yields null.
			if (albumFile != null)
				if (!albumFile.mkdirs()) {
					if (!albumFile.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
		}

		return albumFile;
	}

	private String getAppName() {
		return getString(R.string.app_name);
	}

	/**
	 * The passed path is replaced by photoFile's path whenever photoFile is set.
	 */
	public void processCapturedPhoto(String photoPath, int whichPhoto) {

		System.out.println("on camera successsssssss");

		this.photoPath = photoPath;

		Log.v("", "_photoFile=" + photoFile);

		if (photoFile != null) {
			this.photoPath = photoFile.getAbsolutePath();

		}

		if (this.photoPath != null)
			this.photoPath = resizeImage(this.photoPath);

		File dir = new File(Environment.getExternalStorageDirectory(),
				"MyImages");
		dir.mkdirs();
		String dirPath = dir.getAbsolutePath();

		// If the resize could not load the image, photoPath is null here, loadRotatedBitmap
		// returns null and saveBitmap leaves an empty file.
		Bitmap bitmap = loadRotatedBitmap(this.photoPath);

		uploadPath = dirPath + "/" + "uploaded.jpg";
		Log.e("", "newPath1...." + uploadPath);

		lastSavedPath = uploadPath;
		saveBitmap(bitmap, uploadPath);

		prepareUploadPhoto(uploadPath);

		Intent intent = new Intent(RegisterScreenBaseActivity.this,
				CropImage.class);
		intent.putExtra("image-path", uploadPath);
		intent.putExtra("scale", true);
		intent.putExtra("circleCrop", false);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);

	}

	/**
	 * Targets 1000 on the shorter side and 1000 times the whole-number ratio of the sides on the
	 * longer one: a 3000-wide, 4000-high photo gives ratio 1 and 1000 by 1000, a 1000 by 3000 one
	 * gives 1000 by 3000, and a square takes the else branch. Returns the path scaleImageFile
	 * gives back, or null when the bitmap cannot be loaded.
	 */
	protected String resizeImage(String sourcePath) {

		String outputPath = null;
		int maxSize = 1000;

		Uri targetUri = Uri.fromFile(new File(sourcePath));

		Bitmap bitmap = AppUtils.loadBitmapFromUri(targetUri,
				RegisterScreenBaseActivity.this);

		if (bitmap != null) {

			int height = bitmap.getHeight();
			int width = bitmap.getWidth();

			int newH = 0;
			int newW = 0;

			if (height > width) {

				newW = maxSize;
				newH = (height / width) * maxSize;

				outputPath = AppUtils.scaleImageFile(sourcePath, newH, newW,
						true, false);

			} else {

				newW = (width / height) * maxSize;
				newH = maxSize;

				outputPath = AppUtils.scaleImageFile(sourcePath, newH, newW,
						true, false);
			}

		}

		return outputPath;

	}

	/**
	 * Any existing file at the path is replaced and the bitmap is written as JPEG at quality 80. A
	 * null bitmap (a photo that could not be decoded) leaves the file empty, which CropImage
	 * reports. A null or blank path writes nothing. deleteOnExit removes the file when the VM
	 * exits normally.
	 */
	private void saveBitmap(Bitmap bitmap, String path) {

		if (path != null && path.trim().length() > 0) {

			File newFile = new File(path);
			newFile.delete();

			try {

				newFile.createNewFile();
				newFile.deleteOnExit();

				FileOutputStream fos = new FileOutputStream(newFile);
				if (bitmap != null)
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Decodes the saved file twice, the second time as ARGB_8888, and scales it with scaleBitmap;
	 * any failure, including a file that decodes to null, is caught and logged.
	 */
	private void prepareUploadPhoto(String path) {

		System.out
				.println("show photooooooooooooooooooooooooooooo");

		try {

			Bitmap bmp = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap bitmap = BitmapFactory.decodeFile(path, options);

			Log.v("", "bitmap=" + bitmap);

			bitmap = scaleBitmap(bitmap);

		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Fits the longer side to 960 and keeps the aspect ratio: 1920 by 1080 gives 960 by 540, and a
	 * square takes the else branch and gives 960 by 960.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {

		int newHeight = 0;
		int newWidth = 0;

		int oWidth = bitmap.getWidth();
		int oHeight = bitmap.getHeight();

		int targetWidth = 960;
		int targetHeight = 960;

		if (oWidth > oHeight) {
			newWidth = targetWidth;
			newHeight = (oHeight * newWidth) / oWidth;
		} else {
			newHeight = targetHeight;
			newWidth = (oWidth * newHeight) / oHeight;
		}

		return BitmapScaler.scaleTo(bitmap, newWidth, newHeight,
				BitmapScaler.ScaleMode.CROP);
	}

	/**
	 * Only the three plain rotations are applied; any other EXIF value, including a missing tag
	 * read as ORIENTATION_NORMAL, returns the bitmap as decoded. A null path or any exception,
	 * such as an unreadable file, yields null.
	 */
	private Bitmap loadRotatedBitmap(String path) {

		if (path == null)
			return null;

		try {

			Bitmap bitmap = BitmapFactory.decodeFile(path);

			ExifInterface exif = new ExifInterface(path);

			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Log.v("ExifInteface .........", "rotation =" + orientation);

			Log.v("orientation", "" + orientation);

			Matrix matrix = new Matrix();
			// Each rotated case decodes the file again and builds a new bitmap through the matrix
			// with filtering on.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);

				Log.v("in orientation", "" + orientation);
				Bitmap myBitmap = BitmapFactory.decodeFile(path);

				return Bitmap.createBitmap(myBitmap, 0, 0,
						myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

				matrix.postRotate(90);
				Log.v("in orientation", "" + orientation);

				Bitmap myBitmap = BitmapFactory.decodeFile(path);
				return Bitmap.createBitmap(myBitmap, 0, 0,
						myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);

				Log.v("in orientation", "" + orientation);

				Bitmap myBitmap = BitmapFactory.decodeFile(path);
				return Bitmap.createBitmap(myBitmap, 0, 0,
						myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
			} else
				return bitmap;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the first row of the MediaStore DATA column for the URI. managedQuery ties the
	 * cursor to this activity's lifecycle.
	 */
	public String getRealPathFromUri(Uri contentUri) {

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

}
