/*
 * Computes power-of-two sample sizes from an image's bounds, and decodes or saves reduced bitmaps;
 * makeBitmap reads the bounds first, asks sampleSize for the factor, then decodes once at that
 * factor.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * Decodes thumbnails of image files and writes them to the thumbnail cache.
 */
public class ThumbnailUtil {
	/**
	 * Decodes the file behind a file:// Uri, halving it while its short side stays at least
	 * minSideLength and, unless maxNumOfPixels is -1, until it has at most maxNumOfPixels pixels.
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, Uri uri) {
		String path = uri.getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds pass leaves the sizes at zero or below when the file is missing or is not an
		// image, so no full decode is tried.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The largest power of two that keeps the short side at least minSideLength, raised further
	 * while the image has more than maxNumOfPixels pixels (-1: no limit).
	 */
	public static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
		int sample = 1;
		// Example: 4000 x 3000 with minSideLength 320 doubles through 2, 4 and 8, since 3000 / 16
		// = 187 would fall under 320, giving 8.
		while (Math.min(width, height) / (sample * 2) >= minSideLength) {
			sample *= 2;
		}
		// The long cast keeps the pixel product from overflowing int; with maxNumOfPixels 196608,
		// 500 x 375 = 187500 keeps the factor at 8.
		while (maxNumOfPixels != -1 && (long) (width / sample) * (height / sample) > maxNumOfPixels) {
			sample *= 2;
		}
		return sample;
	}

	public static boolean storeThumbnail(File out, Bitmap bm) {
		return ImageUtility.saveJPG(out, bm);
	}
}
