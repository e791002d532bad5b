/*
 * Recognises a 17-character code in camera preview frames by spreading frames over three OCR
 * workers, and accepts a value only after it has been read a set number of times. A frame passed
 * to OcrCamera goes to the first idle worker. That worker's thread turns the NV21 frame into a
 * bitmap, crops the on-screen rectangle scaled to frame size, grays, blurs and erodes it, and
 * hands it to the worker's ScanVin. Each reading comes back through isQualified, which under a
 * lock matches it against a pattern and collects matches in vins; once one value reaches matchNum
 * hits, it sets isScanning and passes that value to the stored callback. reset must run before
 * frames are fed, so that the worker slots are filled.
 */
package com.belnelor.RCTCamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * One shared instance, created by getInstance or reset, holds the workers and all scan state; the
 * static methods reach it through instance.
 */
public class VinTesseract {

    static {
        Loader.load(opencv_java.class);                           //OpenCV's natives, before the first Mat
    }

//    文字识别类文件


    int groupNum = 0;

    //用于扫描照片成功后，返回调用里面方法传递的参数
    MyCallBack callBack;

    /**
     * In ocrRecognition an instance passed to ScanVin forwards each reading to isQualified and
     * returns its verdict; the instance stored from OcrCamera receives only an accepted value.
     */
    public interface MyCallBack {
        boolean response(String text);
    }


    private final String DEFAULT_LANGUAGE = "vin";
    /**
     * Built while the object is constructed, so a resumed Activity must exist then: if
     * getCurrentActivity returns null, getPackageName throws and no instance is created.
     */
    private final String DATA_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + getCurrentActivity().getPackageName() + File.separator;
    private final String tessdata = DATA_PATH + File.separator + "tessdata";
    private final String DEFAULT_LANGUAGE_NAME = DEFAULT_LANGUAGE + ".traineddata";
    /**
     * prepareTesseract checks and fills this path from the app's assets.
     */
    private final String LANGUAGE_PATH = tessdata + File.separator + DEFAULT_LANGUAGE_NAME;



    private static VinTesseract instance;                      //用于单例
    OcrProcess[] ocrProcess = new OcrProcess[3];                    //多线程服务
    /**
     * Set true when a value is accepted; while true, OcrCamera ignores frames and isQualified
     * records nothing, until reset clears it.
     */
    private boolean isScanning = false;
    /**
     * Hits one value needs among the collected readings before it is accepted; 3 means three
     * separate frames read the same string.
     */
    public static int matchNum = 3;                                  //匹配次数

    public static ImgprocType imgprocType = ImgprocType.GRAY;               //opencv的图片处理方式
    ArrayList<String> vins = new ArrayList<String>();                 //匹配的数组
    /**
     * Counts OcrCamera calls made while not scanning, including frames dropped because every
     * worker was busy; zero only marks the start of a scan in the log.
     */
    int num = 0;


    public static enum ImgprocType {
        GRAY, THRESH_BINARY, THRESH_BINARY_INT
    }


    /**
     * Creates the instance with empty worker slots; OcrCamera skips null slots, so no frame is
     * processed until reset fills them.
     */
    public static VinTesseract getInstance() {
        if (instance == null) {
            instance = new VinTesseract();
        }
        return instance;
    }


    //程序第一次打开时的重置，如果实例未被销毁，只重置部分初始参数
    public static void reset() {

        // First call: build the instance and all three workers from its data path and language.
        if (instance == null) {
            instance = new VinTesseract();
            for (int i = 0; i < instance.ocrProcess.length; i++) {
                instance.ocrProcess[i] = new OcrProcess(i, instance.DATA_PATH, instance.DEFAULT_LANGUAGE);
            }
        } else {
            // Later calls keep existing workers and replace only missing ones, then clear the
            // per-scan state; callBack is left as it was.
            for (int i = 0; i < instance.ocrProcess.length; i++) {
                if (instance.ocrProcess[i] == null) {
                    instance.ocrProcess[i] = new OcrProcess(i, instance.DATA_PATH, instance.DEFAULT_LANGUAGE);
                }
            }
            instance.num = 0;
            instance.isScanning = false;
            instance.vins = new ArrayList<String>();

        }

    }

    //销毁各识别进程
    public static void destroy() {
        // Asks each existing worker to destroy itself, but keeps the instance and its array, so a
        // later reset reuses the same workers.
        if (instance != null) {
            for (int i = 0; i < instance.ocrProcess.length; i++) {
                if (instance.ocrProcess[i] != null) {
                    instance.ocrProcess[i].destroy();
                }
            }
        }

    }


    /**
     * Dereferences every slot, so it needs all three workers to exist, as they do after reset.
     */
    public int getRunProcessNum() {
        int count = 0;
        for (OcrProcess ocr : ocrProcess) {
            if (ocr.isRuning) {
                count++;
            }
        }
        return count;
    }


    /**
     * Hands the frame to at most one worker; if all are busy the frame is dropped but num still
     * grows.
     */
    public void OcrCamera(final byte[] data, final Camera camera, final RectF rectF, final double rnWidth, final double rnHeight,MyCallBack myCallBack) {

        if (!isScanning){


            if (num == 0) {
                Log.d("ocr.start", "======================================");
            }

            // Scans slots in index order, so worker 0 takes a frame whenever it is idle and higher
            // workers only take overflow.
            for (int i = 0; i < ocrProcess.length; i++) {
                if (ocrProcess[i] != null) {
                    if (!ocrProcess[i].isRuning) {
                        Log.d("ocr.process_" + i, "runing");
                        // Marked busy here, on the calling thread, before its thread starts, so
                        // the next frame cannot pick the same worker.
                        ocrProcess[i].isRuning = true;
                        ocrProcess[i].currentVin = null;

                        ocrProcess[i].advanceAbout = false;
                        ocrRecognition(i, data, camera, rectF, rnWidth, rnHeight);
                        Timer t = new Timer();
                        t.cancel();                                         //nothing is scheduled: end its thread
                        break;
                    }
                }
            }

            num++;
            // Stored on every accepted call, so the last callback given before a match is the one
            // isQualified notifies.
            callBack=myCallBack;
        }

    }





    /**
     * Works on an NV21 frame of exactly width by height pixels and builds an opaque ARGB bitmap in
     * Java, one pixel at a time.
     */
    public Bitmap yuvToBitmap(byte[] data, int width, int height) {
        int frameSize = width * height;
        int[] rgba = new int[frameSize];
        int r, g, b;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int y = (0xff & data[i * width + j]);
                // NV21 frames hold the full Y plane (width*height bytes), then one interleaved
                // chroma pair per 2x2 pixel block. (i >> 1) picks the chroma row and (j & ~1) the
                // even column of the pair, so data must hold at least width*height*3/2 bytes.
                // Example: width 4, height 2, pixel row 1 column 3 reads Y at 7 and chroma at
                // 8+0+2 = 10 (V) and 11 (U): NV21 stores V first.
                int v = (0xff & data[frameSize + (i >> 1) * width + (j & ~1) + 0]);
                int u = (0xff & data[frameSize + (i >> 1) * width + (j & ~1) + 1]);
                // Luma below 16 is raised to 16 so that the 1.164 scaling never goes negative from
                // luma alone.
                y = y < 16 ? 16 : y;
                // Video-range conversion: for y=16, u=v=128 all channels are 0; for y=235, u=v=128
                // each is round(1.164*219)=255.
                r = Math.round(1.164f * (y - 16) + 1.596f * (v - 128));
                g = Math.round(1.164f * (y - 16) - 0.813f * (v - 128) - 0.391f * (u - 128));
                b = Math.round(1.164f * (y - 16) + 2.018f * (u - 128));
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                // Every channel is clamped to 0..255 above, so the shifted values never overlap
                // and alpha stays fully opaque. setPixels takes ARGB: red in bits 16 to 23.
                rgba[i * width + j] = 0xff000000 + (r << 16) + (g << 8) + b;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(rgba, 0, width, 0, 0, width, height);
        return bmp;
    }



    private void ocrRecognition(final int processNum, final byte[] data, final Camera camera, RectF rectF, double rnWidth, double rnHeight) {

        // All image work and the OCR call run on this new thread, one per dispatched frame, stored
        // on the worker.
        ocrProcess[processNum].threadStart = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Log.d("ocr.process_" + processNum, "time0");

                    // Reads the current preview size, which must match the frame in data or the
                    // YuvImage below has the wrong layout.
                    Camera.Size size = camera.getParameters().getPreviewSize(); // 获取预览大小

                    Log.d("ocr.process_" + processNum, "orc.size  width:" + size.width + " height:" + size.height);

                    final YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);


                    if (image != null) {
                        int w = size.width;
                        int h = size.height;
                        int degrees = 0; // 旋转角度
                        // A landscape frame is treated as portrait: width and height swap and 90
                        // degrees is passed to the crop, so the screen rectangle maps onto the
                        // rotated image.
                        if (size.width > size.height) {
                            degrees = 90;
                            w = size.height;
                            h = size.width;
                        }
                        // 计算比例
                        double widthR = w / rnWidth; // 横向比例：图片宽度／手机屏幕宽度
                        // Example: preview 1920x1080 becomes w=1080, h=1920; with rnWidth 360 and
                        // rnHeight 640 both ratios are 3, so a left of 20 gives 60.
                        double heightR = h / rnHeight; // 纵向比例：图片高度／手机屏幕高度
                        int left = (int) (rectF.left * widthR); // 左
                        int top = (int) (rectF.top * heightR); // 上
                        int right = (int) (rectF.right * widthR); // 右
                        int bottom = (int) (rectF.bottom * heightR); // 下

                        Log.d("ocr.process_" + processNum, "orc.top  top:" + top + " left:" + left);


                        Log.d("ocr.process_" + processNum, "time1");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Compresses the whole frame to JPEG at quality 85 and decodes it back to
                        // get a Bitmap; the crop happens afterwards on that full image.
                        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 85, baos);
                        bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                        baos.close();
                        Log.d("ocr.process_" + processNum, "time2");

                        // The bitmap variable now refers to the cropped result, which is the one
                        // recycled in finally.
                        bitmap = ImageFilter.bitmapCrop(bitmap, left, top, right, bottom, degrees);

                        Log.d("ocr.process_" + processNum, "getImage");
                        Mat mat = new Mat();
                        Utils.bitmapToMat(bitmap, mat);

                        // Grayscale before filtering: the median blur removes speckle, then
                        // erosion takes each 3x3 minimum, so dark strokes grow by one pixel.
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);


                        synchronized (imgprocType) {
                        }

                        Imgproc.medianBlur(mat, mat, 3);
                        Mat erode_Kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3.0, 3.0));
                        Imgproc.erode(mat, mat, erode_Kernel);
                        // Writes the filtered one-channel Mat back into the cropped bitmap, whose
                        // size it still matches.
                        Utils.matToBitmap(mat, bitmap);


                        // ScanVin gets the filtered bitmap and a callback that runs isQualified on
                        // each text it reports.
                        boolean isSuccess = ocrProcess[processNum].ScanVin(bitmap, new MyCallBack() {
                            @Override
                            public boolean response(String text) {
                                boolean ok = isQualified(processNum, text);
                                if (ok) {
                                    // The preview buffer is given back to the camera only when the
                                    // text matched the pattern.
                                    camera.addCallbackBuffer(data);
                                }
                                return ok;
                            }
                        });
                        Log.d("ocr.process_" + processNum, "识别是否成功:" + isSuccess);

                        mat.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {

                    // Recycles the cropped bitmap even after an exception; the decoded full frame
                    // is not recycled here.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // Clears the busy flag in every outcome, even after isQualified set it true on
                    // an accepted value.
                    ocrProcess[processNum].isRuning = false;

                    // A worker flagged for destruction triggers a check of whether any worker is
                    // still running.
                    if (ocrProcess[processNum].isDestory) {
                        destroed();
                    }

                }
            }

        });
        ocrProcess[processNum].threadStart.start();


    }


    /**
     * Reports whether every worker has stopped; the result is only logged and nothing is released
     * here.
     */
    public static void destroed() {

        boolean isEnd = true;
        if (instance.ocrProcess != null) {
            for (int i = 0; i < instance.ocrProcess.length; i++) {
                Log.d("ocr.destroed", "isRunning: " + i + " =" + instance.ocrProcess[i].isRuning);
                if (instance.ocrProcess[i] != null) {
                    if (instance.ocrProcess[i].isRuning) {
                        isEnd = false;
                        break;
                    }
                }
            }
        }

        Log.d("ocr.destroed", "isEnd: " + isEnd);

    }


    /**
     * Called from worker threads, several at once; returns true when the text contains a match,
     * even if the value is not yet accepted.
     */
    public boolean isQualified(int processNum, String text) {

        boolean isSuccess = true;
        synchronized (this) {                                       //vins is replaced by reset() and on success

            // Empty or null text frees the worker and counts as a failed reading.
            if (text == null || text.length() == 0) {
                ocrProcess[processNum].isRuning = false;
                isSuccess = false;
                return isSuccess;
            } else {
                //用正则判断照片解析后的文字是否为VIN


                String reg = "((?!\\d{4,})([123469WTJSKLVRYZ][1234567890WERTYUPASDERFGHJKLZXCVBNM]{3})[1234567890WERTYUPASDERFGHJKLZXCVBNM]{9}[0-9]{4})";
                // The pattern wants a first character from a fixed set, three more and then nine
                // more from a letter-and-digit class, and four trailing digits, 17 in all; the
                // lookahead rejects a match that starts with four or more digits.
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(text);

                // Only the first match in the text counts, and nothing is recorded once a value
                // has been accepted.
                if (m.find() && !isScanning) {
                    String _vin = m.group(0);
                    ocrProcess[processNum].currentVin = _vin;
                    vins.add(_vin);
                    Log.d("ocr_vins_" + processNum, vins.toString());


                    // Counts how often this value occurs in the joined list. Example: with [A, B,
                    // A] and a third A arriving, the count is 3 and meets a matchNum of 3.
                    if (vins.size() > 1) {
                        String strVin = vins.toString();

                        int count = 0;
                        // The matched text is built only from letters and digits, so it forms a
                        // literal pattern.
                        Pattern pVin = Pattern.compile("(" + _vin + ")");
                        Matcher mVin = pVin.matcher(strVin);
                        while (mVin.find()) {
                            count++;
                        }

                        // On acceptance the list is cleared, num is reset and isScanning is set
                        // before the callback runs, so other workers' readings are ignored.
                        if (count >= matchNum && !isScanning) {
                            Log.d("ocr_vin_success_" + processNum, _vin);
                            ocrProcess[processNum].isRuning = true;
                            vins = new ArrayList<String>();

                            isScanning=true;
                            num =0;
                            //调用回调函数
                            callBack.response(_vin);

                            Log.d("ocr.end", "======================================");

                            isSuccess = true;
                            return isSuccess;
                        }

                    }

                    // A match below the threshold frees the worker but still reports success.
                    ocrProcess[processNum].isRuning = false;
                    isSuccess = true;
                } else {
                    // No match, or a value already accepted, frees the worker and reports failure.
                    ocrProcess[processNum].isRuning = false;
                    isSuccess = false;
                }
            }

            return isSuccess;
        }


    }


    //获取当前的Activity
    public static Activity getCurrentActivity() {
        // Reads private fields of android.app.ActivityThread by reflection and returns the first
        // activity record, in map iteration order, that is not paused; null if none is found or
        // any lookup fails.
        Activity currentActivity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return currentActivity;
    }


    /**
     * Copies the trained data from the assets folder tessdata to LANGUAGE_PATH; errors are only
     * printed.
     */
    public void prepareTesseract() {
        try {
            copyToSD(LANGUAGE_PATH, "tessdata" + File.separator + DEFAULT_LANGUAGE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 复制文件到SD卡中
     *
     * @param trainFilePath:SD卡中的路径
     * @param assetFilePath：asset中的路径
     */
    public void copyToSD(String trainFilePath, String assetFilePath) {
        // Copies only when the target is absent, so an existing file, even an outdated one, is
        // kept.
        File trainFile = new File(trainFilePath);
        if (!trainFile.exists()) {
            if (!trainFile.exists()) {
                File dirs = new File(trainFile.getParent());
                if (!dirs.exists())
                    dirs.mkdirs();
                try {
                    trainFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            InputStream in = null;
            OutputStream out = null;
            boolean copied = false;
            try {
                in = getCurrentActivity().getAssets().open(assetFilePath);
                out = new FileOutputStream(trainFile);
                // Streams the asset in 2048-byte chunks until read returns -1.
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed copy leaves no empty or partial file, which the exists() check
                // above would keep.
                if (!copied) {
                    trainFile.delete();
                }
            }
        }
    }


}
