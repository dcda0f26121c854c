/*
 * Builds the album path by plain concatenation: external storage root, then /dcim/, then the album
 * name. Nothing is created here.
 */
package com.cropimage;

import android.os.Environment;

import java.io.File;

/** Before API level 8 there is no shared Pictures directory: the album goes under dcim. */
public class LegacyImageFileHelper extends ImageFileHelper {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumDirectory(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
