/*
 * Reads a VIN from one image file under Robolectric, the way the camera screen would. Once an
 * activity is up, the language data is installed and the slots are built. The image then becomes
 * NV21 bytes for a camera of the same size and is handed to OcrCamera as repeated preview frames
 * until the callback gets a VIN. readVin, camera and nv21 also serve VinTesseractTest.
 */
package com.belnelor.RCTCamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera screen's part, run as: mvn -q test -Dtest=ScanVinExample -Dframe=image.png
 * A landscape image is a preview taken sideways, which VinTesseract turns upright.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanVinExample {

    @Test
    public void scan() throws Exception {
        Bitmap frame = BitmapFactory.decodeFile(System.getProperty("frame"));
        Robolectric.buildActivity(Activity.class).setup();
        VinTesseract.getInstance().prepareTesseract();
        // Comes after prepareTesseract, in the same order VinTesseractTest's setup uses.
        VinTesseract.reset();
        List<String> vins = readVin(frame, 30);
        System.out.println(vins.isEmpty() ? "No VIN was read" : "VIN: " + vins.get(0));
        VinTesseract.destroy();
    }

    /**
     * Hands the frame to OcrCamera, as the preview callback does, until a VIN comes back or the
     * frames run out, then waits for the busy slots.
     *
     * @return every VIN that reached the callback
     */
    static List<String> readVin(Bitmap frame, int frames) throws InterruptedException {
        // NV21 shares one V,U pair per 2x2 block, so odd sizes are rounded down: a 641x481 image
        // uses its top-left 640x480.
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        Camera camera = camera(width, height);
        byte[] data = nv21(frame, width, height);
        // The screen shows the upright preview, and the scan box covers all of it.
        int screenWidth = Math.min(width, height);
        int screenHeight = Math.max(width, height);
        RectF box = new RectF(0, 0, screenWidth, screenHeight);
        List<String> vins = new CopyOnWriteArrayList<String>();
        // Stops as soon as the callback has added a VIN, else after the given number of tries, 40
        // ms apart like preview frames.
        for (int i = 0; i < frames && vins.isEmpty(); i++) {
            // The callback answers with List.add's result, true.
            VinTesseract.getInstance().OcrCamera(data, camera, box, screenWidth, screenHeight, vin -> vins.add(vin));
            Thread.sleep(40);
        }
        // Waits for slots still reading, so their VINs land in the list and the camera is not
        // released under them.
        while (VinTesseract.getInstance().getRunProcessNum() > 0) {
            Thread.sleep(10);
        }
        camera.release();
        return vins;
    }

    static Camera camera(int width, int height) {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        return camera;
    }

    /**
     * The NV21 bytes a camera delivers for the top-left width x height of the bitmap: the Y plane,
     * then V and U of each 2x2 block (BT.601, Y 16 to 235).
     */
    static byte[] nv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // A Y plane of w*h bytes plus one V,U pair per 2x2 block: a 4x2 frame takes 8 + 4 = 12
        // bytes.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int r = (argb[i * width + j] >> 16) & 0xff;
                int g = (argb[i * width + j] >> 8) & 0xff;
                int b = argb[i * width + j] & 0xff;
                // White gives 16 + 0.859*255 ≈ 235 and black gives 16; values above 127 wrap to
                // negative bytes, which read back as the same unsigned value.
                data[i * width + j] = (byte) Math.round(16 + 0.257f * r + 0.504f * g + 0.098f * b);
                if (i % 2 == 0 && j % 2 == 0) {
                    // Only the top-left pixel of each block writes chroma; pixel (0,2) of a 4x2
                    // frame puts V at 8 + 0 + 2 = 10 and U at 11, since the even j gives every V
                    // an even offset.
                    int chroma = width * height + (i >> 1) * width + j;
                    // Grey gives V = U = 128, because each set of chroma coefficients sums to
                    // zero.
                    data[chroma] = (byte) Math.round(128 + 0.439f * r - 0.368f * g - 0.071f * b);
                    data[chroma + 1] = (byte) Math.round(128 - 0.148f * r - 0.291f * g + 0.439f * b);
                }
            }
        }
        return data;
    }
}
