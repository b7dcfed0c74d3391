/*
 * Decodes, shrinks and reshapes images, and locates image files and bundled drawables. Both
 * createBitmapWithOomSafety variants retry decoding at sample sizes 1, 2, 4 and 8 whenever the
 * decoder runs out of memory. getResampledImageDataFromPath combines getClosestResampleSize,
 * getResampling and the file's EXIF rotation to produce JPEG bytes whose longer side is at most
 * kPicMaxDim. All methods are static and share no mutable state.
 */
package com.ralvodor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralvodor.lib.RalvodorApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {
	private static final String TAG = ImageUtil.class.getSimpleName();

	/**
	 * Each attempt opens a new connection because the previous decode consumed the stream, and the
	 * finally block closes the stream and disconnects after every attempt, including an
	 * interrupted one. If decoding still runs out of memory at size 8, the loop ends and returns a
	 * null bitmap with sampleSize 16. A returned size of 2 means half the width and half the
	 * height.
	 */
	public static BitmapWithSampleSize createBitmapWithOomSafety(final URL url) throws IOException, InterruptedException {

		BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
		factoryOptions.inPurgeable = true;
		factoryOptions.inInputShareable = false;

		Bitmap rawBitmap = null;
		int sampleSize = 1;
		InputStream is = null;
		HttpURLConnection conn = null;
		while (rawBitmap == null && sampleSize <= 8) {
			factoryOptions.inSampleSize = sampleSize;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();

				if (sampleSize > 1) {
					Log.verbose(TAG, "Decoding image stream, sampleSize: %d", sampleSize);
				}
				// The interrupt is checked before decoding, so a cancelled download throws without
				// spending memory on the decode.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException(String.format("Download of %s interrupted.", url.getPath()));
				}
				rawBitmap = BitmapFactory.decodeStream(is, null, factoryOptions);
				break;  // decoded, or null because the stream is not an image: retrying cannot help
			} catch (OutOfMemoryError e) {
				// increase sample size to reduce memory usage
				Log.verbose(TAG, "OOM loading image from stream, sampleSize: %d", sampleSize);
				// Doubling gives 1, 2, 4, 8, and each step quarters the pixel count.
				sampleSize *= 2;
			} finally {
				FileUtil.close(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		return new BitmapWithSampleSize(rawBitmap, sampleSize);
	}

	/**
	 * Uses the same retry as the URL variant, but does not report the sample size. Any other
	 * exception, or running out of memory at size 8, returns null.
	 */
	public static Bitmap createBitmapWithOomSafety(String filePath) {
		BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
		factoryOptions.inPurgeable = true;
		factoryOptions.inInputShareable = true;

		Bitmap rawBitmap = null;
		int sampleSize = 1;
		while (sampleSize <= 8) {
			factoryOptions.inSampleSize = sampleSize;
			try {
				if (sampleSize > 1) {
					Log.verbose(TAG, "Decoding image from disk, sampleSize: %d", sampleSize);
				}
				rawBitmap = BitmapFactory.decodeFile(filePath, factoryOptions);
			} catch (OutOfMemoryError e) {
				// increase sample size to reduce memory usage
				Log.verbose(TAG, "OOM loading image from disk, sampleSize: %d", sampleSize);
				sampleSize *= 2;
				continue;
			} catch (Exception e) {
				Log.verbose(TAG, "Exception loading image from disk: %s", e.getMessage());
				rawBitmap = null;
				break;
			}
			break;
		}

		return rawBitmap;
	}

	/**
	 * Returns a new ARGB_8888 copy with corners of radius pixels, or the input bitmap itself when
	 * the copy cannot be allocated. The input is not recycled.
	 */
	public static Bitmap createRoundedCornerBitmap(Bitmap bitmap, float pixels) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    if (output == null) {
	    	Log.warning(TAG, "Could not create rounded corner bitmap");
	    } else {
		    Canvas canvas = new Canvas(output);

		    final int color = 0xffffffff;
		    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    final RectF rectF = new RectF(rect);

		    final Paint paint = new Paint();
		    paint.setXfermode(null);
		    paint.setAntiAlias(true);
		    paint.setColor(color);
		    // The opaque rounded rectangle acts as a mask. With SRC_IN, the next draw keeps source
		    // pixels only where this mask is painted, so the corners stay transparent.
		    canvas.drawRoundRect(rectF, pixels, pixels, paint);

		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    canvas.drawBitmap(bitmap, 0, 0, paint);

		    bitmap = output;
	    }

	    return bitmap;
	  }

	/**
	 * Largest allowed side, in pixels, of images produced by getResampledImageDataFromPath.
	 */
	private static final int kPicMaxDim = 768;

	/**
	 * Create a temporary image file that uses the device time to create a
	 * unique name for the filename.
	 * 
	 * @return A temporary image file on the local device that can be used to
	 *         store an image file.
	 */
	public static File createTempImageFile() throws IOException {
		// The timestamp has only second resolution. createTempFile adds its own generated part
		// between prefix and suffix, so two calls in the same second still get distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";

		File tempFile = new File(Environment.getExternalStorageDirectory() + "/Pictures/");
		FileUtil.safeMkdirs(tempFile);

		return File.createTempFile(imageFileName, ".jpg", tempFile);
	}

	/**
	 * Maps ".../icons/run.png" to the bundled drawable "run". Returns null for empty input, a last
	 * segment without an extension or starting with a dot, or when getIdentifier returns 0.
	 */
	public static String getBundledUrlForRemoteImage(String imageUrl) {
		if (!StringUtil.isNullOrEmpty(imageUrl)) {
			int lastPathSep = imageUrl.lastIndexOf("/");
			if (lastPathSep >= 0) {
				String drawableName = imageUrl.substring(lastPathSep + 1);
				int lastDot = drawableName.lastIndexOf(".");
				if (lastDot > 0) {
					drawableName = drawableName.substring(0, lastDot);
					if (!StringUtil.isNullOrEmpty(drawableName)) {
						Context context = RalvodorApplication.getContext();
						int resId = context.getResources()
								.getIdentifier(drawableName, "drawable", context.getPackageName());
						if (resId != 0) {
							return UIUtil.getAndroidResourceUrl(resId);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Given a local path to a bitmap file pointed to by {@param filePath}, this
	 * will return the byte data for a resampled version of this image.
	 * 
	 * @param filePath
	 *            path to a bitmap file on local device
	 * @return byte data of resampled image, or null if unable to resample.
	 */
	public static byte[] getResampledImageDataFromPath(String filePath) {
		// This first pass reads only outWidth and outHeight and allocates no pixels.
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bfo);

		BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
		// An integer reduction keeps a larger source's longer side near or above kPicMaxDim. The
		// matrix below then does the exact fit.
		optsDownSample.inSampleSize = getClosestResampleSize(bfo.outWidth, bfo.outHeight, kPicMaxDim);
		Bitmap bmpDownSampled = BitmapFactory.decodeFile(filePath, optsDownSample);

		byte[] data = null;
		if (bmpDownSampled != null) {
			Matrix m = new Matrix();
			// Only a bitmap still larger than kPicMaxDim on a side is scaled, to the size
			// getResampling computes.
			if ((bmpDownSampled.getWidth() > kPicMaxDim) || (bmpDownSampled.getHeight() > kPicMaxDim)) {
				BitmapFactory.Options optsScale = getResampling(bmpDownSampled.getWidth(), bmpDownSampled.getHeight(),
						kPicMaxDim);
				m.postScale((float) optsScale.outWidth / (float) bmpDownSampled.getWidth(),
						(float) optsScale.outHeight / (float) bmpDownSampled.getHeight());

			}

			// The rotation follows the scale in the same matrix, so a single createBitmap call
			// both resizes and rotates.
			if (EnvUtil.sdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				int angle = ExifUtil.getExifRotation(filePath);
				if (angle != 0) {
					m.postRotate(angle);
				}
			}

			Bitmap bmpResized = Bitmap.createBitmap(bmpDownSampled, 0, 0, bmpDownSampled.getWidth(),
					bmpDownSampled.getHeight(), m, true);
			if (bmpResized == null) {
				Log.debug(TAG, "Resampled bitmap is null!");
			} else {
				Log.verbose(TAG, "Created resampled bitmap: %dx%d", bmpResized.getHeight(), bmpResized.getWidth());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmpResized.compress(Bitmap.CompressFormat.JPEG, 90, baos);

				bmpDownSampled.recycle();
				bmpResized.recycle();

				data = baos.toByteArray();
			}
		} else {
			Log.error(TAG, "Could not decode bitmap file when resampling");
		}

		return data;
	}

	/**
	 * Scales the longer side to max, keeps the aspect ratio and rounds to nearest. Only outWidth
	 * and outHeight are set. For example, 1000x1500 with max 768 scales by 0.512 to 512x768.
	 * Square input uses the width.
	 */
	private static BitmapFactory.Options getResampling(int cx, int cy, int max) {

		BitmapFactory.Options bfo = new BitmapFactory.Options();

		float scaleVal = 0;
		if (cx > cy) {
			scaleVal = (float) max / cx;
		} else if (cy > cx) {
			scaleVal = (float) max / cy;
		} else {
			scaleVal = (float) max / cx;
		}

		bfo.outWidth = (int) ((cx * scaleVal) + 0.5f);
		bfo.outHeight = (int) ((cy * scaleVal) + 0.5f);

		return bfo;
	}

	/**
	 * Returns the downsample multiple
	 */
	private static int getClosestResampleSize(int cx, int cy, int maxDim) {
		// Finds the largest n with n*maxDim not above the longer side, with a floor of 1. For
		// 2000x1200 and maxDim 768, n=3 gives 2304 > 2000, so the result is 2. A 500-pixel image
		// reaches 0 and returns 1.
		int max = Math.max(cx, cy);

		int resample = 1;
		for (resample = 1; resample < Integer.MAX_VALUE; resample++) {
			if ((resample * maxDim) > max) {
				resample--;
				break;
			}
		}

		if (resample > 0) {
			return resample;
		}

		return 1;
	}

	/**
	 * Call this to get the local file path for a picture
	 * 
	 * @param activity
	 *            the activity calling the function
	 * @param pictureUri
	 *            content uri of the picture
	 * @return the local file path to the image on the local device, or null if the query gives
	 *            no row or no data column
	 */
	public static String getLocalFilePathFromUri(Activity activity, Uri pictureUri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(pictureUri, filePathColumn, null, null, null);
		// Both checks are needed: hasRow is false when nothing matched, and getColumnIndex returns
		// -1 for an absent column.
		boolean hasRow = cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		cursor.close();
		return filePath;
	}

	/**
	 * Holds the result of the URL decode: a possibly null bitmap and the sample size in effect
	 * when the loop ended.
	 */
	public static class BitmapWithSampleSize {
		public Bitmap mBitmap;
		public int mSampleSize;

		public BitmapWithSampleSize(Bitmap b, int sampleSize) {
			this.mBitmap = b;
			this.mSampleSize = sampleSize;
		}
	}

}
