package com.ralvodor.lib.utils;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.ralvodor.lib.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for closing streams, checking external storage, building hashed cache paths and
 * deleting or creating files. Failures are logged, never thrown.
 */
public class FileUtil {
	public static final String WAV_FILE_EXTENSION = ".wav";
	public static final String CAF_FILE_EXTENSION = ".caf";
	public static final String OGG_FILE_EXTENSION = ".ogg";

	private static final String TAG = FileUtil.class.getSimpleName();

	/**
	 * A null argument is ignored. An IOException from close() is logged at verbose level and
	 * swallowed, so this is fit for finally blocks.
	 */
	public static void close(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.verbose(TAG, "IOException closing object: %s", e.getMessage());
			}
		}
	}

	public static boolean externalStorageIsAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean externalStorageIsNotAvailable() {
		return !externalStorageIsAvailable();
	}

	/**
	 * @return true if external storage is unavailable or there is less than 1MB left on it
	 */
	public static boolean isExternalStorageFull() {
		// Unavailable storage counts as full. The limit is a decimal megabyte, 1,000,000 bytes.
		return externalStorageIsNotAvailable() || getExternalStorageFreeSpaceInBytes() < Constants.ONE_MEGABYTE_IN_BYTES;
	}
	
	/**
	 * @return the total number of bytes of external storage, or 0 if it is unavailable
	 */
	public static long getTotalExternalStorageSpaceInBytes() {
		if(externalStorageIsNotAvailable()){
			return 0;
		}
	
		StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are cast to long before multiplying so the product cannot overflow int. For
		// example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes.
		return (long)s.getBlockCount() * (long)s.getBlockSize();
	}

	/**
	 * @return the number of bytes free in external storage
	 */
	public static long getExternalStorageFreeSpaceInBytes() {
		if(externalStorageIsNotAvailable()) { 
			return 0;
		}
	
		StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Counts only blocks available to the app, with the same long cast as the total.
		return (long)s.getAvailableBlocks() * (long)s.getBlockSize();
	}
	
	// sanitize a given file path by only allowing characters in it which are valid
	// this includes converting bad characters to _
	private final static String sPathPattern = "[^a-zA-Z0-9-_." + File.separatorChar + "]";
	/**
	 * Every character outside the class becomes '_' and the separator is kept, so directory levels
	 * survive. For example, "a b:c" becomes "a_b_c".
	 */
	private final static Pattern sPathSanitizer = Pattern.compile(sPathPattern);
	public static String sanitizePath(String pathString) {
	    Matcher matcher = sPathSanitizer.matcher(pathString);
	    return matcher.replaceAll("_"); // replace every char that doesn't match with _
	}

	/**
	 * Get the path to the file identified by the given URI, within a
	 * 2 level cache directory structure of length 4 folder names each.
	 * 
	 * @param basePath the directory under which to create the hashed-path directory structure
	 * @param uri the url to get the path for
	 * @return the sanitized hashed file path
	 */
	public static String getHashedFilePath(String basePath, Uri uri) {
		// hash url to get unique ID
		// use last 4 characters of URL as extension
		String finalUrl = uri.toString();
		// Throws if the URI string is shorter than 4 characters. The last 4 characters are kept
		// whatever they are, e.g. ".png" from ".../img.png".
		String extension = finalUrl.substring(finalUrl.length() - 4, finalUrl.length()); 
		String urlMd5 = StringUtil.md5(finalUrl);
		String fileNameNoPath = urlMd5 + extension; 
		
		// The String overload hashes this name again before splitting it.
		return getHashedFilePath(basePath, fileNameNoPath);
	}
	
	public static String getHashedFilePath(String basePath, String fileNameNoPath) {
		// Needs at least 4 characters. The tail is kept so the cached file keeps its extension.
		String extension = fileNameNoPath.substring(fileNameNoPath.length() - 4, fileNameNoPath.length()); 
		String nameMd5 = StringUtil.md5(fileNameNoPath);
		String newFileNameNoPath = nameMd5 + extension; 
		return getSplitHashedFilePath(basePath, newFileNameNoPath);
	}
	   	
   	// structures a hashed file name into a two parts of length four to create a two-layer
   	// file hierarchy
   	// e.g.  given /home/ and a file called 0123456789abcdef
   	// we would get  /home/0123/4567/0123456789abcdef
   	private static String getSplitHashedFilePath(String basePath, String fileNameNoPath) {
   		// Needs at least 8 characters or substring throws.
   		String parentPath1 = fileNameNoPath.substring(0, 4);
   		String parentPath2 = fileNameNoPath.substring(4, 8);

   		// basePath is used as given, so it must already end with a separator.
   		StringBuilder path = new StringBuilder(basePath);
        path.append(parentPath1);
        path.append("/");
        path.append(parentPath2);
        path.append("/");
        path.append(fileNameNoPath);
        
        // The whole path, basePath included, goes through sanitizePath.
        return FileUtil.sanitizePath(path.toString()); // sanitize to be safe
   	}

	public static void deleteAllFilesInDirectory(String filePath) {
		File path = new File(filePath);
		// listFiles() returns null when the path is not a readable directory, so nothing is
		// deleted then.
		File[] files = path.listFiles();
		if (files != null) {
			for(final File f : files) {
				// Only plain files are deleted. Subdirectories and their contents are left in
				// place.
				if (f.exists() && f.isFile()) {
					Log.debug(TAG, "Deleting cache file %s", f.getPath());
					safeDelete(f);
				}
			}
		}
	}

	public static void safeDelete(File f) {
		// Null or missing files are skipped. A failed delete is only logged.
		if (f != null && f.exists() && !f.delete()) {
			Log.warning(TAG, "File could not be deleted: %s", f.toString());
		}
	}
	
	/**
	 * Synchronized on the class so concurrent callers of this method run one at a time. An
	 * existing directory is not an error.
	 */
	public static synchronized void safeMkdirs(File f) {
		if (f != null && !f.exists() && !f.mkdirs()) {
			Log.warning(TAG, "Could not create dir: %s", f.toString());
		}
	}	
}
