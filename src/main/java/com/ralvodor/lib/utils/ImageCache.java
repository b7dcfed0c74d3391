package com.ralvodor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvodor.lib.RalvodorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Maintains an in-memory and on-disk cache of images loaded asynchronously from
 * arbitrary URLs.
 * 
 * Images are stored in memory using SoftReferences so that they can be cleared
 * in order to avoid out of memory issues. If the image is already loaded in
 * memory, it is set immediately on the view, else it is loaded from disk or
 * downloaded from the web on a thread pool executor, and downloaded images are
 * saved to disk.
 * 
 * Because this class may be called from multiple threads, shared state is kept
 * in synchronized maps.
 */
public class ImageCache {
	/**
	 * Set to true for verbose debug logging of multithreaded image loading.
	 * Can slow things down drastically if enabled.
	 */
    private static final boolean REALLY_VERBOSE_LOGGING = false;
    
	/**
	 * Tag for log messages
	 */
	private static final String TAG = ImageCache.class.getSimpleName();
	private static final String WORKER_TAG = TAG + ".Worker";
	
	/**
	 * Directory of image cache on disk beneath the main data directory
	 */
	private static final String IMAGE_CACHE_DIR = ".ImageCache/";
	
	/**
	 * Default extension for images loaded into the cache.
	 */
	private final static String DEFAULT_IMAGE_EXTENSION = ".png";
	
	/**
	 * Specifies whether scaled images should be filtered 
	 * (generally smoother) or not (generally faster)
	 */
	private static final boolean FILTER_SCALED_IMAGE = true;
	
	/**
	 * Reference to the android app resources - needed in order to create
	 * drawables from bitmaps not loaded through the image view.
	 */
	private final Resources mResources;
	
	/**
	 * Constant for image caches which do not round any corners.
	 */
	public static final float NO_ROUNDED_CORNERS = 0;
	
	/**
	 * Size of the rounded corner on displayed images in pixels.
	 */
	public static final float DEFAULT_BITMAP_ROUNDED_CORNER_SIZE_PX = 5;
	private final float mRoundedCornerSize;
	
	/**
	 * Default image to display for errors and until loaded images are available.
	 */
	private BitmapDrawable mDefaultDrawable;
	
	/**
	 * The maximum amount of time to idle a thread prior to destroying it.
	 */
	private static final int CORE_POOL_THREAD_TIMEOUT_SECONDS = 120;
	
	/**
	 * Maximum size of an image loading executor thread pool.
	 */
	private static final int THREAD_POOL_SIZE = 4;

    /**
     * A thread pool executor for image loading.  Uses a LinkedBlockingStack to ensure
     * images loaded from urls are those which are currently visible.
     */
    private static final BlockingQueue<Runnable> linkedBlockingStack = new LinkedBlockingStack();
    /**
     * Shared by every ImageCache instance. Core and maximum sizes are equal, so at most four loads
     * run at once and further tasks wait in the queue rather than starting extra threads.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor( THREAD_POOL_SIZE, THREAD_POOL_SIZE,
    		CORE_POOL_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, linkedBlockingStack, new LowPriorityThreadFactory(WORKER_TAG));

	
	/**
	 * Overall size (vertical or horizontal) of a cached image. This should be as big as the
	 * largest dimension of the largest ImageView that will be using this
	 * image cache.
	 */
	private final int mWidth;
	private final int mHeight;
	
	private static final int HARD_MEMORY_CACHE_SIZE = 0;
	
	/**
	 * Memory cache of loaded images. Backed by a hard cache and a series of soft references that
	 * are garbage collected as memory is needed.
	 */
	private final Map<String, BitmapDrawable> mMemoryCache = Collections
			.synchronizedMap(new SoftHashMap<String, BitmapDrawable>(
					HARD_MEMORY_CACHE_SIZE));
	
	/**
	 * Images currently being viewed keyed to their last loaded url
     * Note that it is possible for multiple ImageViews for the same
     * URL - both still need to be updated on image load complete.
	 */
	private final Map<ImageView, String> mImageViews = 
		Collections.synchronizedMap(new WeakHashMap<ImageView, String>(THREAD_POOL_SIZE * 4));
	
	/**
	 * Creates an empty image cache with the specified cached image bitmap size
	 * @param resourceId resource id of the default image to load for the cache
	 * @param width the max allowed width intended to be displayed for the cached image 
	 * @param height the max allowed height intended to be displayed for the cached image 
	 * @param roundedCornerSize size of the rounded corners in pixels
	 */
	public ImageCache(Context context, int width, int height,
			int resourceId, float roundedCornerSize) {
		Log.verbose(TAG, "Creating image cache of size: %dx%d", width, height);
		mResources = context.getResources();
		mWidth = width;
		mHeight = height;
		this.mRoundedCornerSize = roundedCornerSize;
		try {
			Bitmap b = BitmapFactory.decodeResource(mResources, resourceId);
			// Only an image strictly smaller than the cache in both dimensions keeps its own size;
			// anything else is stretched to exactly width x height, ignoring aspect ratio.
			if (b.getWidth() < width && b.getHeight() < height) {				
				b = ImageUtil.createRoundedCornerBitmap(b, mRoundedCornerSize);
				mDefaultDrawable = new BitmapDrawable(mResources, b);
			} else {			
				b = Bitmap.createScaledBitmap(b, width, height, FILTER_SCALED_IMAGE);
				if (b != null){
					b = ImageUtil.createRoundedCornerBitmap(b, mRoundedCornerSize);				
					mDefaultDrawable = new BitmapDrawable(mResources, b);				
				}
			}
		} catch (OutOfMemoryError e) {
			Log.warning(TAG, "OOM creating default image cache bitmap - default image is probably null");
			// The rest of the class treats a null default as absent: it is never set on a view,
			// and isDefaultImage returns false for it.
			mDefaultDrawable = null;
		}
	}

	/**
	 * Creates an empty image cache with rounded corners with the specified cached image bitmap size
	 * @param context application context
	 * @param resourceId resource id of the default image to load for the cache
	 * @param width the max allowed width intended to be displayed for the cached image 
	 * @param height the max allowed height intended to be displayed for the cached image 
	 */
	public ImageCache(Context context, int width, int height,
			int resourceId) {
		this(context, width, height, resourceId,
				DEFAULT_BITMAP_ROUNDED_CORNER_SIZE_PX);
	}
	
	
	/**
	 * Returns a bitmap for the given url. If the image is not on disk yet, this
	 * method downloads it and waits for that download to complete, potentially
	 * blocking whatever thread called it. Returns the default image bitmap if
	 * the image could not be loaded.
	 * 
	 * @param urlStr
	 *            url of the bitmap to return
	 */
	public Bitmap getBitmapSynchronous(String urlStr) {
		Bitmap rtn;
		if (StringUtil.isNullOrEmpty(urlStr)) {
			rtn = getDefaultImageBitmap();
		} else {
			URL url;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				Log.warning(TAG, "Could not parse url: %s", urlStr);
				Log.warning(TAG, "Exception: %s", e.getMessage());
				rtn = getDefaultImageBitmap();
				return rtn;
			}
			
			// Download the image if it is not on disk yet
			if (!isImageOnDisk(url)) {
				// Blocks the calling thread on the network. The image view is null, so no view is
				// updated.
				loadImageFromUrl(null, url, urlStr);
			}
			
			// Load the image from disk into the memory cache
			loadImageFromDisk(null, url, urlStr);
			
			// Also finds downsampled images, which loadImageFromUrl puts in memory without saving
			// to disk, unless the soft reference has since been cleared.
			BitmapDrawable bd = mMemoryCache.get(urlStr);
			if (bd == null) {
				// If the image did not load use the default drawable
				rtn = getDefaultImageBitmap();
			} else {
				rtn = bd.getBitmap();
			}
		}

		return rtn;
	}
	

	
	/**
	 * Given a URL, determines the file in which the corresponding data is stored.
	 * @param url
	 * @return the local path of the cached image on external storage. Returns null 
	 * if external storage is not available.
	 */
	public String getPathFromUrl(URL url) {
		String rtn = null;

		if (FileUtil.externalStorageIsNotAvailable()) {
			Log.warning(TAG, "External storage is not available!");
			return rtn;
		}
		
		StringBuilder path = new StringBuilder();
		path.append(Environment.getExternalStorageDirectory().toString());
		path.append(RalvodorApplication.getMainApp().getMainDir());
		path.append(IMAGE_CACHE_DIR);
		path.append(mWidth);
		path.append("x");
		path.append(mHeight);
		path.append("/");
		path.append(url.getHost());

		String urlPath = url.getPath();
		// Everything from the last dot on is replaced with .png, matching the PNG format used when
		// saving; a path without a dot keeps its full length.
		int last = urlPath.lastIndexOf(".");
		if (last == -1) {
			last = urlPath.length();
		}
		
		String filePath = urlPath.substring(0, last);
		
		path.append(filePath);
		path.append(DEFAULT_IMAGE_EXTENSION);
		
		rtn = path.toString();
		rtn = FileUtil.sanitizePath(rtn);
		
		return rtn;
	}
	
	/**
	 * Returns a reference to the thread pool executor that loads images.  
	 * Specifically exposed to be able to cancel operations in progress.
	 */
	public static ThreadPoolExecutor getThreadPoolExecutor() {
		return sExecutor;
	}
	
	/**
	 * 
	 * @param drawable
	 * @return true if the provided drawable is the same as the current default image
	 * in memory for images being loaded from the web
	 */
	public boolean isDefaultImage(Drawable drawable){
		// A null default never matches, so when the default failed to load nothing counts as the
		// default image.
		return mDefaultDrawable == null ? false : mDefaultDrawable.equals(drawable);
	}
	
	
	/**
	 * @param urlStr - url of an asset
	 * @return true if that asset has been loaded into memory, false if not
	 */
	public boolean isImageInMemory(String urlStr){
		 return mMemoryCache.get(urlStr) != null;
	}
	
	/**
	 * loads an image from a URL
	 * 
	 * @param imageView
	 * @return the file containing the saved image, or null if we could not save the image for any reason
	 */
	public File loadImageFromUrl(ImageView imageView, URL url, String urlStr) {
        File diskCachedFile = null;
        ImageUtil.BitmapWithSampleSize bitmapWithSample = null;

        try {
            logVerbose("Loading image from url: %s", urlStr);
            // An IO failure or interrupt leaves bitmapWithSample null, which is handled below as a
            // failed download.
            bitmapWithSample = ImageUtil.createBitmapWithOomSafety(url);
        } catch (IOException ignored) {
		} catch (InterruptedException ignored) {
        }

        Bitmap bitmap = null;
        if (bitmapWithSample != null) {
            bitmap = bitmapWithSample.mBitmap;
        }

		if (bitmap != null) {
			// Scale bitmap to desired size and round corners
            Bitmap resultBitmap = bitmap;
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, FILTER_SCALED_IMAGE);
                resultBitmap = scaledBitmap;

                // resultBitmap already points at the scaled copy, so the original is recycled only when
                // createScaledBitmap returned a new bitmap; if it handed back the source
                // unchanged, recycling it would destroy the image still in use.
                safeRecycle(resultBitmap, bitmap);

                resultBitmap = ImageUtil.createRoundedCornerBitmap(scaledBitmap, mRoundedCornerSize);
            } catch (OutOfMemoryError e) {
                Log.debug(TAG, "OOM during image rescale");
            }
            // After an OOM, resultBitmap holds the last stage that succeeded: the original bitmap if scaling
            // failed, or the scaled, unrounded one if rounding failed.
            BitmapDrawable bd = new BitmapDrawable(mResources, resultBitmap);
			
			// Put image into the cache and update the imageview if necessary
			putImageInCacheAndUpdateImage(urlStr, bd, imageView);			

			// Only save the image to disk if it was not downsampled
            if (bitmapWithSample.mSampleSize == 1 && scaledBitmap != null) {
                diskCachedFile = saveImageToDisk(url, urlStr, scaledBitmap);
            } else {
                Log.verbose(TAG, "Skipping save of loaded image because it has been downsampled");
            }

            // Frees the scaled copy once it has been saved, unless rounding failed and the
            // drawable still holds it.
            safeRecycle(resultBitmap, scaledBitmap);
            logVerbose("Loaded image from url:  %s", urlStr);
		} else {
			// url could not be downloaded
			Log.warning(TAG, "Could not create bitmap from url: %s", urlStr);
			handleImageLoadFromUrlError(urlStr);
		}
        return diskCachedFile;
	}

    /**
     * Allows to easily recycle a bitmap without have to worry about whether the bitmap is the same as the
     * original or if the memory is empty
     * @param inUse the resultant bitmap that has been saved or used
     * @param toRecycle the bitmap to be recycled
     */
    private void safeRecycle(Bitmap inUse, Bitmap toRecycle) {
        // Null bitmaps and the bitmap still in use are left alone, and an already recycled bitmap
        // is not recycled twice.
        if (toRecycle != null && toRecycle != inUse) {
            if (!toRecycle.isRecycled()) {
                toRecycle.recycle();
            }
        }
    }

	/**
	 * Initiates loading of an image for an ImageView and sets the image on the view if already present in memory.
     * NOTE: imageView may NOT be null!
	 * @param imageView
	 * @param urlStr
	 */
	public void setImage(ImageView imageView, String urlStr) {

		// Enforced only in debug builds; release builds proceed on any thread.
		if (RalvodorApplication.getMainApp().debug() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException("Must call setImage() from the main thread");
		}
		
		// Only update the image of the imageview being displayed
		mImageViews.put(imageView, urlStr);
		
		BitmapDrawable bd;			
		if (StringUtil.isNullOrEmpty(urlStr)) {
			bd = mDefaultDrawable;
			updateImageDrawable(imageView, bd);
		} else {
			bd = mMemoryCache.get(urlStr);
			if (bd == null) {
				// Resource URIs are decoded synchronously on the main thread and cached as they
				// are, without scaling or rounded corners.
				if (urlStr.startsWith("android.resource")){
					bd = createDrawableFromResource(urlStr);					
					mMemoryCache.put(urlStr, bd);
				} else {
					bd = mDefaultDrawable;
					// NOTE: we could possibly call imageView.setImageResource(loadingResId) or similar
					// here to set an interim placeholder image until the new image is loaded from disk/url
					// after the image view is updated by the executor memory map
					makeRequestWithExecutor(imageView, urlStr);
				}			
			}
			
			
			if (RalvodorApplication.getMainApp().debug()) {
				String msg;
				if (isDefaultImage(bd)) {
					msg = "** Updating to default image for: %s";
				} else {
					msg = "Updating image for: %s";
				}
				logVerbose(msg, imageView.toString());
			}				
			updateImageDrawable(imageView, bd);
		}
	}

	/**
	 * Creates a drawable from the provided url
	 * 
	 * assumes a url of the form :
	 * "android.resource://<package>/<resource_id>"
	 * 
	 * @param urlStr
	 * @return
	 */
	private BitmapDrawable createDrawableFromResource(String urlStr) {
		BitmapDrawable rtn = null;
		try {
			Uri uri = Uri.parse(urlStr);
			// A path of "/123" becomes resource id 123.
			String id = uri.getPath().substring(1);
            int resId = Integer.parseInt(id);

			logVerbose("Getting drawable for resource: %d", resId);
			Bitmap b = BitmapFactory.decodeResource(mResources, resId);
			rtn = new BitmapDrawable(mResources, b);
		} catch (OutOfMemoryError e) {
			Log.warning(TAG, "Out of memory creating image from resource: %s", urlStr);			
			rtn = mDefaultDrawable;
		}
		return rtn;
	}

	private Bitmap getDefaultImageBitmap() {
		return mDefaultDrawable == null ? null : mDefaultDrawable.getBitmap();
	}
	

	private void handleImageSaveError(String urlStr, String filePath, File file, Throwable t){
		Log.warning(TAG, "Could not write image to file: %s, %s", filePath, t.getMessage());
		// delete the cache entry if one was probably somehow written
		FileUtil.safeDelete(file);
		handleImageLoadFromUrlError(urlStr);
	}
	

	private void handleImageLoadFromUrlError(String urlStr) {
		// If the current bitmap loaded was the default remove it from cache to be attempted for reload
		BitmapDrawable bitmap = mMemoryCache.get(urlStr);
		// Only a default placeholder is dropped, such as one cached after an OOM while decoding a
		// resource, so the next request retries; a real image stays cached.
		if (isDefaultImage(bitmap)) {
			// Remove from cache if failed to load url
			mMemoryCache.remove(urlStr);
		}		
	}
	
	/**
	 * do we have an imageview that matches the desired url for that imageview?
	 * if not, the request is stale and we should return
	 * 
	 * @param imageView
	 * @param url
	 * @return
	 */
	private boolean imageViewIsStale(ImageView imageView, String url){
		String imageUrl = mImageViews.get(imageView);
		if(imageUrl == null || !imageUrl.equals(url)){
			logVerbose("ImageView is stale: %s", imageView.toString());
			return true;
		}
		return false;
	}


	/**
	 * Tests whether the given image exists on disk.
	 * @param url
	 * @return true if the image exists, else false
	 */
	private boolean isImageOnDisk(URL url) {
		boolean rtn = false;
		try {
            String filePath = getPathFromUrl(url);
            if (filePath != null) {
                File file = new File(filePath);
                rtn = file.exists();
            }
		} catch (OutOfMemoryError t) {
	        Log.warning(TAG, "OOM checking for cached image on disk");
		}
		return rtn;
	}
	
	/**
	 * Loads an image into the current view from disk.
	 * 
	 * @param imageView - optional imageview
	 * @param url
	 * @param urlStr
	 * @return the loaded drawable for the image or null if not on disk
	 */
	private BitmapDrawable loadImageFromDisk(ImageView imageView, URL url,
			String urlStr) {
		BitmapDrawable rtn = null;
		Bitmap b = null;
		try {
			String filePath = getPathFromUrl(url);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Attempt to load the image from disk into the imageview
                    logVerbose("Loading image from disk: %s", filePath);
                    b = ImageUtil.createBitmapWithOomSafety(filePath);
                    if (b != null) {
                        Bitmap rounded = ImageUtil.createRoundedCornerBitmap(b, mRoundedCornerSize);
                        b.recycle();

                        rtn = new BitmapDrawable(mResources, rounded);
                        putImageInCacheAndUpdateImage(urlStr, rtn, imageView);
                    } else {
                        Log.warning(TAG, "Could not create bitmap from disk: %s", filePath);
                    }
                }
            }
		} catch (OutOfMemoryError t) {
	        Log.warning(TAG, "OOM getting image from disk");
		}
		return rtn;
	}

	/**
	 * Helper to log verbose multi-threaded image loading.
	 * 
	 * @param msg
	 * @param args
	 */
	private static void logVerbose(String msg, Object... args) {
        if (REALLY_VERBOSE_LOGGING) {
            Log.verbose(TAG, msg, args);
        }
			
	}

	/**
	 * Submits a task loading the image for the given view to the executor.
	 * 
	 * @param imageView
	 * @param urlStr
	 */
	private void makeRequestWithExecutor(ImageView imageView, String urlStr) {
		// Starts as true so that any failure to submit clears a cached default entry for this URL.
		boolean executorError = true;
		try {
			logVerbose("Submitting image load task to executor: %s", urlStr);
			sExecutor.submit(new ImageLoader(imageView, urlStr));
			executorError = false;
		} catch (NullPointerException e) {
			Log.warning(TAG, "NPE submitting image loader task");
		} catch (RejectedExecutionException e) {
			Log.warning(TAG, "Rejected image loader task");
		}
		if (executorError) {
			handleImageLoadFromUrlError(urlStr);
		}
	}

	
	private class ImageLoader implements Runnable {

		private final ImageView mImageView;
		private final String mUrlStr;

		public ImageLoader(ImageView imageView, String urlStr) {
			this.mImageView = imageView;
			this.mUrlStr = urlStr;
		}

		@Override
		public void run() {
			URL url;
			try {
				url = new URL(mUrlStr);
			} catch (MalformedURLException e) {
				Log.warning(TAG, "Could not parse url: %s", mUrlStr);
				Log.warning(TAG, "Exception: %s", e.getMessage());
				
				// A malformed URL shows the default image, unless the view has since moved on to
				// another URL.
				updateImage(mUrlStr, mDefaultDrawable, mImageView);
				return;
			}
			
			// Attempt to load the image from disk, or from the web if not on disk
			if (!imageViewIsStale(mImageView, mUrlStr)) {				
				BitmapDrawable bd = loadImageFromDisk(mImageView, url, mUrlStr);
				if (bd == null && !imageViewIsStale(mImageView, mUrlStr)) {
                    loadImageFromUrl(mImageView, url, mUrlStr);
				}
			} 

		}

	}

	private void putImageInCacheAndUpdateImage(final String urlStr, final BitmapDrawable bitmap, final ImageView imageView){
		if (urlStr != null && bitmap != null) {			
			mMemoryCache.put(urlStr, bitmap);
            if (imageView != null) {
			    updateImage(urlStr, bitmap, imageView);
            }
		}

	}
	

	private void updateImage(final String urlStr, final BitmapDrawable drawable, final ImageView imageView){
		// The view's context must be an Activity, since the update is posted to the UI thread
		// through it.
		Activity a = (Activity)imageView.getContext();
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the imageview is stale for the current requested latest url no need to update the image
				if (imageViewIsStale(imageView, urlStr)){
					return;
				}
				updateImageDrawable(imageView, drawable);
				logVerbose("Updated imageView on main thread: %s", imageView.toString());
			}
		});
	}
	
	/**
	 * Helper to update the current image drawable to an image drawable ONLY if it differs from
	 * the current one to avoid an unneeded layout.
	 * @param imageView
     * @param drawable may be null
	 */
	private void updateImageDrawable(final ImageView imageView, BitmapDrawable drawable){
		if (drawable != null) {
			Drawable currDrawable = imageView.getDrawable();
			// Skips setImageDrawable when the view already shows this drawable, avoiding a
			// needless layout pass.
			if (!drawable.equals(currDrawable)){
                ThreadUtil.assertOnMain();
				imageView.setImageDrawable(drawable);	
			}
		}
	}



	/**
	 * Stores an image on disk.
	 * 
	 * @param url
	 * @param urlStr
     * @param b
     * @return the saved file - note file may not be physically created if there was an error saving the image
	 */
	private File saveImageToDisk(URL url, String urlStr, Bitmap b) {
        File rtn = null;
		// Actually create our cache file
		String filePath = getPathFromUrl(url);
        if (filePath != null) {
            // We make sure the directory exists:
            String dirStr = filePath.substring(0, filePath.lastIndexOf("/") + 1);
            File dir = new File(dirStr);

            // Try to make the necessary parent directories and write the file:
            FileUtil.safeMkdirs(dir);

            // even if we failed to make the directory -
            // we want to return the file we attempted to create
            File file = new File(filePath);
            rtn = file;
            FileOutputStream fileOutputStream = null;
            try {
                // false truncates any existing file rather than appending to it.
                fileOutputStream = new FileOutputStream(filePath, false);
                // PNG is lossless, so the quality value 100 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                logVerbose("Wrote image from: %s, to: %s", urlStr, file.toString());
            } catch (IOException e) {
                // The partial file is deleted so a later isImageOnDisk check does not treat it as
                // cached.
                handleImageSaveError(urlStr, filePath, file, e);
            } catch (OutOfMemoryError t) {
                handleImageSaveError(urlStr, filePath, file, t);
            } finally {
                FileUtil.close(fileOutputStream);
            }
        }
		return rtn;
	}
}
