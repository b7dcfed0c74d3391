/*
 * Runs the image cache and the image helpers with Robolectric's native graphics, so bitmaps are
 * really decoded, scaled and drawn. Images come over HTTP from a local test server. The first test
 * fills a cache synchronously, checking the bitmap in memory and the file on disk. It then loads a
 * second cache into a view in the background and finally loads bundled art by resource URL. The
 * second test checks that a non-image answer decodes to no bitmap and that the cache then hands
 * back its default without keeping it. The last test covers rounded corners, downscaling a large
 * picture for upload, and path lookups through a content provider declared here.
 */
package com.ralvodor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.R;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The image cache (memory and disk, scaled, rounded) and the image helpers, with real decoding and drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
	private static final String THUMB = "http://localhost:8089/images/default_workout_thumbnail.png";
	private Context mContext;

	@Before
	public void setUp() {
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void cacheFetchesScalesAndKeepsAnImage() throws Exception {
		// The cache targets 60×45 pixels and falls back to the given drawable.
		ImageCache cache = new ImageCache(mContext, 60, 45, R.drawable.ic_workout_dumbbell_mid);
		// The disk path comes from the URL alone. It is deleted first so the fetch below must
		// download and write it again.
		File onDisk = new File(cache.getPathFromUrl(new URL(THUMB)));
		onDisk.delete();
		// Files sit under .ImageCache, in a folder named by width×height, then host and URL path,
		// so caches of other sizes keep separate files.
		assertTrue(onDisk.getPath(), onDisk.getPath().endsWith(".ImageCache/60x45/localhost/images/default_workout_thumbnail.png"));

		// The synchronous fetch scales to exactly the cache size, writes the disk file and keeps
		// the bitmap in memory.
		Bitmap b = cache.getBitmapSynchronous(THUMB);
		assertEquals(60, b.getWidth());
		assertEquals(45, b.getHeight());
		assertTrue(onDisk.isFile());
		assertTrue(cache.isImageInMemory(THUMB));

		// a view gets the default at once, then the image once the pool has loaded it
		ImageCache second = new ImageCache(mContext, 30, 30, R.drawable.ic_workout_dumbbell_mid);
		ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
		// setImage shows the default drawable at once and loads in the background. waitFor polls
		// for up to 10000 ms until the drawable changes.
		second.setImage(view, THUMB);
		assertTrue(second.isDefaultImage(view.getDrawable()));
		assertTrue(AppHost.waitFor(() -> !second.isDefaultImage(view.getDrawable()), 10000));
		assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// bundled art is named by an android.resource URL and needs no download
		String bundled = ImageUtil.getBundledUrlForRemoteImage("http://localhost:8089/icons/ic_intensity.png");
		assertEquals(UIUtil.getAndroidResourceUrl(R.drawable.ic_intensity), bundled);
		assertNull(ImageUtil.getBundledUrlForRemoteImage("http://localhost:8089/icons/no_such_art.png"));
		ImageView local = new ImageView(mContext);
		// A resource URL is in memory straight after setImage, with no wait, since nothing is
		// downloaded.
		second.setImage(local, bundled);
		assertTrue(second.isImageInMemory(bundled));
		assertFalse(second.isDefaultImage(local.getDrawable()));
	}

	@Test
	public void aNonImageAnswerGivesNoBitmapAndTheDefault() throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// The decode runs on a worker thread, and get() waits at most ten seconds for it.
		try {
			Future<ImageUtil.BitmapWithSampleSize> decoded = worker.submit(
					() -> ImageUtil.createBitmapWithOomSafety(new URL("http://localhost:8089/workouts/42.json")));
			ImageUtil.BitmapWithSampleSize result = decoded.get(10, TimeUnit.SECONDS);
			// A JSON body is not an image, so the result has no bitmap and the sample size stays
			// at 1.
			assertNull(result.mBitmap);
			assertEquals(1, result.mSampleSize);
		} finally {
			worker.shutdownNow();
		}
		ImageCache cache = new ImageCache(mContext, 20, 20, R.drawable.ic_workout_dumbbell_mid);
		// For a missing image the cache still returns a bitmap (its default) but does not keep it
		// in memory under that URL.
		Bitmap fallback = cache.getBitmapSynchronous("http://localhost:8089/images/missing.png");
		assertNotNull(fallback);
		assertFalse(cache.isImageInMemory("http://localhost:8089/images/missing.png"));
	}

	/** A provider with no file paths: "content://nodata/1" has a row without the data column, others no row. */
	public static class NoDataProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Id "1" gets a row with only the _id column. Any other id gets an empty cursor with
			// the asked-for columns.
			if ("1".equals(uri.getLastPathSegment())) {
				MatrixCursor row = new MatrixCursor(new String[] {"_id"});
				row.addRow(new Object[] {1});
				return row;
			}
			return new MatrixCursor(projection);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void roundedCornersAndResampledUploads() throws Exception {
		Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		square.eraseColor(0xff336699);
		// A 40×40 opaque square with radius 10 keeps its size. Its corner pixel's alpha (the top
		// byte, from >>> 24) is 0, and its centre keeps the original colour.
		Bitmap rounded = ImageUtil.createRoundedCornerBitmap(square, 10);
		assertEquals(40, rounded.getWidth());
		assertEquals(0, rounded.getPixel(0, 0) >>> 24);
		assertEquals(0xff336699, rounded.getPixel(20, 20));

		File big = File.createTempFile("big", ".png");
		Bitmap large = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(big)) {
			large.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 2000×1000 PNG comes back as JPEG bytes whose longer side is at most 768 and whose 2:1
		// shape holds within 0.05. For example, 768×384 passes.
		byte[] jpeg = ImageUtil.getResampledImageDataFromPath(big.getPath());
		Bitmap upload = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue(Math.max(upload.getWidth(), upload.getHeight()) <= 768);
		assertEquals(2.0, (double) upload.getWidth() / upload.getHeight(), 0.05);

		// a picked picture the provider has no file path for gives null
		Robolectric.buildContentProvider(NoDataProvider.class).create("nodata");
		Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
		// No row, and a row without the data column, both give null.
		assertNull(ImageUtil.getLocalFilePathFromUri(picker, Uri.parse("content://nodata/0")));
		assertNull(ImageUtil.getLocalFilePathFromUri(picker, Uri.parse("content://nodata/1")));
	}
}
