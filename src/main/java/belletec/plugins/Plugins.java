/*
 * Keeps the application context and the two storage paths as static state for all plugins;
 * initApplication and initPath must run before RES lookups or the getters, which return null until
 * then.
 */
package belletec.plugins;

import android.content.Context;

import java.io.File;

/**
 * Where the plugins keep their files: the image root, from which every relative path that MPicture
 * takes hangs (it ends with "/"), and the cache path where the camera app writes its picture.
 */
public class Plugins {
	static Context application = null ;
	private static String imagePath = null ;
	private static String cachePath = null ;

	public static void initApplication(Context context) {
		application = context.getApplicationContext() ;
	}

	//图片根目录:有外部存储时用应用的外部文件目录
	public static void initPath(Context context) {
		File root = context.getExternalFilesDir(null) ;
		// getExternalFilesDir and getExternalCacheDir return null when shared storage is
		// unavailable, so internal storage is used instead.
		if (root == null) root = context.getFilesDir() ;
		File cache = context.getExternalCacheDir() ;
		if (cache == null) cache = context.getCacheDir() ;
		root.mkdirs() ;
		cache.mkdirs() ;
		// The trailing separator lets callers append a relative path as is, e.g. root +
		// "shots/a.jpg"; cachePath has none.
		imagePath = root.getAbsolutePath() + File.separator ;
		cachePath = cache.getAbsolutePath() ;
	}

	public static String getImagePath() { return imagePath ; }
	public static String getCachePath() { return cachePath ; }
}
