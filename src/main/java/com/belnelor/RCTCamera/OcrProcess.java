/*
 * Runs one Tesseract engine, limited to VIN characters, over one bitmap at a time: ScanVin packs
 * the pixels as RGBA bytes, reads them, clears the engine and passes the text to the callback.
 * ScanVin and destroy lock the same object, so they never overlap. A destroy on a slot whose
 * isRuning flag is set only marks it, and the read's finally releases the engine. Once released,
 * baseApi is null and ScanVin returns false.
 */
package com.belnelor.RCTCamera;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.TessBaseAPI;

/**
 * One OCR slot: a Tesseract engine that reads one frame at a time on the thread VinTesseract
 * starts for it.
 */
public class OcrProcess {

    /**
     * Characters a VIN can hold: digits and capital letters but I, O and Q.
     */
    private static final String VIN_CHARS = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";

    volatile boolean isRuning = false;                              //正在识别
    String currentVin;
    boolean advanceAbout = false;
    Thread threadStart;
    volatile boolean isDestory = false;                             //已请求销毁
    TessBaseAPI baseApi;                                            //null once released

    /**
     * @param dataPath folder that holds tessdata/<language>.traineddata
     */
    public OcrProcess(int id, String dataPath, String language) {
        baseApi = new TessBaseAPI();
        // Init returns 0 on success; "tessdata" is appended directly, so dataPath needs a trailing
        // separator, e.g. "/data/x/" gives "/data/x/tessdata".
        if (baseApi.Init(dataPath + "tessdata", language) != 0) {
            Log.e("ocr.process_" + id, "Tesseract init failed: " + dataPath + "tessdata");
        }
        baseApi.SetVariable("tessedit_char_whitelist", VIN_CHARS);
    }

    /**
     * Reads the bitmap and hands the text to the callback.
     *
     * @return the callback's answer, or false when the engine is already released
     */
    public synchronized boolean ScanVin(Bitmap bitmap, VinTesseract.MyCallBack callBack) {
        if (baseApi == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            // getPixels gives 0xAARRGGBB ints, so 0xFF336699 becomes the bytes 33, 66, 99, FF; the
            // byte cast keeps only the low 8 bits, so no mask is needed.
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        baseApi.SetImage(rgba, width, height, 4, width * 4);
        BytePointer utf8 = baseApi.GetUTF8Text();
        String text = null;
        if (utf8 != null) {
            text = utf8.getString(StandardCharsets.UTF_8);
            // The text comes back in native memory, freed once copied; with no result, text stays
            // null and the callback gets null.
            utf8.deallocate();
        }
        // Drops the image and its result but keeps the initialized engine for the next frame.
        baseApi.Clear();
        try {
            return callBack.response(text);
        } finally {
            // A destroy() that came during the read releases the engine now.
            if (isDestory) {
                release();
            }
        }
    }

    /**
     * Releases the engine at once when the slot is idle, else when its read ends.
     */
    public synchronized void destroy() {
        isDestory = true;
        // isRuning is set outside this class; while it is true, the engine is left for ScanVin's
        // finally to release.
        if (!isRuning) {
            release();
        }
    }

    /**
     * A second call does nothing, and the null it leaves makes ScanVin return false.
     */
    private void release() {
        if (baseApi != null) {
            baseApi.End();
            baseApi.close();
            baseApi = null;
        }
    }
}
