package com.mirizo.activity.printerperipage.peripage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.image.RasterConverter;

import java.util.ArrayList;

/**
 * Collects printer bytes as separate chunks and joins them in insertion order in toByteArray.
 */
public final class ReceiptBuilder {
    /**
     * Sent as the density byte inside the header command.
     */
    private static byte printDensity = 27;
    public static final TextRenderer renderer = new TextRenderer();
    private final ArrayList<byte[]> chunks = new ArrayList<>();
    private final PrinterSettings settings;

    /**
     * Renders text into a monospace bitmap
     */
    public static final class TextRenderer {
        private TextRenderer() {
        }

        public static Bitmap renderText(TextRenderer textRenderer, String text, int width, int textSize) {
            return textRenderer.renderText(text, width, textSize);
        }

        private Bitmap renderText(String text, int width, int textSize) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize((float) textSize);
            Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            textPaint.setTypeface(typeface);
            StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // The bitmap height follows the laid-out text, so long text wraps into a taller image
            // instead of being cut off.
            Bitmap bitmap = Bitmap.createBitmap(width, staticLayout.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Fills the background white before drawing; RGB_565 has no alpha channel.
            canvas.drawPaint(paint);
            canvas.save();
            canvas.translate(0.0f, 0.0f);
            staticLayout.draw(canvas);
            canvas.restore();
            return bitmap;
        }

    }

    /**
     * Construct a driver based on driver settings
     * @see PrinterSettings
     */
    public ReceiptBuilder() {
        this.settings = new PrinterSettings(App.Companion.getInstance());
    }

    /**
     * Clear buffer, no return
     */
    public final void clear() {
        chunks.clear();
    }

    /**
     * Add bitmap to buffer, no return
     *
     * @param bitmap the bitmap will convert to raster graphics data and add to buffer
     */
    public final void addBitmap(Bitmap bitmap) {
        int maxWidth = settings.getDotsPerLine();  // maximum bitmap scaling width
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int dstHeight = srcHeight;
        int dstWidth = srcWidth;

        if (srcWidth > maxWidth) {  // if image too large to print
            // Keeps the aspect ratio; e.g. 768x200 with 384 dots becomes 384x100. Integer division
            // rounds down.
            dstHeight = maxWidth * srcHeight / srcWidth;
            dstWidth = maxWidth;
        }

            // Rounds both sides up to a multiple of 8 because raster rows pack 8 dots per byte;
            // e.g. 100 becomes 104.
            final int newWidth = (((dstWidth+7)/8)*8);
            final int newHeight = (((dstHeight+7)/8)*8);
        Bitmap bitmapGray = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        byte[] bArr = RasterConverter.toRasterBytes(RasterConverter.toThresholdBits(RasterConverter.toGrayscale(bitmapGray)), newWidth, 0);
        this.addBytes(bArr);
    }

    /**
     * Add text to buffer,
     * the line feeds "\n" and "\n\n" are added as they are, any other text is rendered into a Bitmap
     * and then added with {@link ReceiptBuilder#addBitmap(Bitmap)}
     *
     * @param str the text to add
     */
    public final void addText(String str) {
        // Only the exact strings "\n" and "\n\n" become raw line feeds; any other text, including
        // an empty string, is rendered as an image.
        switch (str) {
            case "\n":
                addBytes(new byte[]{10});
                return;
            case "\n\n":
                addBytes(new byte[]{10, 10});
                return;
        }

        // Text is rendered at the full dot width with size 21, so the printed font does not depend
        // on the printer's own fonts.
        addBitmap(TextRenderer.renderText(ReceiptBuilder.renderer, str, settings.getDotsPerLine(), 21));
    }

    /**
     * Add raw bytes to buffer chunks, no return
     * @param bArr receipt bytes to buffer chunks
     * @see ReceiptBuilder#chunks
     */
    public final void addBytes(byte[] bArr) {
        chunks.add(bArr);
    }

    /**
     * Add two line feed character to the buffer, no return
     */
    public final void feedLines() {
        addBytes(new byte[]{10, 10});
    }

    /**
     * Add bitmap as raster graphics-data to buffer, no return
     * @param bitmap the bitmap will converte to raster bytes and add to buffer
     * @see ReceiptBuilder#addBitmap(Bitmap)
     */
    public final void addBitmapRaster(Bitmap bitmap) {
        int maxWidth = settings.getDotsPerLine();  // maximum bitmap scaling width
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int dstHeight = srcHeight;
        int dstWidth = srcWidth;

        if (srcWidth > maxWidth) {  // if image too large to print
            dstHeight = maxWidth * srcHeight / srcWidth;
            dstWidth = maxWidth;
        }

        int[] pixels = null;

        final int newWidth = (((dstWidth+7)/8)*8);
        final int newHeight = (((dstHeight+7)/8)*8);
        Bitmap bitmapScaled = RasterConverter.scaleBitmap(bitmap, newWidth, newHeight);

        // Sized one row plus one pixel larger than the image, leaving spare room past the last
        // pixel for the dithering step.
        pixels = new int[(newHeight+1)*newWidth+1];
        bitmapScaled.getPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);

        RasterConverter.floydSteinbergDither(pixels, newHeight, newWidth);

        final byte[] data = new byte[newWidth*newHeight];
        int pos = 0;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // After dithering, values above 127 count as light and are left blank (0); darker
                // values print as a dot (1).
                if (pixels[pos] > 127) {
                    data[pos] = 0;
                } else {
                    data[pos] = 1;
                }
                pos++;
            }
        }
        byte[] bArr = RasterConverter.toRasterBytes(data, newWidth, 0);
        this.addBytes(bArr);
    }

    /**
     * Return byte-array formatted receipt data (converted from buffer chunks)
     *
     * @return byte-array
     */
    public final byte[] toByteArray() {
        // The first pass adds up the lengths so the output is allocated once at its exact size.
        int byteCount = 0;
        for (byte[] bArr : chunks) {
            byteCount += bArr.length;
        }

        byte[] data = new byte[byteCount];
        int pos = 0;
        for (byte[] bArr2 : chunks) {
            for (byte b : bArr2) {
                data[pos] = b;
                pos++;
            }
        }
        return data;
    }

    /**
     * Initialize (awaken) the PeriPage printers, no return
     */
    public final void addHeader() {
        // Must be the first chunk so the printer wakes before any data; PrintService calls it
        // right after construction.
        addBytes(new byte[]{16, -1, -2, 1, printDensity, 64, 0});
    }
}
