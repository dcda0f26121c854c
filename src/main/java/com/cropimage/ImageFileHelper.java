package com.cropimage;

import java.io.File;

/**
 * Tells where the photos of an album go on external storage. The layout differs between Android
 * versions: ModernImageFileHelper for API level 8 and above, LegacyImageFileHelper before.
 */
public abstract class ImageFileHelper {

	/** The album's directory; it may not exist yet, and the caller creates it. */
	public abstract File getAlbumDirectory(String albumName);
}
