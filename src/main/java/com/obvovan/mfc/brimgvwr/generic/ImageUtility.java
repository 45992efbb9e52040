package com.obvovan.mfc.brimgvwr.generic;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap helpers. The File and Uri loaders decode in two passes: bounds first, then a
 * subsampled decode. A large image is therefore never held at full size before scaling.
 */
public class ImageUtility implements BrEnvironment {

	private static String TAG = "brImageViewer";
	private static String LOGPREFIX = "ImageUtility: ";

	/**
	 * 
	 * Make a stretchable bitmap.
	 * 
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.
	 * 
	 * 
	 * 
	 * @param cr
	 *            The ContentResolver
	 * 
	 * @param uri
	 *            Uri
	 * 
	 * @param outMaxWidth
	 *            Strech bitmap max width
	 * 
	 * @param outMaxHeight
	 *            Strech bitmap max height
	 * 
	 * @return If Bitmap created failure, return null.
	 * @throws OutOfMemoryException
	 *             if OutOfMemoryError occurs
	 * 
	 */
	public static Bitmap getStrechBitmap(ContentResolver cr, Uri uri,
			int outMaxWidth, int outMaxHeight) throws OutOfMemoryException {
		try {
			BitmapFactory.Options _bo = new BitmapFactory.Options();
			InputStream _is = cr.openInputStream(uri);

			_bo.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight. It still
			// consumes the stream, so the stream is reopened for the real decode.
			BitmapFactory.decodeStream(_is, null, _bo);
			_is.close();
			_is = cr.openInputStream(uri);

			// A zero or negative size means the header could not be read, and null is returned
			// before any pixels are decoded.
			if (_bo.outWidth <= 0 || _bo.outHeight <= 0) {
				_is.close();
				return null;
			}

			// outMaxWidth and outMaxHeight must be positive; zero makes this integer division
			// throw ArithmeticException, which is not caught here.
			int _zoom_w = _bo.outWidth / outMaxWidth;
			int _zoom_h = _bo.outHeight / outMaxHeight;
			// The larger ratio wins. Example: 3000x2000 into 144x144 gives 20 and 13, so
			// inSampleSize is 20, which the decoder may round down to a power of two.
			_bo.inSampleSize = Math.max(_zoom_w, _zoom_h);
			// An image smaller than the limits gives 0, and 1 means decode at full size.
			if (_bo.inSampleSize < 1)
				_bo.inSampleSize = 1;

			_bo.inJustDecodeBounds = false;
			Bitmap _bm = BitmapFactory.decodeStream(_is, null, _bo);
			_is.close();
			// Pixels that cannot be decoded give no bitmap, and so null.
			if (_bm == null)
				return null;

			// The smaller ratio keeps the aspect ratio with both sides inside the limits. It may
			// exceed 1, so small images are enlarged. Example: 150x100 into 144x144 gives 0.96,
			// which makes 144x96.
			float _scale = Math.min(
					(float) outMaxWidth / (float) _bm.getWidth(), outMaxHeight
							/ (float) _bm.getHeight());

			// Tips: Notice the diffrence between _bm and _bmStrech,
			// and when you should recycle them.

			Bitmap _bmStrech = Bitmap.createScaledBitmap(_bm,
					(int) (_bm.getWidth() * _scale),
					(int) (_bm.getHeight() * _scale), true);
			// Only the scaled copy is returned, so the intermediate decode is released here.
			_bm.recycle();

			return _bmStrech;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} catch (java.lang.OutOfMemoryError e) {
			// The error becomes a checked exception that callers must handle, while IO failures
			// fall through to a null return.
			System.gc();
			throw new OutOfMemoryException();
		}// end of try-catch

		return null;
	}

	/**
	 * getThumbnailBitmap
	 * 
	 * @param file
	 *            thumbnail file
	 */
	public static Bitmap getThumbnailBitmap(File file)
			throws OutOfMemoryException {
		Bitmap bitmap = null;
		try {
			// Decode failures are swallowed, so an unreadable file gives null.
			// OutOfMemoryException still propagates.
			bitmap = getStrechBitmap(file, 144, 144);
		} catch (ImageException e) {
		}
		return bitmap;
	}

	/**
	 * getThumbnailBitmapCheckExif
	 * 
	 * @param file
	 *            thumbnail file
	 */
	public static Bitmap getThumbnailBitmapCheckExif(File file)
			throws OutOfMemoryException {
		Bitmap bitmap = null;
		try {
			bitmap = getStrechBitmapCheckExif(file, 144, 144);
		} catch (ImageException e) {
		}
		return bitmap;
	}

	/**
	 * 
	 * 
	 * 
	 * getPhotoSize
	 * 
	 * 
	 * 
	 * @param file
	 * 
	 * 
	 * 
	 * @return bitmap size
	 * 
	 * 
	 * 
	 */

	public static Point getBitmapSize(File file) {
		// Reads the header only, with no pixel memory. Returns null when the size cannot be
		// decoded or the file cannot be read.
		Point _point = new Point();

		try {
			BitmapFactory.Options _bo = new BitmapFactory.Options();
			InputStream _is = new FileInputStream(file);

			_bo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(_is, null, _bo);
			_is.close();
			if (_bo.outWidth <= 0 || _bo.outHeight <= 0) {
				Log.w(TAG, "getBitmapSize : illegal  Options");
				_point = null; // can't decode
			} else {
				_point.set(_bo.outWidth, _bo.outHeight);
			}
		} catch (IOException e) {
			Log.d(TAG, String
					.format("IOException getStrechBitmap( %s )",
							file.toString()));
			_point = null;
		}

		return _point;
	}

	/**
	 * Make a stretchable bitmap,
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.
	 * 
	 * @param file
	 *            target file
	 * @param outMaxWidth
	 *            Strech bitmap max width
	 * @param outMaxHeight
	 *            Strech bitmap max height
	 * 
	 * @return If Bitmap created failure, return null.
	 * @throws OutOfMemoryException
	 *             if OutOfMemoryError occurs
	 * @throws ImageException
	 *             if Bitmap decode from file failure
	 */
	public static Bitmap getStrechBitmap(File file, int outMaxWidth,
			int outMaxHeight) throws OutOfMemoryException, ImageException {

		Bitmap _bm2 = null;

		try {
			BitmapFactory.Options _bo = new BitmapFactory.Options();
			InputStream _is = new FileInputStream(file);

			_bo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(_is, null, _bo);
			_is.close();
			// Unlike the Uri variant, a file whose header decodes but whose pixels do not throws
			// ImageException instead of returning null.
			if (_bo.outWidth <= 0 || _bo.outHeight <= 0)
				return null; // can't decode

			int _zoom_w = _bo.outWidth / outMaxWidth;
			int _zoom_h = _bo.outHeight / outMaxHeight;
			_bo.inSampleSize = Math.max(_zoom_w, _zoom_h);
			if (_bo.inSampleSize < 1) {
				_bo.inSampleSize = 1;
			}
			_bo.inJustDecodeBounds = false;
			InputStream _is1 = new FileInputStream(file);

			if (_is1 == null)
				return null;

			Bitmap _bm = BitmapFactory.decodeStream(_is1, null, _bo);
			_is1.close();
			if (_bm == null) {
				Log.w(TAG, LOGPREFIX + String
						.format("getStrechBitmap : the image data could not be decoded  (%s)",
								file.toString()));
				throw new ImageException();
			}

			float _scale = Math.min(
					(float) outMaxWidth / (float) _bm.getWidth(), outMaxHeight
							/ (float) _bm.getHeight());

			int nWidth = 0;
			int nHeight = 0;
			// A very thin image can scale below one pixel, and createScaledBitmap rejects a zero
			// size. Example: 1000x2 into 144x144 gives scale 0.144, so the height of 0.288 becomes
			// 1.
			if ((_bm.getWidth() * _scale) < 1.0)
				nWidth = 1;
			else
				nWidth = (int) (_bm.getWidth() * _scale);

			if ((_bm.getHeight() * _scale) < 1.0)
				nHeight = 1;
			else
				nHeight = (int) (_bm.getHeight() * _scale);

			_bm2 = Bitmap.createScaledBitmap(_bm, nWidth, nHeight, true);

			// Tips: Notice the diffrence between _bm and _bmStrech,
			// and when you should recycle them.
			if (_bm != _bm2)
				_bm.recycle();
		} catch (IOException e) {
			Log.d(TAG, LOGPREFIX
					+ String.format("IOException getStrechBitmap (%s)",
							file.toString()));
			_bm2 = null;
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();

			Log.d(TAG,
					LOGPREFIX
							+ String
									.format("OutOfMemoryError getStrechBitmap(file=[%s] outWidth=%d outHeight=%d)",
											file.toString(), outMaxWidth,
											outMaxHeight));

			throw new OutOfMemoryException();
		}

		return _bm2;
	}

	// if exif orientation exist, then rotate
	public static Bitmap getStrechBitmapCheckExif(File file, int outMaxWidth,
			int outMaxHeight) throws OutOfMemoryException, ImageException {
		Bitmap bRetBmp = null;

		// call regular getStretch
		Bitmap bThumbBmp = getStrechBitmap(file, outMaxWidth, outMaxHeight);

		if (bThumbBmp != null) {
			Matrix matrix = new Matrix();
			ExifInterface exif = null;

			try {
				exif = new ExifInterface(file.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// without readable exif data the image is left unrotated
			int nOrient = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;

			// Only the three plain rotations are handled; mirrored and unknown orientations are
			// left as they are.
			switch (nOrient) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(270);
				break;
			default:
				matrix.setRotate(0);
				break;
			}

			bRetBmp = Bitmap.createBitmap(bThumbBmp, 0, 0,
					bThumbBmp.getWidth(), bThumbBmp.getHeight(), matrix, true);
		}

		return bRetBmp;
	}

	/**
	 * Make a stretchable bitmap.
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.
	 * 
	 * @param rc
	 *            The Resources your application
	 * 
	 * @param rcId
	 *            Resource ID
	 * 
	 * @param outMaxWidth
	 *            Strech bitmap max width
	 * 
	 * @param outMaxHeight
	 *            Strech bitmap max height
	 * 
	 * @return If Bitmap created failure, return null.
	 * 
	 * @throws OutOfMemoryException
	 *             if OutOfMemoryError occurs.
	 * 
	 */
	public static Bitmap getStrechBitmap(Resources rc, int rcId,
			int outMaxWidth, int outMaxHeight) throws OutOfMemoryException {
		// This variant decodes the resource at full size with no subsampling, so the whole bitmap
		// must fit in memory before it is scaled.
		try {

			// Tips: Notice the diffrence between _bm and _bmStrech,
			// and when you should recycle them.
			Bitmap _bm = BitmapFactory.decodeResource(rc, rcId);
			float _scale = Math.min(
					(float) outMaxWidth / (float) _bm.getWidth(), outMaxHeight
							/ (float) _bm.getHeight());

			int nWidth = 0;
			int nHeight = 0;
			if ((_bm.getWidth() * _scale) < 1.0)
				nWidth = 1;
			else
				nWidth = (int) (_bm.getWidth() * _scale);

			if ((_bm.getHeight() * _scale) < 1.0)
				nHeight = 1;
			else
				nHeight = (int) (_bm.getHeight() * _scale);

			Bitmap _bmStrech = Bitmap.createScaledBitmap(_bm, nWidth, nHeight,
					true);
			_bm.recycle();

			return _bmStrech;
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
			throw new OutOfMemoryException();
		}// end of try-catch
	}

	/**
	 * 
	 * The rotate expression, return a new bitmap.
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.
	 * 
	 * @param b
	 *            Source bitmap.
	 * 
	 * @param degrees
	 *            Rotate in degree.
	 * 
	 * @return null when the source bitmap is null or degrees is 0.
	 * 
	 * @throws OutOfMemoryException
	 *             if OutOfMemoryError occurs.
	 * 
	 */
	private static Bitmap getRotateBitmap(Bitmap b, int degrees)
			throws OutOfMemoryException {
		// Returns null rather than the source for 0 degrees, so callers check the angle first, as
		// getStretchAndRotateBitmap does.
		if (degrees == 0 || null == b)
			return null;

		Matrix m = new Matrix();
		m.setRotate(degrees);

		try {
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), m, true);
			// The source is recycled whenever a new bitmap was made, so the caller must not use
			// the passed bitmap afterwards.
			if (b != b2)
				b.recycle();

			return b2;
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
			throw new OutOfMemoryException();
		}// end of try-catch
	}

	/**
	 * 
	 * Get thumbnail from a file.
	 * 
	 * 
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.
	 * 
	 * @param file
	 *            Source file
	 * 
	 * @param outMaxWidth
	 *            Strech bitmap max width
	 * 
	 * @param outMaxHeight
	 *            Strech bitmap max height
	 * 
	 * @param degree
	 *            Rotate source bitmap in degree.
	 * 
	 * @return If Bitmap created failure, return null.
	 * 
	 * @throws OutOfMemoryException
	 *             if OutOfMemoryError occurs
	 * 
	 * @throws ImageException
	 *             if Bitmap decode from file failure
	 * 
	 */

	public static Bitmap getStretchAndRotateBitmap(File file, int outMaxWidth,
			int outMaxHeight, int degree) throws OutOfMemoryException,
			ImageException {
		Bitmap tempBmp, strechBitmap;
		try {
			// Odd multiples of 90, including -90 and 270, swap the limits before scaling so the
			// rotated result fits the requested box. Example: 270 / 90 = 3, which is odd; 180 / 90
			// = 2, which is even.
			if (((degree / 90) & 1) == 1) {
				strechBitmap = ImageUtility.getStrechBitmap(file, outMaxHeight,
						outMaxWidth);
			} else {
				strechBitmap = ImageUtility.getStrechBitmap(file, outMaxWidth,
						outMaxHeight);
			}

			if (degree != 0) {
				tempBmp = ImageUtility.getRotateBitmap(strechBitmap, degree);
				if (tempBmp != strechBitmap) {
					strechBitmap.recycle();
					strechBitmap = tempBmp;
				}// end of if-else
			}// end of if
		} catch (java.lang.OutOfMemoryError e) {
			Log.d(TAG,
					String.format(
							"OutOfMemoryError getStretchAndRotate(file=[%s] outWidth=%d outHeight=%d)",
							file.toString(), outMaxWidth, outMaxHeight));

			throw new OutOfMemoryException();
		} catch (NullPointerException e) {
			Log.d(TAG,
					String.format(
							"NullPointerException getStretchAndRotate(file=[%s] outWidth=%d outHeight=%d)",
							file.toString(), outMaxWidth, outMaxHeight));
			strechBitmap = null;
		}
		return strechBitmap;
	}

	/**
	 * @param outfile
	 *            Target file to be saved in.
	 * @param bitmap
	 *            Source.
	 * @return true/false
	 */

	public static boolean savePNG(File outfile, Bitmap bitmap) {
		// PNG is lossless, so compress ignores this quality value for it.
		int mn_COMPRESS_RATE = 80;
		boolean blResult = false;
		FileOutputStream _fo = null;

		try {
			// The target file is created or truncated; a null file or bitmap returns false through
			// the caught NullPointerException, which closes the stream a null bitmap leaves open.
			_fo = new FileOutputStream(outfile);
			bitmap.compress(Bitmap.CompressFormat.PNG, mn_COMPRESS_RATE, _fo);
			_fo.close();
			blResult = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NullPointerException npe) {
			if (_fo != null) {
				try {
					_fo.close();
				} catch (IOException e) {
				}
			}
		}

		return blResult;
	}

	/**
	 * Save a bitmap as a JPEG image to a file.
	 * 
	 * Tips: Checking Disk is full or no you should do before save.
	 * 
	 * 
	 * 
	 * @param outfile
	 *            Target file to be saved in.
	 * 
	 * @param bitmap
	 *            Source.
	 * 
	 * @return If save to file failure, return false.
	 */

	public static boolean saveJPG(File outfile, Bitmap bitmap) {
		int mn_COMPRESS_RATE = 80;
		boolean blResult = false;
		FileOutputStream _fo = null;
		try {
			_fo = new FileOutputStream(outfile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, mn_COMPRESS_RATE, _fo);
			_fo.close();
			blResult = true;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "cache image  write err1", e);
		} catch (IOException e) {
			Log.w(TAG, "cache image  write err2", e);
		} catch (NullPointerException npe) {
			Log.w(TAG, "cache image  write err3", npe);
			if (_fo != null) {
				try {
					_fo.close();
				} catch (IOException e) {
				}
			}
		} // end of try-catch
		return blResult;
	}

	/**
	 * Get $Rect that is the fixed imagearea is limited in $papersize.
	 * 
	 * 
	 * @param imagearea
	 *            Target to limit.
	 * @param papersize
	 *            Where the area stands.
	 * @return $Rect that is the fixed imagearea is limited in $papersize.
	 */
	public static RectF getFixedRect(RectF imagearea, Point papersize) {
		// Works on a copy and clamps the edges to the pixel range 0 to size-1. Example: a paper
		// width of 100 and right edge of 120 gives 99.
		RectF _area = new RectF(imagearea);

		if (_area.left < 0)
			_area.left = 0;

		if (_area.right >= papersize.x)
			_area.right = papersize.x - 1;

		if (_area.top < 0)
			_area.top = 0;

		if (_area.bottom >= papersize.y)
			_area.bottom = papersize.y - 1;

		// Inverted edges collapse to zero width or height instead of staying negative. Example:
		// left 50 and right 30 gives right 50.
		if (_area.left > _area.right)
			_area.right = _area.left;

		if (_area.top > _area.bottom)
			_area.bottom = _area.top;

		return _area;
	}

}
