package com.obvovan.mfc.brimgvwr.generic;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * Fills the adapter's image list and writes missing thumbnail files, reporting progress to the
 * listener through mHandler.
 */
public class ThumbnailThread extends Thread {

	public interface LocalEventListener extends EventListener {
		public void onListDataSetChanged();

		public void onThumbnailDataChanged(int loc);

		public void onThreadDone(boolean trueIfInterrupted);

	}//end LocalEventListener

	/**
	 * Bound to the Looper of the thread that constructs this object, so listener callbacks run
	 * there. Construction on a thread without a Looper throws.
	 */
	private final Handler mHandler = new Handler();
	private final List<ImageAdapter.ImageInfo> mImageList;
	private final int mThumbPix;
	private final LocalEventListener mEvent;

	/**
	 * Constructor
	 * 
	 * @param adapter
	 * 
	 * @param event
	 * 
	 */
	public ThumbnailThread(ImageAdapter adapter, LocalEventListener event) {
		this.mImageList = adapter.getImageList();
		this.mThumbPix = adapter.getDisplayedThumbPixelSize();
		this.mEvent = event;
	}// end ThumbnailThread

	/*
	 * Thread Run
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(android.os.Process.myTid(),
					android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// The list is rebuilt and listeners are told before any thumbnail work starts.
			this.addUriList(); // Add glanced items to the image list.
			this.dispatchOnListDataSetChanged();

			BrEnvironment.mExternalThumbcacheFolder.mkdirs(); // Create a cache
																// directory if
																// it doesn't
																// exist.

			this.createThumbnails(); // Create thumbnails one by one.
			// onThreadDone is posted exactly once, with true only when interrupted.
			this.dispatchOnThreadDone(false);

		} catch (InterruptedException e) {
			this.dispatchOnThreadDone(true);
		}
	}// end ThumbnailThread.run

	/**
	 * 
	 * dispatchOnListDataSetChanged
	 * 
	 */
	private void dispatchOnListDataSetChanged() {
		/* GUI event must be executed from here. */
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEvent.onListDataSetChanged();
			}
		});
	}// end ThumbnailThread.dispatchOnListDataSetChanged

	/**
	 * 
	 * dispatchOnThumbnailDataChanged
	 * 
	 * 
	 */
	private void dispatchOnThumbnailDataChanged(final int loc) {
		/*GUI event must be executed from here.*/
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEvent.onThumbnailDataChanged(loc);
			}
		});
	}// end ThumbnailThread.dispatchOnThumbnailDataChanged

	/**
	 * 
	 * dispatchOnThreadDone
	 * 
	 */
	private void dispatchOnThreadDone(final boolean trueIfInterrupted) {
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEvent.onThreadDone(trueIfInterrupted);
			}
		});
	}// end ThumbnailThread.dispatchOnThreadDone

	/**
	 * 
	 * addUriList
	 */
	private void addUriList() throws InterruptedException {
		this.mImageList.clear();
		this.addUriListDo(this.mImageList);
		try {
			// A comparator that breaks its contract can make sort throw. The items then stay in
			// the list, in no guaranteed order.
			Collections.sort(this.mImageList,
					new ImageAdapter.ImageInfo.DataComparator());
		} catch (IllegalArgumentException e) {
		}
	}// end ThumbnailThread.addUriList

	/**
	 * 
	 * Add an implementation.
	 * 
	 * ThumbnailThread.addUriList
	 * 
	 * 
	 * @param imageList
	 * @throws InterruptedException
	 */
	@SuppressWarnings("PMD.UnusedFormalParameter")
	private void addUriListDo(final List<ImageAdapter.ImageInfo> imageList)
			throws InterruptedException {
		return;
	}//end ThumbnailThread.addUriListDo

	/**
	 * 
	 * createThumbnails
	 * 
	 * 
	 * @throws InterruptedException
	 */
	private void createThumbnails() throws InterruptedException {
		try {
			for (int i = 0; i < this.mImageList.size(); i++) {
				// Interruption is checked only between items, so a thumbnail in progress finishes
				// first.
				if (this.isInterrupted()) {
					throw new InterruptedException();
				}// end of if
				this.createThumbnailDo(i);
			}// end of for
		} catch (ArrayIndexOutOfBoundsException e) {
		}//end of try-catch
	}// end ThumbnailThread.createThumbnail

	/**
	 * createThumbnailDo
	 * 
	 * @param loc
	 */
	private void createThumbnailDo(int loc) {
		ImageAdapter.ImageInfo item = this.mImageList.get(loc);
		File _file = new File(item.getThumbPath());
		// An existing cache file is reused as is and never regenerated.
		if (!_file.exists()) {
			try {
				// The embedded EXIF thumbnail is tried first; the image is decoded only if that
				// writes no file.
				ExifProperty _exif = new ExifProperty(new File(item.filePath));
				_exif.getThumbnail(_file);
			} catch (IOException e) {
			}//end of try-catch

			if (_file.exists()) {
				this.dispatchOnThumbnailDataChanged(loc);
			} else {
				Bitmap bitmap = ThumbnailUtil.makeBitmap(this.mThumbPix, -1,
						Uri.fromFile(new File(item.filePath)));
				if (bitmap != null) {
					// The listener is notified only when a file actually exists, so a failed store
					// produces no callback.
					ThumbnailUtil.storeThumbnail(_file, bitmap);
					bitmap.recycle();
				}//end of if
				if (_file.exists()) {
					this.dispatchOnThumbnailDataChanged(loc);
				}// end of if file exists
			}// end of else
		}// end of if file not exists

	}// end ThumbnailThread.createThumbnailDo
}// end of class ThumbnailThread
