/*
 * Stand-in for Android's native JPEG encoder of YuvImage, which Robolectric lacks: a Robolectric
 * shadow whose compressToJpeg turns the NV21 frame (Y plane, then V and U interleaved) into RGB
 * and encodes it with javax.imageio. Registered in src/test/resources/robolectric.properties.
 */
package com.belnelor.RCTCamera;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Every frame is read as NV21 with rows exactly width bytes long, unlike Android's
        // YuvImage, which also encodes YUY2 and honours the strides it was given.
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        int frameSize = width * realImage.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        // The rectangle is not checked against the image here, while Android throws
        // IllegalArgumentException for one that lies outside it.
        for (int row = rectangle.top; row < rectangle.bottom; row++) {
            for (int col = rectangle.left; col < rectangle.right; col++) {
                float y = 1.164f * (Math.max(data[row * width + col] & 0xff, 16) - 16);
                int chroma = frameSize + (row >> 1) * width + (col & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(y + 1.596f * v);
                int g = clamp(y - 0.813f * v - 0.391f * u);
                int b = clamp(y + 2.018f * u);
                rgb.setRGB(col - rectangle.left, row - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
