package com.ralvodor.lib.models;

import android.os.Environment;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.abs.JSONDerivedObject;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents meta data for an inline video associated with an exercise
 */
public class InlineVideo extends JSONDerivedObject {

	private static final String INLINE_VIDEO_CACHE_DIR = ".InlineVideos/";

	private static final String ID = "id";
	private static final String BASE_FILENAME = "base_filename";

	public static final boolean USE_HALFSIZE_VIDEO = false;

	/**
	 * Resolved once when the class is first loaded, so later changes to the storage location are
	 * not picked up.
	 */
	private static String sBaseCachePath = createBaseCachePath();

	private final Integer mId;
	// appending _hd720.mp4 or _vga.mp4 or _qvga.mp4 to this base resource name
	// produces the resource for the chosen resolution
	private final String mBaseFilename;

	public InlineVideo(JSONObject input) throws JSONException {
		this.mId = input.isNull(ID) ? null : input.getInt(ID);
		this.mBaseFilename = input.isNull(BASE_FILENAME) ? null : input.getString(BASE_FILENAME);
	}

	public String getBaseFilename() {
		return mBaseFilename;
	}

	/**
	 * Get path to a local cache file for the given uri
	 * @param uriPath uri for file
	 * @throws MalformedURLException
	 */
	public static String getLocalPathFromUrl(String uriPath) throws MalformedURLException {
		// Keeps only the last path segment, so ".../clips/pushup_vga.mp4" maps to the cache
		// directory plus "pushup_vga.mp4". A string with no slash, or one ending in a slash, is
		// rejected.
		int resourceNameIndex = uriPath.lastIndexOf('/');
		if (resourceNameIndex == -1) {
			throw new MalformedURLException("Could not find resource name in uri");
		}

		String resName = uriPath.substring(resourceNameIndex + 1);
		if (resName.length() < 1) {
			throw new MalformedURLException("Invalid resource name in uri");			
		}

		StringBuilder builder = new StringBuilder(sBaseCachePath);
		builder.append(resName);
		return builder.toString();
	}

	/**
	 * For this inline media object, check to see if it is locally cached and if so,
	 * return the absolute path on disk for the media.
	 * Check for local caching for all supported resolutions
	 * @return null if not available or filename path if available
	 */
	public String getCachedPathIfAvailable() {
		// Resolutions are tried in enum order, HD720 then VGA then QVGA, so the largest cached
		// copy wins.
		for (VideoResolutionName res : VideoResolutionName.values()) {
			String path = getCachePathForResolution(res);
			File f = new File(path);
			if (f.exists()) {
				return path;
			}
		}

		return null;
	}

	/**
	 * This may return a local cached copy path that does not exist!  Use {@link #getCachedPathIfAvailable()}
	 * to verify it is on the file system
	 */
	private String getCachePathForResolution(VideoResolutionName res) {
		StringBuilder builder = new StringBuilder(sBaseCachePath);
		builder.append(mBaseFilename);

		// media files are named like: videoname_resolution.mp4
		builder.append("_");
		builder.append(res.toString());
		builder.append(".mp4");

		return builder.toString();
	}

	/**
	 * Make a file path on external storage to store inline example videos
	 */
	private static String createBaseCachePath() {
		// The parts are joined without adding separators, so any slashes between them must come
		// from getMainDir and the cache directory constant.
		StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().toString());
		builder.append(RalvodorApplication.getMainApp().getMainDir());
		builder.append(INLINE_VIDEO_CACHE_DIR);
		return builder.toString();
	}

	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		if (mId != null) {
			json.put(ID, mId);
		}
		if (mBaseFilename != null) {
			json.put(BASE_FILENAME, mBaseFilename);
		}
		return json;
	}

	/**
	 * The declaration order sets lookup priority in getCachedPathIfAvailable, and toString
	 * supplies the file name suffix.
	 */
	private static enum VideoResolutionName {
		HD720("hd720"),
		VGA("vga"),
		QVGA("qvga");

		private final String mName;

		private VideoResolutionName(String name) {
			this.mName = name;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

}
