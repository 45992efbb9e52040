/*
 * A GridView adapter that shows one thumbnail per ImageInfo in mImageList. scan stops any running
 * worker and starts a ThumbnailThread with this adapter and a listener. The listener's callbacks
 * refresh the grid and forward completion to the caller's listener. getView decodes each item's
 * cached thumbnail file from its thumbPath on every call, and shows a loading image when that file
 * cannot be decoded. The list is handed out live by getImageList, so other code may change it
 * while the grid reads it.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

  // -- variables -----
  ThumbnailThread mWorkerThread;
  /**
   * Created with the adapter, so posted work runs on the thread that built it.
   */
  Handler mHandler = new Handler();
  int mGalleryItemBackground;

  // -- member variables -----
  private final LayoutInflater mLayoutInflater;
  private final Context mContext;
  private final Activity mActivity;
  private final GridView mGridView;
  private final List<ImageInfo> mImageList = new ArrayList<ImageInfo>();
  private final LocalEventListener mListener;

  // -- abortパラメータ --
  private final long ABORT_WAIT_MAX = 10000;

  // -- interface --
  public interface LocalEventListener extends EventListener {
    void onThreadDone(boolean trueIfInterrupted);
  }

  // -- definitions --
  public static class ImageInfo {
    public Uri contentUri;
    public long id;
    public String filePath;
    public int fileSize;
    public final String thumbPath;

    /**
     * The thumbnail path is fixed here, so later changes to filePath or fileSize do not move it.
     */
    public ImageInfo(Uri a_contentUri, long a_id, long a_timestamp, String a_filePath,
        int a_fileSize) {
      contentUri = a_contentUri;
      id = a_id;
      filePath = a_filePath;
      fileSize = a_fileSize;

      // Generate thumbnail path
      thumbPath = String.format("%s/%08x_%08x_%d",
          BrEnvironment.mExternalThumbcacheFolder, //
          contentUri.hashCode(), //
          filePath.hashCode(), //
          fileSize);
    }

    public Uri getUri() {
      return ContentUris.withAppendedId(contentUri, id);
    }

    public final String getThumbPath() {
      return thumbPath;
    }

    public static class DataComparator implements Comparator<ImageInfo> {
      @Override
      public int compare(ImageInfo o1, ImageInfo o2) {
        // Null arguments and the same object compare equal; otherwise the order is by filePath.
        if (o1 == null || o2 == null || o1 == o2) {
          return 0;
        }

        return o1.filePath.compareTo(o2.filePath);
      }
    }

  }

  // --------------------
  // Constructor

  public ImageAdapter(Activity aActivity, LocalEventListener listener) {
    mContext = aActivity;
    mActivity = aActivity;
    // The activity's layout must already be set, or the grid lookup finds nothing.
    mGridView = (GridView) mActivity.findViewById(R.id.filer_gridview);
    mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mListener = listener;

    TypedArray a = mContext.obtainStyledAttributes(R.styleable.Theme);
    // Takes the first attribute of the styleable, with 0 when it is missing.
    mGalleryItemBackground = a.getResourceId(0, 0);
    a.recycle();

  }

  /**
   * Interrupts the worker and waits up to ABORT_WAIT_MAX ms. The reference is dropped even if the
   * thread outlives the wait.
   */
  public void abort() {
    try {
      if (mWorkerThread != null && mWorkerThread.isAlive()) {
        mWorkerThread.interrupt();
        mWorkerThread.join(ABORT_WAIT_MAX);
      }
    }
    catch (InterruptedException e) {
    }
    finally {
      mWorkerThread = null;
    }
  }

  public void scan() {
    // Stops the previous worker first, so this adapter drives one worker at a time.
    abort();
    mWorkerThread = new ThumbnailThread(this, new ThumbnailThread.LocalEventListener() {
      @Override
      public void onThumbnailDataChanged(int loc) {
        notifyDataSetChangedIfVisibleArea(loc);
      }

      @Override
      public void onListDataSetChanged() {
        if (!mActivity.isFinishing()) {
          notifyDataSetChanged();
        }
      }

      @Override
      public void onThreadDone(boolean trueIfInterrupted) {
        mListener.onThreadDone(trueIfInterrupted);
      }
    });

    mWorkerThread.start();
  }

  /**
   * Inflates a throwaway item, lays it out at exactly 320×320 px, and returns the larger side of
   * its image view, at least 96. A 150×120 view gives 150, and a 64×64 view gives 96.
   */
  public int getDisplayedThumbPixelSize() {
    int thumbSize = 96;

    try {
      View _convertView = mLayoutInflater.inflate(R.layout.filer_thumbitem, null);
      if (_convertView == null) {
        return thumbSize;
      }

      ImageView _thumbImage = (ImageView) _convertView.findViewById(R.id.filer_thumb_image);
      if (_thumbImage == null) {
        return thumbSize;
      }

      // Shaping temporary item view to update thumnail layout param
      int _pseudoMeasureSpec = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
      _convertView.measure(_pseudoMeasureSpec, _pseudoMeasureSpec);
      _convertView.layout(0, 0, _convertView.getMeasuredWidth(), _convertView.getMeasuredHeight());
      _convertView.invalidate();

      // Max of width and height should be established
      thumbSize = Math.max(_thumbImage.getWidth(), _thumbImage.getHeight());

      // Min thumbnail length should be established
      thumbSize = Math.max(thumbSize, 96);
    }
    catch (OutOfMemoryError e) {
      // Do nothing - 1st default
    }

    return thumbSize;
  }

  /**
   * Refreshes only when loc is on screen: with first visible 20 and 12 children, positions 20 to
   * 31 trigger notifyDataSetChanged.
   */
  void notifyDataSetChangedIfVisibleArea(final int loc) {
    // This call is used as one-way trigger only.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!mActivity.isFinishing()) {
          GridView _grid = mGridView;
          int _firstVisible = _grid.getFirstVisiblePosition();
          if (loc >= _firstVisible && loc < _firstVisible + _grid.getChildCount()) {
            // Renew updated thumbnail in display list.
            notifyDataSetChanged();
          }
        }
      }
    });
  }

  // -----
  // Content update method

  public List<ImageInfo> getImageList() {
    return mImageList;
  }

  /**
   * Counts the live list, so it reflects whatever the list holds at that moment.
   */
  @Override
  public int getCount() {
    //
    // Common method
    //
    return mImageList.size();
  }

  /**
   * Returns the item's content Uri with its id appended, not the ImageInfo.
   */
  @Override
  public Object getItem(int position) {
    //
    // Get Uri of the content
    //
    return mImageList.get(position).getUri();
  }

  @Override
  public long getItemId(int position) {
    //
    // Common method
    //
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View _convertView;
    ViewHolder _viewHolder;

    // New item views get a ViewHolder in their tag, so recycled views skip findViewById.
    if (convertView == null) {
      //
      // Create thumbnail ImageView -- initialized only 1st time
      //
      _convertView = mLayoutInflater.inflate(R.layout.filer_thumbitem, null);
      _viewHolder = new ViewHolder();
      _viewHolder.ifiler_thumb_image = (ImageView) _convertView.findViewById(R.id.filer_thumb_image);

      _convertView.setTag(_viewHolder);
    }
    else {
      _convertView = convertView;
      _viewHolder = (ViewHolder) _convertView.getTag();
    }

    try {
      ImageInfo _imageInfo = mImageList.get(position);
      // Decoded on the calling thread each time; a missing file gives null and shows the loading
      // image.
      Bitmap _bm = tryLoadBitmap(_imageInfo.getThumbPath());
      if (_bm != null) {
        _viewHolder.ifiler_thumb_image.setImageBitmap(_bm);
      }
      else {
        _viewHolder.ifiler_thumb_image.setImageResource(R.drawable.filer_nowloading);
      }
    }
    catch (IndexOutOfBoundsException e) {
      // The list can shrink between getCount and getView; the index error then shows the loading
      // image.
      _viewHolder.ifiler_thumb_image.setImageResource(R.drawable.filer_nowloading);
    }

    return _convertView;
  }

  /**
   * A second attempt follows an out-of-memory error, after a gc request; null is returned if both
   * attempts fail.
   */
  private final Bitmap tryLoadBitmap(String path) {
    // Retry once after garbage collection on out of memory
    for (int _cnt = 0; _cnt < 2; _cnt++) {
      try {
        return BitmapFactory.decodeFile(path);
      }
      catch (OutOfMemoryError e) {
        System.gc();
      }
    }

    return null;
  }

  /**
   * Assumes a BitmapDrawable and recycles its bitmap unless it is already recycled.
   */
  private void recycleBitmap(Drawable drawable) {
    if (drawable != null) {
      Bitmap _bm = ((BitmapDrawable) drawable).getBitmap();
      if (_bm != null) {
        if (! _bm.isRecycled()) {
          _bm.recycle();
        }
      }
    }
  }

  // ----- Inner class definition --------------------------------------

  private class ViewHolder { // For Gridview Parent Item (Inner class)
    ImageView ifiler_thumb_image;
  }
}
