/*
 * Turns a camera frame by a number of degrees and cuts a rectangle out of the turned image, in the
 * turned image's coordinates.
 */
package com.belnelor.RCTCamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageFilter {

    /**
     * Rotates the bitmap clockwise by degrees, then cuts out left..right, top..bottom of the
     * rotated image.
     */
    public static Bitmap bitmapCrop(Bitmap bitmap, int left, int top, int right, int bottom, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Turning a 640x480 frame by 90 degrees gives 480x640, so the crop bounds must fit the new
        // size.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return Bitmap.createBitmap(rotated, left, top, right - left, bottom - top);
    }
}
