/*
 * Static helpers for images and streams. download reads a URL's whole body into memory, and
 * downloadImage decodes it, optionally subsampled. resizeImage and toByteArray scale and encode
 * bitmaps. The write/read pair stores a bitmap as a length-prefixed PNG record inside an object
 * stream. The download helpers return null on failure, while the stream helpers pass IOException
 * on.
 */
package com.beldenix.newsfeeds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

public class Utils {

    /**
     * Closes while tolerating null and only prints an IOException, for finally blocks where a
     * failed close must not hide the main result.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the entire response into one array; finally closes the stream whether reading
     * succeeded or threw, and the exception still reaches the caller.
     */
    private static byte[] download(String url) throws IOException {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return ByteStreams.toByteArray(in);
        } finally {
            close(in);
        }
    }

    /**
     * Returns the image at url, or null when it cannot be fetched or decoded.
     */
    public static Bitmap downloadImage(String url) {
        try {
            byte[] data = download(url);
            // decodeByteArray returns null for bytes it cannot decode, so null covers both network
            // and format failures.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like downloadImage(url), decoded at the largest power-of-two reduction that still covers
     * width x height.
     */
    public static Bitmap downloadImage(String url, int width, int height) {
        try {
            byte[] data = download(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills outWidth and outHeight only, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Doubles the sample size while one more halving would still cover the target in both
            // dimensions. E.g. 2000x1200 for 300x300: 1000x600 and 500x300 fit but 250x150 does
            // not, so sampleSize ends at 4. Bytes that are not an image leave the bounds negative
            // and keep it at 1.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
                sampleSize *= 2;
            // Fresh options turn inJustDecodeBounds off, so the second pass returns real pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        // A null activity or a theme without actionBarSize both give 0.
        if (activity != null && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        return 0;
    }

    /** The bitmap as PNG bytes. */
    public static byte[] toByteArray(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the bytes decode back to the same
        // pixels in readImageFromInputStream.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Scales the image down, keeping its proportions, so neither side exceeds maxSize. */
    public static Bitmap resizeImage(Bitmap image, int maxSize) {
        int width = image.getWidth(), height = image.getHeight();
        // An image already within bounds comes back as the same object, not a copy.
        if (width <= maxSize && height <= maxSize)
            return image;
        // The smaller ratio fits the longer side; e.g. 1600x900 with maxSize 400 gives min(0.25,
        // 0.44) = 0.25 and so 400x225.
        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        // Math.max(1, ...) keeps a very thin image from rounding a side down to 0, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    /** Writes the image as a length and PNG bytes; a null image is written as length -1. */
    public static void writeImageToOutputStream(ObjectOutputStream out, Bitmap image) throws IOException {
        if (image == null) {
            // -1 is the marker that readImageFromInputStream turns back into null.
            out.writeInt(-1);
        } else {
            byte[] data = toByteArray(image);
            out.writeInt(data.length);
            out.write(data);
        }
    }

    /** Reads what writeImageToOutputStream wrote; null for a null image. */
    public static Bitmap readImageFromInputStream(ObjectInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0)
            return null;
        // readFully waits for all length bytes and throws EOFException on a cut-off record, so a
        // short stream never yields a partial image.
        byte[] data = new byte[length];
        in.readFully(data);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
