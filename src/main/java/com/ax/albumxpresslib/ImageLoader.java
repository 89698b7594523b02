package com.ax.albumxpresslib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Loads album images through a file cache in a folder under external storage.
 */
public class ImageLoader {

	private final File cacheDir;

	public ImageLoader(Context context, int minImageSize, int requiredSize, int stubImageId, String cacheFolderName) {
		cacheDir = new File(Environment.getExternalStorageDirectory(), cacheFolderName);
		cacheDir.mkdirs();
	}

	/** Deletes the files in the cache folder. */
	public void clearCache() {
		CommonUtils.deleteFilesIn(cacheDir);
	}
}
