/*
 * Feeds a GridView of image pages: each cell shows a thumbnail once the background
 * LoadThumbnailThread has made one, and the 1-based page number on a placeholder until then.
 * Scroll callbacks record the visible range and call refresh, which wakes the thread. The thread
 * drops tags outside that range, then loads each visible position from the embedded EXIF
 * thumbnail, a cached PNG, or a freshly built thumbnail, and rotates it by EXIF orientation.
 * Finished bitmaps go back through a Handler that calls notifyDataSetChanged, and getView wraps
 * them in ImageViews. The shared BitmapFactory.Options.mCancel flag is the pause switch for both
 * the decoder and the thread, and an optional boolean array tracks multi-choice selection.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class ImageAdapter
	extends
		BaseAdapter
	implements
		OnScrollListener
{

	private static final String TAG = "ImageAdapter";
	/**
	 * Base wait in milliseconds after System.gc(); looper multiplies it by the attempt number, and
	 * run waits this long between failed passes.
	 */
	private static final int GC_WAIT = 500;

	private final Context mContext;
	private ImageInfo[] mList = null;
	/**
	 * Null while multi-choice is off; otherwise one flag per 0-based position, sized from mList
	 * when the mode is switched on.
	 */
	private boolean[] isChoiceList = null; // CHOICE_MODE_MULTIPLE
	/**
	 * Shared with the loader thread; mCancel is both the pause flag the thread polls and the
	 * cancel flag BitmapFactory checks while decoding, so pausing also cuts a running decode
	 * short.
	 */
	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();
	private boolean mTrueIfShutdown = false;
	private final LoadThumbnailThread th;
	/**
	 * Attempts per position after OutOfMemoryError; with GC_WAIT the waits grow 500, 1000 … 5000
	 * ms, up to 27.5 s for one position.
	 */
	private final int GC_WAIT_MUX_MAX = 10;
	private final int KIND_MUX_THRESHOLD = 30;

	public void setPause(boolean trueIfPause)
	{
		// While paused, refresh still records the request but sends no notify, so the thread stays
		// idle until it is unpaused.
		mOptions.mCancel = trueIfPause;
		th.refresh(false);
	}

	public ImageAdapter(Context c)
	{
		mContext = c;
		// Starts paused, so the thread idles until setInfo supplies the first list and unpauses
		// it.
		mOptions.mCancel = true;
		CACHEDIR = BrEnvironment.mExternalCacheFolder;
		final Resources res = c.getResources();
		NOTHUMB_TEXT_COLOR = res.getColor(R.color.ifiler_nothumb_text);
		// The thread's Handler is created here, on the calling thread, so its posted notifications
		// run on that thread's looper.
		th = new LoadThumbnailThread(
				mContext,
				mOptions);
		th.start();
	}

	public void setMultiChoiceMode(boolean trueIfMultiChoice)
	{
		if (trueIfMultiChoice)
		{
			if (this.isChoiceList != null)
			{
				return;
			}
			// A fresh array means nothing is selected; it takes the length of the list current at
			// this moment.
			this.isChoiceList = new boolean[mList.length];
		}
		else
		{
			if (this.isChoiceList == null)
			{
				return;
			}
			this.isChoiceList = null;
		}
		// Invalidates so every cell is rebuilt with the selection backgrounds.
		this.notifyDataSetInvalidated();
	}

	public boolean getMultiChoiceMode()
	{
		return (this.isChoiceList != null);
	}

	/**
	 * The id argument is not used; position is 0-based.
	 */
	public void setToggleChoice(int position, long id)
	{
		if (this.isChoiceList != null)
		{
			// 範囲外の position は無視する
			if (position < this.isChoiceList.length)
			{
				this.isChoiceList[position] = !this.isChoiceList[position];
				this.notifyDataSetInvalidated();
			}
		}
	}

	public void setSelectAll(boolean selectIfTrue)
	{
		if (this.isChoiceList != null)
		{
			for (int cnt = 0; cnt < this.isChoiceList.length; ++cnt)
			{
				this.isChoiceList[cnt] = selectIfTrue;
			}
			this.notifyDataSetInvalidated();
		}
	}

	public void setSelectHalf(boolean oddSelectIfTrue)
	{
		if (this.isChoiceList != null)
		{
			for (int cnt = 0; cnt < this.isChoiceList.length; ++cnt)
			{
				// With oddSelectIfTrue true, indexes 0, 2, 4 are selected, which are pages 1, 3, 5
				// because pages are position + 1.
				this.isChoiceList[cnt] = oddSelectIfTrue ? ((cnt & 1) == 0) : ((cnt & 1) != 0);
			}
			this.notifyDataSetInvalidated();
		}
	}

	public int getSelectedCount()
	{
		int sum = 0;
		if (this.isChoiceList != null)
		{
			for (int cnt = 0; cnt < this.isChoiceList.length; ++cnt)
			{
				sum += (this.isChoiceList[cnt] ? 1 : 0);
			}
		}
		return sum;
	}

	/**
	 * Returns 1-based page numbers, e.g. flags {true, false, true} give {1, 3}; returns null when
	 * multi-choice is off or nothing is selected.
	 */
	public int[] getSelectedPages()
	{
		int[] pagesArray = null;
		if (this.isChoiceList != null)
		{
			int loc;
			synchronized (this.isChoiceList)
			{
				final int size = getSelectedCount();
				if (size > 0)
				{
					pagesArray = new int[size];
					loc = 0;
					for (int pno = 0; pno < this.isChoiceList.length; ++pno)
					{
						if (this.isChoiceList[pno])
						{
							pagesArray[loc++] = pno + 1;
						}
					}
				}
			}
		}
		return pagesArray;
	}

	public boolean isSelected(int position)
	{
		// Positions outside the array, and every position while multi-choice is off, report false.
		return ((this.isChoiceList != null)
				&& (position >= 0)
				&& (position < this.isChoiceList.length))
						? this.isChoiceList[position] : false;
	}

	private SqImageView createSqImageView(Context c)
	{
		final SqImageView imageView = new SqImageView(c);
		imageView.setLayoutParams(new GridView.LayoutParams(
				GridView.LayoutParams.MATCH_PARENT,
				GridView.LayoutParams.MATCH_PARENT));
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageView;
	}

	/**
	 * Text size in sp of the page number drawn on placeholder cells.
	 */
	private final int NOTHUMB_TEXT_SP = 44;
	private SqTextView createSqTextView(Context c)
	{
		final SqTextView v = new SqTextView(c);
		v.setLayoutParams(new GridView.LayoutParams(
				GridView.LayoutParams.MATCH_PARENT,
				GridView.LayoutParams.MATCH_PARENT));
		v.setTextColor(NOTHUMB_TEXT_COLOR);
		v.setGravity(Gravity.CENTER);
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, NOTHUMB_TEXT_SP);
		return v;
	}

	public void notifyImageSetChanged()
	{
		// A plain refresh keeps loaded tags and only makes the thread recheck the visible range.
		th.refresh(false);
	}

	public void setInfo(ImageInfo[] list)
	{
		Log.i(TAG, "setInfo(len=" + (list != null ? Integer.valueOf(list.length) : "null"));
		// Unpauses only when no list was set before, i.e. on the first call after construction.
		if (mList == null)
		{
			setPause(false);
		}
		mList = list;
		this.notifyDataSetChanged();
		// Positions may now point at other images, so the next pass is told to drop every tag.
		th.refresh(true);
	}

	private final String CACHEIMG_PREFIX = "ifiler_";
	private final String CACHEIMG_SUFFIX = ".cache";
	/**
	 * Holds the PNG thumbnails named ifiler_*.cache; clearThumbsCache deletes by that same prefix
	 * and suffix.
	 */
	private final File CACHEDIR;
	private final int NOTHUMB_TEXT_COLOR;

	/**
	 * Single worker that sleeps until refresh records a new request, then loads thumbnails for the
	 * visible range and posts notifyDataSetChanged for each one it finishes.
	 */
	class LoadThumbnailThread
		extends
			Thread
		implements
			Runnable
	{
		private final int SELFWAIT_FOREVER = -1;
		/**
		 * Preallocated and rethrown: iex unwinds a pass when paused, ide marks a position whose
		 * image cannot be decoded.
		 */
		private final InterruptedException iex = new InterruptedException();
		private final ImageDecodeException ide = new ImageDecodeException();
		/**
		 * Reused by tryRotateBitmap, which runs only on this thread.
		 */
		private final Matrix matrix = new Matrix();

		private final Handler mHandler = new Handler();
		private final Context mContext;
		private final BitmapFactory.Options mOptions;
		private final ItemTagQue visibleTagQue;
		private final ItemTagQue gcTagQue;
		/**
		 * Request timestamps; run treats equal values as nothing pending and waits.
		 */
		private long mLastRequestIndicate = -1;
		private long mLastRequestExecute = -1;
		private boolean mTrueIfForceGC = false;
		/**
		 * Failed passes within one request, reset to 1 each request; tryGetThumbnail compares it
		 * with KIND_MUX_THRESHOLD.
		 */
		private int waitMux = 1;

		/**
		 * このスレッドを親のUIスレッドでインスタンスの作成をする場合は
		 * ex) LoadThumbnailThread th = new LoadThumbnailThread(this, options);
		 * th.start();
		 * ２行はセットで実行しなければならない。
		 * @param context
		 * @param optionsForCancel
		 */
		LoadThumbnailThread(Context context, BitmapFactory.Options optionsForCancel)
		{
			super(TAG + "#" + LoadThumbnailThread.class.getSimpleName());
			mContext = context;
			mOptions = optionsForCancel;
			visibleTagQue = new ItemTagQue(mContext);
			gcTagQue = new ItemTagQue(mContext);
		}

		/**
		 * Called from the UI thread; null until the loader has started on that position.
		 */
		ItemTag get(int pos)
		{
			return visibleTagQue.get(pos);
		}

		/**
		 * 引数 trueIfForceCacheGC は必要な時だけ true にするよう
		 * @param trueIfForceCacheGC
		 */
		synchronized void refresh(boolean trueIfForceCacheGC)
		{
			if (trueIfForceCacheGC)
			{
				// Only set here; run clears it after it has dropped every tag.
				mTrueIfForceGC = true;
			}
			// The timestamp marks a pending request that run() compares with mLastRequestExecute.
			// While paused, no notify is sent, but the request stays recorded and is picked up
			// when setPause(false) calls refresh again.
			mLastRequestIndicate = System.currentTimeMillis();
			if (!mOptions.mCancel)
			{
				this.notify();
			}
		}

		/**
		 * スレッドの実行
		 */
		public void run()
		{
			for (;;)
			{
				try
				{
					// SYNC: refresh()によって同期化されている
					// STARTER: ImageAdapter
					// SYNCMD: this.notify
					// WAITER: this.selfwait
					boolean isWait;
					synchronized (this)
					{
						// Checked and waited under one lock, so a refresh cannot notify in between.
						isWait = (mLastRequestIndicate == mLastRequestExecute);
						if (isWait)
						{
							Log.i(TAG, "IDLE");
							selfwait(SELFWAIT_FOREVER);
						}
					}
					// Read after leaving the lock, so a refresh during the pass changes
					// mLastRequestIndicate and the next iteration runs again instead of waiting.
					mLastRequestExecute = mLastRequestIndicate;
					int start = mFirstVisibleItem;
					// Example: first visible 10 and count 6 give positions 10..15; a count of 0
					// still tries position 10 alone.
					int end = (mVisibleItemCount > 0) ? mFirstVisibleItem + mVisibleItemCount - 1 : mFirstVisibleItem;
					if (mTrueIfForceGC)
					{
						mTrueIfForceGC = false;
						// No tag holds a position in -1..-1, so every tag is dropped.
						visibleTagQue.gc(gcTagQue, -1, -1);
					}
					else
					{
						// Keeps tags inside start..end and drops the rest.
						visibleTagQue.gc(gcTagQue, start, end);
					}
					waitMux = 1;
					// Repeats the whole visible range until every position loads or is given up
					// (see looper), so only running out of memory repeats it. waitMux grows
					// each round, and from KIND_MUX_THRESHOLD (30) onward the smaller MICRO_KIND
					// thumbnail is requested.
					while (!looper(start, end))
					{
						// NOTE: すべての処理が終了するまで、mLastRequestIndicate を監視しない。
						// NOTE: GCが終わるまで同期的に処理する
						System.gc();
						selfwait(GC_WAIT);
						++waitMux;
					}
				}
				catch (InterruptedException e)
				{
					// Clears the interrupt status so the next wait does not throw at once; a pause
					// also lands here through iex, and the loop returns to waiting until the
					// refresh made on unpause.
					Thread.interrupted();
					if (mTrueIfShutdown)
					{
						Log.i(TAG, "thread done");
						break;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// アダプタの範囲外になった場合は無視して続行する
				}
			}
		}

		/**
		 * time が負の場合は notify されるまで待機する。
		 * @param time
		 * @throws InterruptedException
		 */
		private synchronized void selfwait(long time)
			throws InterruptedException
		{
			Log.d(TAG, "selfwait(" + time);
			// wait releases this monitor so refresh can notify; a notify also ends a timed wait
			// early.
			if (time < 0)
			{
				this.wait();
			}
			else
			{
				this.wait(time);
			}
		}

		/**
		 * start から end までのサムネイルを読み込む。
		 * リトライ回数を使い切った位置があれば false を返す。
		 * @param start
		 * @param end
		 * @return
		 * @throws InterruptedException
		 */
		private boolean looper(final int start, final int end)
			throws InterruptedException
		{
			boolean trueIfSuccess = true;
			for (int pos = start; pos <= end; ++pos)
			{
				int omcnt;
				for (omcnt = 0;
						omcnt < GC_WAIT_MUX_MAX; ++omcnt)
				{
					// Checked before every attempt, so a pause stops the pass within one load.
					if (mOptions.mCancel)
					{
						throw iex;
					}
					try
					{
						// ImageDecodeException extends IOException, so its catch has to come
						// before the IOException one.
						loadThumbs(pos);
						break;
					}
					catch (OutOfMemoryError e)
					{
						System.gc();
						Log.d(TAG, "looper O/M err pos=" + pos);
						// Attempt 0 waits 500 ms, attempt 1 waits 1000 ms, and so on up to 5000
						// ms.
						selfwait(GC_WAIT * (omcnt + 1));
					}
					catch (ImageDecodeException e)
					{
						// A page that does not decode never will, so it is given up like an
						// unreadable one and keeps its page number.
						Log.d(TAG, "looper decode err pos=" + pos);
						break;
					}
					catch (IOException e)
					{
						// An IOException, including a missing file, gives up on this position
						// without counting it as a failure.
						break;
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						Log.d(TAG, "looper outofbounds err pos=" + pos);
						// Rethrown to run, which drops the rest of the pass when a position is
						// past the end of the list.
						throw e;
					}
				}
				// Only positions that used up every retry, running out of memory, make the pass
				// fail.
				if (omcnt == GC_WAIT_MUX_MAX)
				{
					trueIfSuccess = false;
				}
			}
			return trueIfSuccess;
		}

		private ItemTag loadThumbs(int pos)
			throws InterruptedException,
				IOException
		{
			ItemTag tag = visibleTagQue.get(pos);
			if (tag == null)
			{
				final ImageInfo info = getItem(pos);
				if (info == null)
				{
					// getItem gives null when no list is set; that position is treated like an
					// undecodable one.
					throw ide;
				}
				tag = gcTagQue.poll();
				if (tag == null)
				{
					tag = new ItemTag(mContext);
				}
				tag.imageInfo = info;
				tag.origId = info.origId;
				tag.pos = pos;
				// The tag is queued before loading, so after a failed load it stays without a
				// bitmap and getView shows the placeholder for it.
				visibleTagQue.put(tag);
			}

			// If the file changed since it was last seen, the bitmap and cached PNG are dropped
			// here and the image is reloaded below.
			tag.invalidateCacheFile();

			if (tag.bm != null)
			{
				// A bitmap made earlier but not yet drawn, e.g. one stored just before a pause,
				// only needs the adapter to be notified.
				if (tag.state != ItemTag.STATE_DISPLAYED)
				{
					Log.i(TAG, "notify " + pos);
					mHandler.post(mNotifyDataSetChangedRunnable);
				}
			}
			else
			{
				tag = loadThumbsDoLoadthumbs(tag);
			}

			return tag;
		}

		private ItemTag loadThumbsDoLoadthumbs(ItemTag tag)
			throws IOException,
				InterruptedException
		{
			// A missing file gives FileNotFoundException, an IOException, so looper gives up on
			// the position.
			if (!tag.imageInfo.file.exists())
			{
				throw new FileNotFoundException(tag.imageInfo.file.toString());
			}
			ExifInterface exif = new ExifInterface(
					tag.imageInfo.file.toString());
			Bitmap bm = tryGetThumbnail(
					exif,
					tag.imageInfo);
			if (bm == null)
			{
				throw ide;
			}
			bm = tryRotateBitmap(
					exif,
					bm);
			if (bm == null)
			{
				throw ide;
			}

			tag.bm = bm;
			// STATE_THUMBCREATED tells ItemTag.draw to build an ImageView on the next getView.
			tag.state = ItemTag.STATE_THUMBCREATED;

			// The bitmap is kept even when paused; the next pass finds it and posts the
			// notification then.
			if (mOptions.mCancel)
			{
				throw iex;
			}
			mHandler.post(mNotifyDataSetChangedRunnable);
			return tag;
		}

		private Bitmap tryGetThumbnail(ExifInterface exif,
			ImageInfo imageInfo)
			throws InterruptedException,
				IOException
		{
			Bitmap bm = null;
			FileInputStream fis = null;
			try
			{
				// Tries the thumbnail stored in the EXIF data first, then this image's cached PNG,
				// and only then builds a new thumbnail.
				byte[] b = exif.getThumbnail();
				if (b != null)
				{
					bm = BitmapFactory.decodeByteArray(b, 0, b.length, mOptions);
				}
				else
				{
					if ((imageInfo.cacheFile != null)
							&& imageInfo.cacheFile.exists())
					{
						fis = new FileInputStream(imageInfo.cacheFile);
						bm = BitmapFactory.decodeFileDescriptor(
								fis.getFD(),
								null,
								mOptions);
						fis.close();
					}
					else
					{
						bm = ThumbnailUtils.createImageThumbnailFD(imageInfo.file
								, (waitMux < KIND_MUX_THRESHOLD) ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND
								, mOptions);
						if (bm != null)
						{
							// createTempFile gives each thumbnail a unique name; PNG is lossless,
							// so the quality value 100 has no effect.
							final File cacheFile = File.createTempFile(
									CACHEIMG_PREFIX,
									CACHEIMG_SUFFIX,
									CACHEDIR);
							final FileOutputStream fo = new FileOutputStream(
									cacheFile);
							bm.compress(
									Bitmap.CompressFormat.PNG,
									100,
									fo);
							fo.flush();
							fo.close();
							// Kept on the ImageInfo, so a later load of this image, e.g. after
							// scrolling dropped its tag, reads the PNG instead of rebuilding it.
							imageInfo.cacheFile = cacheFile;
						}
					}
				}
				// A cancelled decode returns null, and checking here reports the pause as
				// InterruptedException before the caller treats null as a decode failure.
				if (mOptions.mCancel)
				{
					throw iex;
				}
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			return bm;
		}

		private Bitmap tryRotateBitmap(ExifInterface exif
			, Bitmap srcBm)
			throws InterruptedException
		{
			final int orient = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotations are handled; normal and mirrored orientations return the
			// source unchanged.
			switch (orient)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(270f);
				break;
			default:
				return srcBm;
			}
			// Builds a rotated copy with filtering on; the source stays valid until the copy
			// exists.
			Bitmap bm = Bitmap.createBitmap(
					srcBm,
					0,
					0,
					srcBm.getWidth(),
					srcBm.getHeight(),
					matrix,
					true);
			if (mOptions.mCancel)
			{
				throw iex;
			}
			// The source is recycled only after the copy is made and the pass was not paused.
			srcBm.recycle();
			return bm;
		}

		/**
		 * Posted through mHandler, so notifyDataSetChanged runs on the thread that created the
		 * loader.
		 */
		private final Runnable mNotifyDataSetChangedRunnable = new Runnable()
			{
				public void run()
				{
					notifyDataSetChanged();
				}
			};
	}

	private int getNothumbBackgroundResourceId(int position)
	{
		// Plain background without multi-choice, otherwise the unselected or selected variant.
		return (isChoiceList == null) ? R.drawable.ifiler_bg_nothumb_normal
				: (!isChoiceList[position]) ? R.drawable.ifiler_bg_nothumb_noselect
						: R.drawable.ifiler_bg_nothumb_select;
	}

	private int getThumbBackgroundResourceId(int position)
	{
		return (isChoiceList == null) ? R.drawable.ifiler_bg_thumb_normal
				: (!isChoiceList[position]) ? R.drawable.ifiler_bg_thumb_noselect
						: R.drawable.ifiler_bg_thumb_select;
	}

/*
 * ======================================================
 * 以下、OnScrollListener定義
 * とりあえず押し出し型のアルゴリズム
 * ======================================================
 */

	/**
	 * 1度に表示される個数より押し出すようなアルゴリズムとする
	 */
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;

	public void onScroll(
			AbsListView view,
			int firstVisibleItem,
			int visibleItemCount,
			int totalItemCount)
	{
		// onScroll fires often, so the thread is woken only when the visible range actually
		// changes.
		if ((mFirstVisibleItem != firstVisibleItem)
				|| (mVisibleItemCount != visibleItemCount))
		{
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			th.refresh(false);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		mScrollState = scrollState;
		// Pauses only while a finger drags the grid; flinging and idle both resume loading.
		setPause(mScrollState == SCROLL_STATE_TOUCH_SCROLL);
	}

	/*
	 * ======================================================
	 * 以下、　BaseAdapter 定義
	 * ======================================================
	 */

	public void shutdown()
	{
		// mTrueIfShutdown is set before the interrupt so the thread's catch sees it; the interrupt
		// makes its current or next wait throw, and run then ends.
		setPause(false);
		mTrueIfShutdown = true;
		th.interrupt();
		final Thread thShutdown = new Thread(TAG + "$shutdown")
			{
				@Override
				public void run()
				{
					// Cache files are deleted on a separate thread rather than the caller's.
					clearThumbsCache();
				}
			};
		thShutdown.start();
	}

	public void clearThumbsCache()
	{
		// Deletes inside accept and returns false for all names, so the listing itself stays
		// empty; files left from earlier runs are removed too.
		CACHEDIR.list(new FilenameFilter()
			{
				public boolean accept(File dir, String filename)
				{
					if (filename.startsWith(CACHEIMG_PREFIX)
							&& filename.endsWith(CACHEIMG_SUFFIX))
					{
						final File del = new File(
								dir,
								filename);
						del.delete();
					}
					return false;
				}
			});
		if (mList != null)
		{
			synchronized (mList)
			{
				for (ImageInfo item : mList)
				{
					// Cleared so later loads rebuild thumbnails instead of reading deleted files.
					item.cacheFile = null;
				}
			}
		}
	}

	public int getCount()
	{
		return (mList == null) ? 0 : mList.length;
	}

	public ImageInfo getItem(int position)
	{
		// Not bounds-checked; a position past the end throws ArrayIndexOutOfBoundsException, which
		// the loader catches.
		return (mList == null) ? null : mList[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public int getItemViewType(int position)
	{
		final ItemTag tag = th.get(position);
		// Positions without a tag report IGNORE_ITEM_VIEW_TYPE, so the grid does not recycle their
		// placeholder views.
		return (tag == null) ? Adapter.IGNORE_ITEM_VIEW_TYPE : position;
	}

	public boolean isEmpty()
	{
		return (mList == null) || (mList.length == 0);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ItemTag tag = th.get(position);
		if (tag != null)
		{
			// Each tag keeps its own ImageView, so convertView is never used for thumbnails.
			final View view = tag.draw(mContext);
			if (view != null)
			{
				view.setBackgroundResource(getThumbBackgroundResourceId(position));
				return view;
			}
		}
		// Only a placeholder text view is reused; a recycled thumbnail view is ignored.
		final SqTextView _convertView = (convertView instanceof SqTextView)
				? (SqTextView) convertView : null;
		final SqTextView v = (_convertView != null) ? _convertView
				: createSqTextView(mContext);
		v.setText(String.format(
				"%d",
				Integer.valueOf(position + 1)));
		// Only thumbnail ImageViews carry an ItemTag as their view tag.
		v.setTag(null);
		v.setBackgroundResource(getNothumbBackgroundResourceId(position));
		return v;
	}

/*
 * ======================================================
 * 構造定義
 * ======================================================
 */

	@SuppressWarnings("serial")
	class ImageDecodeException
		extends
			IOException
	{
	};

	/**
	 * Singly linked list behind the dummy head tagTop; every method is synchronized because the UI
	 * thread reads it while the loader changes it.
	 */
	class ItemTagQue
	{
		private final ItemTag tagTop = new ItemTag(mContext);

		ItemTagQue(Context c)
		{
		}

		synchronized ItemTag get(int position)
		{
			// Linear scan by position, starting at the dummy head.
			for (ItemTag tag = tagTop; tag != null; tag = tag.next)
			{
				if (tag.pos == position)
				{
					return tag;
				}
			}
			return null;
		}

		synchronized ItemTag bottom()
		{
			for (ItemTag tag = tagTop; tag != null; tag = tag.next)
			{
				if (tag.next == null)
				{
					return tag;
				}
			}
			return null;
		}

		public synchronized ItemTag put(ItemTag tag)
		{
			final ItemTag btm = bottom();
			// bottom() is never null, since the list holds at least tagTop.
			btm.next = tag;
			tag.next = null;
			return tag;
		}

		synchronized ItemTag poll()
		{
			final ItemTag first = tagTop.next;
			if (first != null)
			{
				if (first.next != null)
				{
					tagTop.next = first.next;
				}
			}
			return first;
		}

		synchronized void gc(ItemTagQue gcQue,
				final int exceptStart,
				final int exceptEnd)
		{
			ItemTag preTag = tagTop;
			for (ItemTag tag = tagTop.next; tag != null;)
			{
				// Example: with range 10..15, tags at 8, 12 and 20 leave only 12.
				if ((tag.pos >= exceptStart)
						&& (tag.pos <= exceptEnd))
				{
					preTag = tag;
				}
				else
				{
					preTag.next = tag.next;
					// recycle detaches the ImageView and drops the bitmap reference.
					tag.recycle();
				}
				tag = preTag.next;
			}
		}
	}

	/**
	 * Per-position load record, moving from STATE_NOIMAGE to STATE_THUMBCREATED on the loader and
	 * to STATE_DISPLAYED in draw on the UI thread.
	 */
	class ItemTag
	{
		static final int STATE_NOIMAGE = 0;
		static final int STATE_THUMBCREATED = 1;
		static final int STATE_DISPLAYED = 2;
		static final int INVALID = -1;

		int pos = INVALID;
		long origId = INVALID;
		ImageInfo imageInfo = null;
		ImageView imageView = null;
		int state = STATE_NOIMAGE;
		Bitmap bm = null;
		ItemTag next = null;

		ItemTag(Context c)
		{
		}

		View draw(Context c)
		{
			// The ImageView is built once per loaded bitmap; later calls return the same view, or
			// null if no bitmap was ever loaded.
			if ((bm != null)
					&& (state == STATE_THUMBCREATED))
			{
				final ImageView _imageView = ImageAdapter.this.createSqImageView(mContext);
				_imageView.setImageBitmap(bm);
				_imageView.setTag(this);
				this.imageView = _imageView;
				state = STATE_DISPLAYED;
			}
			return this.imageView;
		}

		void recycle()
		{
			final ImageView _imageView = this.imageView;
			if (_imageView != null)
			{
				_imageView.setTag(null);
				_imageView.clearAnimation();
				_imageView.setAnimation(null);
			}
			this.imageView = null;
			this.bm = null;
			this.origId = INVALID;
			this.pos = INVALID;
			this.state = STATE_NOIMAGE;
			this.next = null;
		}

		void invalidateCacheFile()
		{
			if ((imageInfo != null)
					&& (imageInfo.file != null))
			{
				long lastModified;
				// File.lastModified returns 0 for a missing file, so deleting the file also counts
				// as a change unless the stored timestamp is 0.
				lastModified = imageInfo.file.lastModified();
				if (imageInfo.timestamp != lastModified)
				{
					imageInfo.timestamp = lastModified;
					bm = null;
					if (imageInfo.cacheFile != null)
					{
						imageInfo.cacheFile.delete();
						imageInfo.cacheFile = null;
					}
					state = STATE_NOIMAGE;
				}
			}
		}
	}
}
