/*
 * Stand-in for OpenCV's Android Utils, whose natives exist only on Android: it converts between a
 * Bitmap and a Mat in Java, through the bitmap's raw pixels, which are BGRA bytes on this JVM.
 * Tests and the example compile it in front of the bytedeco jar.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Fills mat with the bitmap as CV_8UC4 RGBA.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // Four bytes per pixel are assumed, so an RGB_565 bitmap, which OpenCV's bitmapToMat
        // converts, gives a wrong Mat here.
        ByteBuffer bgra = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
        bmp.copyPixelsToBuffer(bgra);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, bgra.array());
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2RGBA);
    }

    /**
     * Writes a grey, RGB or RGBA mat into the bitmap, mutable or not.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat bgra = new Mat();
        int code = mat.channels() == 1 ? Imgproc.COLOR_GRAY2BGRA
                : mat.channels() == 3 ? Imgproc.COLOR_RGB2BGRA : Imgproc.COLOR_RGBA2BGRA;
        Imgproc.cvtColor(mat, bgra, code);
        byte[] bytes = new byte[(int) bgra.total() * 4];
        bgra.get(0, 0, bytes);
        bgra.release();
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
    }
}
