/*
 * Tests the VIN scanning path, from installing language data to reporting a VIN, with frames drawn
 * by Canvas and turned into NV21 by ScanVinExample. startScan gives every test a new singleton
 * with freshly built slots, dropping the old one through reflection. Tests that need a slot caught
 * mid-read hold that slot's monitor, which ScanVin also takes, so the slot's thread stays in its
 * read until the test lets go. They then wait for the slot through threadStart.
 */
package com.belnelor.RCTCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinTesseractTest {

    /**
     * All 17 characters are in VIN_CHARS, so the engine's whitelist blocks none of them.
     */
    private static final String VIN = "LSVAB4187C2184752";

    private Activity activity;

    /**
     * A camera screen starts: the singleton of an earlier test is dropped, then the language data
     * is installed and the slots are built.
     */
    @Before
    public void startScan() throws Exception {
        // Destroying first releases the earlier test's engines; clearing the private static
        // instance afterwards makes getInstance build a new object instead of returning the
        // destroyed one.
        VinTesseract.destroy();
        Field instance = VinTesseract.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VinTesseract.getInstance().prepareTesseract();
        VinTesseract.reset();
    }

    /** An upright frame: black VIN on white. */
    private static Bitmap drawVin(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setAntiAlias(true);
        // Centres the text: a text width of 380 on a 480-wide frame starts at x = 50, with the
        // baseline at half the height.
        canvas.drawText(VIN, (width - paint.measureText(VIN)) / 2, height / 2f, paint);
        return bitmap;
    }

    /** Hands one upright 480x560 VIN frame to OcrCamera, with a scan box over all of it. */
    private static void handFrame(Camera camera) {
        // 480 and 560 are even, so nv21 keeps every pixel; the box and the screen match the frame,
        // as readVin sets them for a portrait frame.
        VinTesseract.getInstance().OcrCamera(ScanVinExample.nv21(drawVin(480, 560), 480, 560), camera,
                new RectF(0, 0, 480, 560), 480, 560, vin -> true);
    }

    @Test
    public void prepareTesseractCopiesLanguageDataAndKeepsAnExistingFile() throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(),
                "com.belnelor.RCTCamera/tessdata/vin.traineddata");
        // Pins the package name that the expected path above is written with.
        assertEquals("com.belnelor.RCTCamera", activity.getPackageName());
        try (InputStream asset = activity.getAssets().open("tessdata/vin.traineddata")) {
            byte[] bytes = asset.readAllBytes();
            // The copy made in startScan matches the asset byte for byte.
            assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));
            // A failed copy leaves no file behind, so the next one installs the data.
            data.delete();
            VinTesseract.getInstance().copyToSD(data.getPath(), "tessdata/none.traineddata");
            VinTesseract.getInstance().prepareTesseract();
            assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));
        }
        // A file that is already there is kept, even when its content differs from the asset.
        Files.write(data.toPath(), new byte[] {1, 2, 3});
        VinTesseract.getInstance().prepareTesseract();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(data.toPath()));
    }

    @Test
    public void resetBuildsReadingSlotsAndLaterClearsOnlyTheScanState() {
        VinTesseract tesseract = VinTesseract.getInstance();
        Bitmap frame = drawVin(480, 120);
        // Each slot reads an upright VIN directly; contains is used because the text may carry
        // extra characters, such as a trailing line break.
        for (OcrProcess slot : tesseract.ocrProcess) {
            List<String> texts = new ArrayList<String>();
            slot.ScanVin(frame, text -> texts.add(text));
            assertTrue(texts.toString(), texts.get(0).contains(VIN));
        }
        List<String> reported = new ArrayList<String>();
        tesseract.callBack = vin -> reported.add(vin);
        // matchNum reads of one VIN on slot 0 report it once.
        for (int i = 0; i < VinTesseract.matchNum; i++) {
            tesseract.isQualified(0, VIN);
        }
        // The scan state is dirtied so the checks after reset show it cleared.
        tesseract.vins.add(VIN);
        tesseract.num = 5;
        // OcrProcess does not override equals, so comparing with the clone checks that reset kept
        // the very same slot objects.
        OcrProcess[] slots = tesseract.ocrProcess.clone();

        VinTesseract.reset();
        assertSame(tesseract, VinTesseract.getInstance());
        assertArrayEquals(slots, tesseract.ocrProcess);
        assertEquals(0, tesseract.num);
        assertTrue(tesseract.vins.isEmpty());
        for (int i = 0; i < VinTesseract.matchNum; i++) {
            tesseract.isQualified(0, VIN);
        }
        // After reset, the same VIN is reported a second time.
        assertEquals(Arrays.asList(VIN, VIN), reported);
    }

    @Test
    public void getCurrentActivityFindsTheResumedActivity() {
        assertSame(activity, VinTesseract.getCurrentActivity());
    }

    @Test
    public void ocrCameraReportsTheVinOnceForPortraitAndLandscapeFrames() throws Exception {
        Bitmap portrait = drawVin(480, 560);
        // Up to 20 frames are handed over, but the VIN is reported only once.
        assertEquals(Collections.singletonList(VIN), ScanVinExample.readVin(portrait, 20));

        // Once a VIN is reported, frames start no read until reset().
        Camera camera = ScanVinExample.camera(480, 560);
        handFrame(camera);
        // No slot counts as running right after the frame, so OcrCamera started no read.
        assertEquals(0, VinTesseract.getInstance().getRunProcessNum());
        camera.release();

        VinTesseract.reset();
        // Rotating by -90 degrees turns the 480x560 frame into a 560x480 landscape one; readVin
        // hands it over with a 480x560 screen, so OcrCamera has to turn it back upright.
        Matrix sideways = new Matrix();
        sideways.postRotate(-90);
        Bitmap landscape = Bitmap.createBitmap(portrait, 0, 0, 480, 560, sideways, false);
        assertEquals(Collections.singletonList(VIN), ScanVinExample.readVin(landscape, 20));
    }

    @Test
    public void isQualifiedCountsVinsAndReportsOnTheMatchNumthRead() {
        VinTesseract tesseract = VinTesseract.getInstance();
        List<String> reported = new ArrayList<String>();
        tesseract.callBack = vin -> reported.add(vin);
        // Null, empty and VIN-less text all return false.
        assertFalse(tesseract.isQualified(0, null));
        assertFalse(tesseract.isQualified(0, ""));
        assertFalse(tesseract.isQualified(0, "NO NUMBER 12345"));
        // A VIN among other words and followed by a line break still counts.
        assertTrue(tesseract.isQualified(0, "VIN " + VIN + "\n"));
        assertTrue(tesseract.isQualified(1, "LFV2A21K8G4052811"));
        assertTrue(tesseract.isQualified(2, VIN));
        // Two reads of VIN have not reported it yet.
        assertTrue(reported.isEmpty());
        // The third read of VIN, on slot 1 after slots 0 and 2 and with another VIN read in
        // between, is the first one reported, so reads count across slots.
        assertTrue(tesseract.isQualified(1, VIN));
        assertEquals(Collections.singletonList(VIN), reported);
    }

    @Test
    public void getRunProcessNumCountsASlotWhileItReads() throws Exception {
        VinTesseract tesseract = VinTesseract.getInstance();
        OcrProcess slot = tesseract.ocrProcess[0];
        Camera camera = ScanVinExample.camera(480, 560);
        // ScanVin is synchronized on the slot, so while the test holds its monitor, the slot's
        // thread cannot get through its read and getRunProcessNum counts it.
        synchronized (slot) {
            handFrame(camera);
            assertEquals(1, tesseract.getRunProcessNum());
        }
        // Joining the slot's thread waits until the read ends, after which the slot counts as
        // idle.
        slot.threadStart.join();
        assertEquals(0, tesseract.getRunProcessNum());
        camera.release();
    }

    @Test
    public void destroyReleasesIdleSlotsAtOnceAndAReadingSlotWhenItsReadEnds() throws Exception {
        VinTesseract tesseract = VinTesseract.getInstance();
        OcrProcess reading = tesseract.ocrProcess[0];
        Camera camera = ScanVinExample.camera(480, 560);
        // The test thread owns slot 0's monitor, so the destroy called on this same thread still
        // enters the slot's synchronized destroy. With the read pending, it only marks slot 0,
        // while the idle slots 1 and 2 are released at once.
        synchronized (reading) {
            handFrame(camera);
            VinTesseract.destroy();
            assertNotNull(reading.baseApi);
            assertNull(tesseract.ocrProcess[1].baseApi);
            assertNull(tesseract.ocrProcess[2].baseApi);
        }
        // When the read ends, ScanVin's finally sees the mark and releases slot 0.
        reading.threadStart.join();
        assertNull(reading.baseApi);
        camera.release();
    }

    @Test
    public void yuvToBitmapGivesTheFrameColours() {
        int[] colours = {Color.rgb(255, 0, 0), Color.rgb(200, 150, 50), Color.rgb(30, 90, 220), Color.rgb(128, 128, 128)};
        for (int colour : colours) {
            // A 4x2 frame holds two 2x2 chroma blocks.
            Bitmap solid = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
            solid.eraseColor(colour);
            Bitmap bitmap = VinTesseract.getInstance().yuvToBitmap(ScanVinExample.nv21(solid, 4, 2), 4, 2);
            assertEquals(4, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            // Pixel (3,1), bottom-right of the second block, takes its colour from the chroma
            // written at (2,0). The tolerance of 3 absorbs rounding in both conversions; grey 128,
            // for example, gives Y = 126 from 16 + 0.859*128 ≈ 125.95, with neutral chroma.
            int pixel = bitmap.getPixel(3, 1);
            String message = Integer.toHexString(colour) + " came back as " + Integer.toHexString(pixel);
            assertTrue(message, Math.abs(Color.red(pixel) - Color.red(colour)) <= 3);
            assertTrue(message, Math.abs(Color.green(pixel) - Color.green(colour)) <= 3);
            assertTrue(message, Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 3);
        }
    }
}
