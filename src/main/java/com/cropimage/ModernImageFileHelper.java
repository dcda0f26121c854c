/*
 * Resolves the album as a child of the shared Pictures directory. The folder is only named here,
 * and CropImage creates it.
 */
package com.cropimage;

import android.os.Environment;

import java.io.File;

/** API level 8 and above: the album is a folder in the shared Pictures directory. */
public class ModernImageFileHelper extends ImageFileHelper {

	@Override
	public File getAlbumDirectory(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				albumName);
	}
}
