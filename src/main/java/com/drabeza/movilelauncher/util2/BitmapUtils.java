package com.drabeza.movilelauncher.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Static helpers that scale, crop, blur, convert and decode bitmaps.
 */
public final class BitmapUtils {
    /**
     * Returns a bitmap that is a blurred version of the one given with the scale
     * defined.
     *
     * @param original the bitmap to scale and blur
     * @param scaleFactor the scale factor
     * @param radius the radius of the effect, a large radius will cause a more intense blur
     * @param cropTop top pixels to be cropped from the original. Expects values in the old (unscaled) scale.
     * @return the blurred bitmap, or null if the radius is less than 1
     */
    public static Bitmap scaleAndBlur(Bitmap original, float scaleFactor, int radius, int cropTop) {
        // Sizes are rounded, not truncated. Example: 1080x1920 with scale 0.25 gives 270x480, and
        // cropTop 100 becomes 25, so the result is 270x455. The scaled height must stay above
        // newCropTop, because createBitmap rejects a width or height below 1.
        int newWidth = Math.round(original.getWidth() * scaleFactor);
        int newHeight  = Math.round(original.getHeight() * scaleFactor);
        int newCropTop = Math.round(cropTop * scaleFactor);

        // Unfiltered scaling; the blur below smooths the result.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
        Bitmap cropped = Bitmap.createBitmap(newWidth, newHeight - newCropTop, scaledBitmap.getConfig());

        Canvas canvas = new Canvas(cropped);
        // The source rect skips the top newCropTop rows and has the same size as the destination,
        // so rows are copied 1:1 with no further scaling.
        canvas.drawBitmap(scaledBitmap,
                new Rect(0, newCropTop, scaledBitmap.getWidth(), scaledBitmap.getHeight()),
                new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), new Paint());

        // This check runs after scaling and cropping, so size errors still throw even when the
        // radius is below 1.
        if (radius < 1) {
            return null;
        }

        // The blur writes into cropped itself. A bitmap made by createBitmap(width, height,
        // config) is mutable, which setPixels needs.
        return stackBlur(radius, cropped);
    }

    /**
     * Blurs the bitmap in place with a horizontal and a vertical box blur pass.
     */
    private static Bitmap stackBlur(int radius, Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        final int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        final int wm = w - 1;
        final int hm = h - 1;
        final int wh = w * h;
        // Window width: radius 3 gives 7.
        final int div = 2 * radius + 1;

        final int r[] = new int[wh];
        final int g[] = new int[wh];
        final int b[] = new int[wh];
        int rsum, gsum, bsum, x, y, i, p, yp, yi;
        final int vmin[] = new int[Math.max(w, h)];
        final int vmax[] = new int[Math.max(w, h)];

        // Lookup table for sum / div. A channel sum is at most 255 * div, so every index stays
        // below 256 * div. Example: radius 2 gives div 5 and dv[1275] = 255.
        final int dv[] = new int[256 * div];
        for (i = 0; i < 256 * div; ++i) {
            dv[i] = (i / div);
        }

        yi = 0;
        yp = 0;

        for (y = 0; y < h; ++y) {
            rsum = gsum = bsum = 0;
            for (i = -radius; i <= radius; ++i) {
                // Indices are clamped to [0, wm], so the window starts with radius + 1 copies of
                // the first pixel of the row.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                rsum += (p & 0xff0000) >> 16;
                gsum += (p & 0x00ff00) >> 8;
                bsum += p & 0x0000ff;
            }
            for (x = 0; x < w; ++x) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // Computed on the first row only and reused for every row. vmin holds the index
                // entering the window and vmax the index leaving it.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                    vmax[x] = Math.max(x - radius, 0);
                }
                p = pix[yp + vmin[x]];

                // Both operands are masked to the same channel, so the difference is an exact
                // multiple of 2^16 and the arithmetic shift yields the signed channel change.
                rsum += ((p & 0xff0000) - (pix[yp + vmax[x]] & 0xff0000)) >> 16;
                gsum += ((p & 0x00ff00) - (pix[yp + vmax[x]] & 0x00ff00)) >> 8;
                bsum += (p & 0x0000ff) - (pix[yp + vmax[x]] & 0x0000ff);

                yi++;
            }

            yp += w;
        }

        for (x = 0; x < w; ++x) {
            rsum = gsum = bsum = 0;
            // Starts radius rows above the top; those rows are clamped to row 0, and rows past
            // the bottom to the last row.
            yp = -radius * w;
            for (i = -radius; i <= radius; ++i) {
                yi = Math.max(0, Math.min(yp, hm * w)) + x;
                rsum += r[yi];
                gsum += g[yi];
                bsum += b[yi];
                yp += w;
            }
            yi = x;
            for (y = 0; y < h; ++y) {
                pix[yi] = 0xff000000 | (dv[rsum] << 16) | (dv[gsum] << 8)
                        | dv[bsum];

                // The same arrays now hold row offsets (multiplied by w). Sizing them by max(w, h)
                // lets both passes share them.
                if (x == 0) {
                    vmin[y] = Math.min(y + radius + 1, hm) * w;
                    vmax[y] = Math.max(y - radius, 0) * w;
                }
                p = x + vmin[y];

                rsum += r[p] - r[x + vmax[y]];
                gsum += g[p] - g[x + vmax[y]];
                bsum += b[p] - b[x + vmax[y]];

                yi += w;
            }
        }

        // Throws if the bitmap is immutable.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return (bitmap);
    }

    /**
     * Returns a bitmap scaled to the specific size.
     *
     * @param bitmap the bitmap to scale
     * @param width first dimension
     * @param height second dimension
     *
     */
    public static Bitmap scaleToSize(Bitmap bitmap, int width, int height) {
        Bitmap scaledBitmap;

        // Aspect ratio is not kept; each axis is scaled independently so the source fills width x
        // height.
        scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        float scaleX = width / originalWidth;
        float scaleY = height / originalHeight;
        float pivotX = width / 2f;
        float pivotY = height / 2f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The source is centred on the pivot, and the matrix then scales it about that same point.
        // Example: 100x50 to 200x200 draws at (50, 75) with scale 2 x 4, covering 0..200 on both
        // axes. For odd source sizes, integer halving shifts the image by half a source pixel.
        canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth() / 2, pivotY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * Returns a bitmap that can be used on canvas from the drawable given.
     *
     * @param drawable the drawable to convert
     * @return the bitmap of the drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable returns its own backing bitmap, so changes to the result show in the
        // drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, which createBitmap rejects.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Overwrites the drawable's bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Returns a decoded file scaled down towards the size specified. The approach
     * used by this method is to decode the bitmap using the BitmapFactory bounds
     * and then downsample them to the closest possible sample size
     *
     * @param path the path to the file
     * @param width width of final bitmap
     * @param height height of final bitmap
     *
     * @return the decoded, downsampled bitmap
     */
    public static Bitmap decodeScaledFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight. If the file can't be read, both are -1 and the final decode returns null.
        BitmapFactory.decodeFile(path, options);

        // Calculate the rate we want to scale
        float scale = Math.max((float) options.outWidth / width, (float) options.outHeight / height);
        options.inJustDecodeBounds = false;
        // Taking the larger ratio and rounding up keeps both sides within the target. Example:
        // 3000x2000 to 1000x700 gives max(3, 2.86) = 3, so the result is 1000x667. The decoder may
        // round the sample size down to a power of two and return a larger bitmap.
        options.inSampleSize = (int) Math.ceil(scale);

        return BitmapFactory.decodeFile(path, options);
    }

}
