package com.obvovan.mfc.brimgvwr.generic;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import java.io.File;

/**
 * 
 * Make a stretchable bitmap.
 * 
 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This is to avoid OutOfMemoryException.
 * 
 */

public class ImageUtilityEx {
	/**
	 * Make a stretchable bitmap.
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This is to avoid OutOfMemoryException.
	 * 
	 * @param cr The ContentResolver
	 * @param uri	Uri
	 * @param outMaxWidth	Strech bitmap max width
	 * @param outMaxHeight	Strech bitmap max height
	 * @return If Bitmap created failure, reuturn null.
	 * 
	 */
	public static Bitmap getStrechBitmap(ContentResolver cr,Uri uri, int outMaxWidth,int outMaxHeight){
		// OutOfMemoryException is mapped to null, so null covers every failure, including low
		// memory.
		Bitmap bitmap = null;
		try {
			bitmap = ImageUtility.getStrechBitmap(cr, uri, outMaxWidth,
					outMaxHeight);
		} catch (OutOfMemoryException e) {
		}
		return bitmap;
	}//end getStrechBitmap

	/**
	 * getThumbnailBitmap
	 * 
	 * @param file
	 *            thumbnail file
	 */
	public static Bitmap getThumbnailBitmap(File file){
		Bitmap bitmap = null;
		try {
			// Low memory gives null, the same as an unreadable file, so callers cannot tell the
			// two apart.
			bitmap = ImageUtility.getThumbnailBitmap(file);
		} catch (OutOfMemoryException e) {
		}//end of try-catch
		return bitmap;
	}//end getThumbnailBitmap
	
	/**
	 * getThumbnailBitmapCheckExif
	 * 
	 * @param file
	 *            thumbnail file
	 */
	public static Bitmap getThumbnailBitmapCheckExif(File file){
		Bitmap bitmap = null;
		try {
			// Same as getThumbnailBitmap, with the thumbnail rotated by its EXIF orientation.
			bitmap = ImageUtility.getThumbnailBitmapCheckExif(file);
		} catch (OutOfMemoryException e) {
		}//end of try-catch
		return bitmap;
	}//end getThumbnailBitmapCheckExif
	
	/**
	 * Returns the dimensions of the specified bitmap.
	 * 
	 * @param file
	 *            thumbnail file
	 * @return 
	 * 			  bitmap point
	 */
	public static Point getBitmapSize(File file){
		// Straight delegation; the call already returns null on failure and throws nothing
		// checked.
		return ImageUtility.getBitmapSize(file);
	}//end getBitmapSize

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
	 * @return If Bitmap created failure or out of memory, return null.
	 */
	 public static Bitmap getStrechBitmap(File file, int outMaxWidth,int outMaxHeight) {
		
		Bitmap bitmap = null;
		try{
			 // Both checked exceptions map to null; callers cannot distinguish a decode failure
			 // from low memory.
			 bitmap = ImageUtility.getStrechBitmap(file,outMaxWidth,outMaxHeight);
		 }catch (OutOfMemoryException e) {
			
		 }catch (ImageException e) {
				
		 }//end of try-catch 
		 return bitmap;
	}//end getStrechBitmap
	
	/**
	 * Make a stretchable bitmap
	 * @param file
	 * 			  target file
	 * @param outMaxWidth
	 * 			  Target width
	 * @param outMaxHeight
	 * 			  Target height
	 */
	 public static Bitmap getStrechBitmapCheckExif(File file, int outMaxWidth,int outMaxHeight) {
		
		Bitmap bitmap = null;
		try{
				// Same null mapping as getStrechBitmap, applied to the EXIF-rotated result.
				bitmap = ImageUtility.getStrechBitmapCheckExif(file,outMaxWidth,outMaxHeight);
		 }catch (OutOfMemoryException e) {
				
		}catch (ImageException e) {
				
		 }//end of try-catch 
		 return bitmap;
	}//end getStrechBitmapCheckExif
	
	/**
	 * 
	 * Make a stretchable bitmap.
	 * 
	 * Tips: When Bitmap can be stretched, recycle your old bitmap in time. This
	 * is to avoid OutOfMemoryException.	 
	 * 
	 * @param rc The Resources your application
	 * @param rcId
	 *            Resource ID
	 * @param outMaxWidth
	 *            Strech bitmap max width
	 * @param outMaxHeight
	 *            Strech bitmap max height
	 * @return If Bitmap created failure, reuturn null.
	 */
	public static Bitmap getStrechBitmap(Resources rc, int rcId,int outMaxWidth, int outMaxHeight) {
		
		Bitmap _bmStrech = null;
		try{
			// The Resources variant only throws OutOfMemoryException, which becomes null here.
			_bmStrech = ImageUtility.getStrechBitmap(rc, rcId,outMaxWidth,outMaxHeight);
		}catch (OutOfMemoryException e) {
			
		}//end of try-catch

		return _bmStrech;
	}//end getStrechBitmap

	/**
	 * Save a bitmap as a PNG image to a file.
	 * 
	 * Tips: Checking Disk is full or no you should do before save.
	 * 
	 * @param outfile
	 *            Target file to be saved in.
	 * @param bitmap
	 *            Source.
	 * 
	 * @return If save to file failure, return false.
	 */
	public static boolean savePNG(File outfile, Bitmap bitmap) {
		
		// Null arguments return false without touching the file system.
		boolean blResult = false;
		//Get File Object and Bitmap not null
		if((outfile != null) && (bitmap != null)){
			//call save PNG
			blResult = ImageUtility.savePNG(outfile, bitmap);
		}
		return blResult;
	}//end savePNG
}//end ImageUtilityEx
