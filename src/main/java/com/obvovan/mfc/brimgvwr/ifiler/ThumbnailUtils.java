/*
 * Decodes a page thumbnail in two passes over one open file: a bounds pass, then a sampled decode
 * whose factor comes from ThumbnailUtil.sampleSize with the mini or micro limits.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.obvovan.mfc.brimgvwr.generic.ThumbnailUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Page thumbnails decoded through a file descriptor with the caller's Options, so that the
 * caller's requestCancelDecode() stops the decode. No EXIF rotation is applied here.
 */
class ThumbnailUtils {
	private static final int MINI_SIDE = 320;
	private static final int MINI_PIXELS = 512 * 384;
	private static final int MICRO_SIDE = 96;

	static Bitmap createImageThumbnailFD(File file, int kind, BitmapFactory.Options options)
			throws IOException {
		// Any kind other than MICRO_KIND gets the mini limits.
		boolean micro = (kind == MediaStore.Images.Thumbnails.MICRO_KIND);
		FileInputStream fis = new FileInputStream(file);
		try {
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;
			BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
			// mCancel is checked here as well, so a cancel during the bounds pass skips the full
			// decode.
			if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			// Example, micro: 2000 x 1500 reaches 8 on the short side, then 250 x 187 is over 9216
			// pixels, so 16 and then 32 follow (62 x 46), giving 32.
			options.inSampleSize = micro
					? ThumbnailUtil.sampleSize(options.outWidth, options.outHeight, MICRO_SIDE, MICRO_SIDE * MICRO_SIDE)
					: ThumbnailUtil.sampleSize(options.outWidth, options.outHeight, MINI_SIDE, MINI_PIXELS);
			options.inJustDecodeBounds = false;
			// The bounds pass has read the stream, so the channel is rewound before decoding
			// again.
			fis.getChannel().position(0);
			return BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
		} finally {
			// The Options are shared with the caller's other decodes.
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			fis.close();
		}
	}
}
