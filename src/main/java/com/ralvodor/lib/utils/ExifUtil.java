package com.ralvodor.lib.utils;

import java.io.IOException;

import android.media.ExifInterface;

/**
 * Reads the rotation of a photo from its EXIF data.
 */
public class ExifUtil {
    private static final String TAG = ExifUtil.class.getSimpleName();

    private ExifUtil() {
        // not allowed to instantiate
    }

    /**
     * @param filePath path of an image file
     * @return the clockwise rotation in degrees that makes the image upright: 0, 90, 180 or 270.
     *         0 when the file has no orientation tag or cannot be read.
     */
    public static int getExifRotation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.warning(TAG, "Could not read EXIF data of %s: %s", filePath, e.getMessage());
            return 0;
        }
    }
}
