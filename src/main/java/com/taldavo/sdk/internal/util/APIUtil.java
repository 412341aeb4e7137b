/*
 * Three independent helpers. The time stamp and the Base64 text go into QRRequestData, and the
 * string that QrDataEncoder builds from it goes back to generateQRImage, which draws it into a
 * bitmap.
 */
package com.taldavo.sdk.internal.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;

/**
 * The values and the image for the device's QR code, made as the member app's QR screen makes them.
 */
public class APIUtil {

    /**
     * The requested width and height in pixels; the bitmap takes the matrix's own size, which is
     * at least 650 by 650.
     */
    private static final int QR_SIZE = 650;

    /**
     * @return the current UTC time in whole seconds
     */
    public String getUtcTime() {
        // Integer division drops the milliseconds, so 12345678 ms becomes "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * @return the Base64 form of the text (with Base64.DEFAULT's trailing newline)
     */
    public String encodeBitCode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * @return the QR code of the text, black modules on white
     */
    public Bitmap generateQRImage(String text) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, null);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) sits at y * width + x, the layout that setPixels
                // expects with a stride of width.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
