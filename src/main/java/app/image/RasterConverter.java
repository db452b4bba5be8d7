/*
 * Image helpers that prepare bitmaps for a printer: scaling, desaturating onto white,
 * error-diffusion dithering and mean-threshold conversion to one value per pixel. toThresholdBits
 * produces a 0/1 array (1 means a dark dot), and toRasterBytes packs that array eight pixels per
 * byte. Each output row carries an 8-byte prefix that holds the row width in bytes.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class RasterConverter {

    /**
     * Lookup tables indexed by a 0/1 threshold value: index 0 adds nothing and index 1 adds that
     * bit's weight. Bit 0 needs no table, because the raw value 0/1 is already its weight.
     */
    private static final int[] bitWeight7 = {0, 0x80};
    private static final int[] bitWeight6 = {0, 0x40};
    private static final int[] bitWeight5 = {0, 0x20};
    private static final int[] bitWeight4 = {0, 0x10};
    private static final int[] bitWeight3 = {0, 0x08};
    private static final int[] bitWeight2 = {0, 0x04};
    private static final int[] bitWeight1 = {0, 0x02};


    /**
     * Scales x and y independently, so the aspect ratio is kept only if the caller passes
     * proportional sizes; for example 768x1024 to 384x512 gives 0.5 on both axes. The final true
     * requests filtering while scaling.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Uses only the lowest 8 bits of each ARGB pixel. Values above the mean become 0 and values at
     * or below it become 1; for example 10 and 200 give a mean of 105, so they map to 1 and 0. A
     * zero w or h makes the integer division throw ArithmeticException.
     */
    private static void averageThreshold(int[] pixels, int w, int h, byte[] data) {
        int rtotal = 0;

        int counter = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                rtotal += pixels[counter] & 0xff;
                counter++;
            }
        }
        int rave = rtotal / h / w;

        counter = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                if ((pixels[counter] & 0xff) > rave) {
                    data[counter] = 0;
                } else {
                    data[counter] = 1;
                }
                counter++;
            }
        }

    }

    /**
     * Reads the pixels row by row, so bits[y*width + x] matches the pixel at (x, y).
     */
    public static byte[] toThresholdBits(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[] bits = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        averageThreshold(pixels, bitmap.getWidth(), bitmap.getHeight(), bits);
        return bits;
    }


    public static byte[] toRasterBytes(byte[] threshold, int width, int flag_8bit) {
        int height = threshold.length / width;

        // k суми взважених бітов в байті
        final int k = 8;
        // Integer division drops trailing pixels when width is not a multiple of 8; each row
        // starts again at its own offset in the threshold array, so those pixels are skipped.
        int rasterW = width / k;

        // Each row is 8 prefix bytes plus rasterW data bytes; for example a width of 384 gives
        // rasterW 48 and 56 bytes per row.
        byte[] raster = new byte[(rasterW + 8) * height];
        final int rasterRowSize = 8 + rasterW;

        int thresholdOffset;
        int rasterOffset;
        for (int i = 0; i < height; i++) {
            int row = i * rasterRowSize;
            thresholdOffset = i * width;

            raster[row] = 0x1D;
            raster[row + 1] = 0x76;
            raster[row + 2] = 0x30;
            // Only the lowest bit of flag_8bit is kept, so the value is always 0 or 1.
            raster[row + 3] = (byte) (1 & flag_8bit);
            // The width in bytes is stored low byte first: 48 gives 48, 0 and 300 gives 44, 1.
            raster[row + 4] = (byte) (rasterW % 256);
            raster[row + 5] = (byte) (rasterW / 256);
            raster[row + 6] = 0x01;
            raster[row + 7] = 0x00;

            rasterOffset = row + 8;
            for (int rX = 0; rX < rasterW; rX++) {

                // Packs eight threshold values with the leftmost pixel in the high bit; for
                // example 1,0,1,0,0,0,0,1 gives 0x80+0x20+0x01 = 0xA1.
                raster[rasterOffset + rX] = (byte) (bitWeight7[threshold[thresholdOffset]]
                        + bitWeight6[threshold[thresholdOffset + 1]]
                        + bitWeight5[threshold[thresholdOffset + 2]]
                        + bitWeight4[threshold[thresholdOffset + 3]]
                        + bitWeight3[threshold[thresholdOffset + 4]]
                        + bitWeight2[threshold[thresholdOffset + 5]]
                        + bitWeight1[threshold[thresholdOffset + 6]]
                        + threshold[thresholdOffset + 7]);
                thresholdOffset += k;
            }
        }
        return raster;
    }


    /**
     * Works in place and returns the same array. The first pass replaces each ARGB value with a
     * 0–255 gray level, and the second pass dithers it to 0 or 255. The second pass treats the
     * data as w columns of h values, at index x*h + y.
     */
    public static int[] floydSteinbergDither(int[] pixels, int w, int h) {

        for (int x = 0, index = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int color = pixels[index];

                int srcAlpha = color >> 24 & 0xFF;

                int srcR = color >> 16 & 0xFF;
                int srcG = color >> 8 & 0xFF;
                int srcB = color & 0xFF;

                // Approximate luminance R/4 + G/2 + B/4; opaque white gives 63+127+63 = 253.
                int newR = (srcR >> 2) + (srcG >> 1) + (srcB >> 2) - 255;

                // Blends toward white by alpha: alpha 0 always gives 255, and opaque black gives
                // (0-255)*255/255+255 = 0.
                newR *= srcAlpha;
                newR /= 255;

                newR += 255;


                pixels[index] = newR;
                index++;

            }
        }


        for (int x = 0, index = 0; x < w; x++) {
            index = x * h;
            for (int y = 0; y < h; y++) {

                int oldColor = pixels[index];
                // Values above 127 become white. The remaining error is spread with weight 7/16 to
                // the next y in the same column and with weights 3, 5 and 1 sixteenths to the
                // neighbours in the next column.
                int newColor = oldColor > 127 ? 255 : 0;

                pixels[index] = newColor;
                int qerror = oldColor - newColor;

                pixels[index + 1] += (qerror * 7) / 16;

                int offset = index + h;

                pixels[offset - 1] += (qerror * 3) / 16;
                pixels[offset] += (qerror * 5) / 16;
                pixels[offset + 1] += qerror / 16;

                index++;
            }
        }

        return pixels;
    }


    /**
     * The canvas is filled with white before drawing, so transparent source areas come out white
     * instead of clear. Saturation 0 removes the colour.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {

        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);

        c.drawRect(0, 0, bmpGrayscale.getWidth(), bmpGrayscale.getHeight(), paint);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }
}
