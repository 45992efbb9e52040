/*
 * Shows the shared document list as a scrolling list in which the user ticks documents to combine,
 * and returns their ids in the order they were ticked. Documents are copied into a SortGroupList,
 * sorted, then laid out in a ViewList where null entries are section header rows. Each row is
 * bound on the UI thread: its title, NEW icon, cached thumbnail, and a checkbox whose 1-based
 * order number comes from mOrderList. PDF thumbnails are made by a worker that waits on conversion
 * results from the app-wide PDFToJpgConvert and posts back to run() to refresh the list. The OK
 * button returns the ids as a long array in the result intent after a confirmation dialog.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.filer.SortGroupList;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.filer.ViewList;
import com.obvovan.mfc.brimgvwr.generic.BrAlertDialog;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the converter listener (onResult) and as the Runnable the thumbnail worker posts back to
 * when it ends.
 */
public class DocCombineResultActivity extends MaskedActivity implements Runnable, BrEnvironment, PDFToJpgConvert.AsyncResult {

    static final String SHARED_PREF_KEY_SELECT_SORT = "SelectSort";
    static final String SHARED_PREF_KEY_COUNT_FILE = "FileCount";
    static final String SHARED_PREF_KEY_DOCUMENT = "Document";
    static final String SHARED_PREF_KEY_NUM_FILE = "FileNum";

    static final String mnSTRING_SLASH = "/";
    static final String mSTRING_DOT = ".";
    static final String mSTRING_UNDERBAR = "_";

    int mnAllFileCnt = 0;
    int mnAllListCnt = 0;

    BrProgressDialog brdlg;
    DocumentInfo mdInfo;
    DocumentInfoList mdInfoList = null;
    SortGroupList msgList = null;
    ViewList mvList = null;
    /**
     * Queue of document ids still waiting for a PDF thumbnail; the worker always takes the head as
     * the next one.
     */
    List<Long> mlNoThumbPDFList = new LinkedList<Long>();
    /**
     * Id of the document whose thumbnail the worker builds next; reset to 0 when the user taps a
     * row.
     */
    long mlCurrExtrctPDF = 0;
    /**
     * Set on a row tap and cleared in onResume; while set, the worker drops its queue instead of
     * building thumbnails.
     */
    boolean mbViewOtherWindows = false;
    PDFToJpgConvert mpdftoJpgConvert = null;
    /**
     * Null until a successful conversion result arrives; run() sets it back to null so the next
     * result builds a new worker.
     */
    createPdfThumbsThread mCreatePDFThumbs = null;
    private final Handler mhandler = new Handler();
    /* Thumbnail Cache */
    static final String msz_FILEPATH_THUMS = "%s/thum_%08x_%08x_%d.thum";

    BrSQLiteExec mBrSQLiteExec = null;

    /**
     * 3 groups rows by category and 2 puts all rows under one header; it comes from the stored
     * sort preference, not from the intent.
     */
    private int mnSortType = 3;

    private ListView mListView = null;
    private View mNoImagesView = null;
    private MyListAdapter mListAdapter = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * Ids of the ticked documents in tick order; index + 1 is the number shown beside each row and
     * the order returned to the caller.
     */
    private List<Long> mOrderList = new LinkedList<Long>();
    SharedPreferences msharedPref = null;
    SharedPreferences.Editor meditor = null;

    BrImageApp mBean;
    /**
     * Kept current in onConfigurationChanged because createTitle shortens titles only in portrait.
     */
    int mnOrient = Configuration.ORIENTATION_PORTRAIT;  // Portrait
    int mnSortSelect = 3;
    /**
     * Restored with setSelectionFromTop when the list view is (re)built, so the list opens at the
     * caller's or pre-rotation position.
     */
    int mnTopPos = 0;
	int mnTopPosY = 0;

	static final int mnINDEX_IRREGULAR_VALUE = -1;
	/**
	 * Portrait titles longer than this are shortened to 4 leading chars, "....", and 14 trailing
	 * chars, which is again 22 chars.
	 */
	private static final int mnTITLE_MAX_LENGTH = 22;
	private static final int mnTITLE_FIRST_CHAR_OVER_MAX_LENGTH = mnTITLE_MAX_LENGTH - 18;
	private static final int mnTITLE_LAST_CHAR_OVER_MAX_LENGTH = mnTITLE_MAX_LENGTH - 8;

	public static String sSharedPreferenceName = "ViewSetting";
	public static String sOrientationKey = "OrientationKey";
	public static String sOrientationPortraitValue = "Portrait";
	public static String sOrientationLandscapeValue = "Landscape";
	public static String sOrientationUnspecifiedValue = "Unspecified";
	/**
	 * Milliseconds abort() waits for the worker to end after interrupting it.
	 */
	protected static final int WAITFOR_THREADABORT = 10000;

    /**
     * Window flags and the progress feature are set before setContentView, because
     * requestWindowFeature must precede content; then the sort mode, scroll position and converter
     * listener are set up before the list is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mnOrient = this.getResources().getConfiguration().orientation;
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.combiner_selectfile_doc);
	    // Any stored value other than "SortCategory" selects sort type 2; a missing value defaults
	    // to category grouping.
	    msharedPref = getSharedPreferences(SHARED_PREF_KEY_DOCUMENT, MODE_PRIVATE);
		String sSelect = msharedPref.getString(SHARED_PREF_KEY_SELECT_SORT, "SortCategory");
		if (sSelect.equals("SortCategory")) {
			mnSortType = 3;
		} else {
			mnSortType = 2;
		}

		// インテントのセット
		Intent intent = getIntent();
	    // TopPos and TopPosY default to 0, the top of the list, when the caller gives no position.
	    mnSortSelect = intent.getIntExtra("SortType", 0);
		mnTopPos = intent.getIntExtra("TopPos",0);
		mnTopPosY = intent.getIntExtra("TopPosY",0);

		mdInfoList = BrImageApp.getDInfoListInstance();
		msgList = new SortGroupList(sSelect);
		mvList = new ViewList(sSelect);
		mpdftoJpgConvert = BrImageApp.getPDFConvertInstance();
		// The converter is app-wide, so this listener is removed in onDestroy to stop callbacks
		// reaching a destroyed activity.
		mpdftoJpgConvert.addEventListener(this);

		onCreateStep2();
	}

	/**
	 * onCreate2 Step2
	 */
	private void onCreateStep2(){

		// The list view must exist first: displayNoPdfIfNotExist and the unmount receiver both
		// touch its views and adapter.
		onCreateListView();

		// On storage unmount the worker is stopped and the list redrawn; the isFinishing check
		// skips the work while the activity is closing.
		mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (!isFinishing()) {
	                if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
	                    // SDカードが取り出された
	                    // 読み込みスレッドを中断
	                	abort();
	                    mListAdapter.notifyDataSetChanged();
	                    displayNoPdfIfNotExist(mvList.size());

	                }
	            }
	        }
	    };
		IntentFilter _intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI, and a filter with no data scheme would only match
		// intents without data, so this receiver would never fire.
		_intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, _intentFilter);
	    // The view list is built from the sorted group list, so these two calls must stay in this
	    // order.
	    createSortGroupList();
	    createViewList();
        displayNoPdfIfNotExist(mvList.size());

	}

    /**
     * Binds freshly inflated views to a new adapter; it runs again after every setContentView,
     * because that call replaces the view objects.
     */
    private void onCreateListView() {

    	mBrSQLiteExec = new BrSQLiteExec();
        try {
            // リストビューの取り出し
            mListView = (ListView) findViewById(R.id.combine_selectfile_listview_doc);
	        mNoImagesView = findViewById(R.id.combine_selectfile_noimages_doc);

	        // アダプターの生成
	       	mListAdapter = new MyListAdapter(this, this);
	        mListView.setAdapter(mListAdapter);
	 		// TOP position Get
	 		mListView.setSelectionFromTop( mnTopPos ,mnTopPosY );
	        // A tap only raises mbViewOtherWindows, which makes the worker drop its pending
	        // thumbnail queue.
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!isFinishing()) {
						mbViewOtherWindows = true;
					}
	            }
	        });

	        // リストビューの設定
	        mListView.setAnimationCacheEnabled(false);
	        mBrSQLiteExec.commit();

		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    /**
     * Re-inflates the layout in place; the first visible row and its pixel offset are saved first,
     * so onCreateListView scrolls back there. If no child is visible, the previous offset is kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    mnOrient = newConfig.orientation;
		if ( mListView != null ) {
	        mnTopPos = mListView.getFirstVisiblePosition();
	        if ( mListView.getChildAt(0) != null ) {
	        	mnTopPosY = mListView.getChildAt(0).getTop();
	        }
		}
        // After re-inflation the empty-state views and the adapter are new, so visibility and data
        // are refreshed again.
        setContentView(R.layout.combiner_selectfile_doc);
        onCreateListView();
        displayNoPdfIfNotExist(mvList.size());
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
    	// Background work is stopped before the activity is torn down, and the converter and the
    	// storage no longer report to it.
    	abort();
		BrImageApp.getPDFConvertInstance().removeEventListener(this);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

        System.gc();
        super.onDestroy();
        finish();
    }

    /**
     * mbViewOtherWindows is cleared here, so coming back lets the worker build thumbnails again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mbViewOtherWindows = false;
	    getOrientationSetting();
    }
    /**
     * Reads the "ViewSetting" preference: Portrait and Landscape lock the screen, Unspecified
     * frees it, and any other stored text leaves the orientation as it is.
     */
    void getOrientationSetting() {

		SharedPreferences prefs = getSharedPreferences( sSharedPreferenceName, Context.MODE_PRIVATE);
		String value            = prefs.getString( sOrientationKey, sOrientationUnspecifiedValue );
		if ( value.equals(sOrientationPortraitValue) ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if ( value.equals(sOrientationLandscapeValue) ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ( value.equals(sOrientationUnspecifiedValue) ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

    /**
     * Adds every document of the shared list to the group list and sorts it once; nothing happens
     * if the group list is null.
     */
    void createSortGroupList() {

    	if ( msgList != null ) {

            for (int nCnt = 0; nCnt < mdInfoList.size(); nCnt++) {
            	msgList.add(mdInfoList.get(nCnt));
            }
            msgList.sort();
    	}
    }

    /**
     * Rebuilds the view list from scratch, inserting a header entry (add() with no argument) where
     * a new section starts. Any other sort type leaves the list empty.
     */
    void createViewList() {
    	DocumentInfo dInfo = null;
    	DocumentInfo dPrevInfo  = null;

    	if ( msgList !=null ) {
    		mvList.clear();

            if ( mnSortType == 3 ) {
                // Sor by Category
            	for (int nCnt = 0; nCnt < msgList.size(); nCnt++) {
            		dInfo = msgList.get(nCnt);
            		// Add Top View
            		if ( dPrevInfo == null ) {
            			mvList.add();
            		}
            		if ( dPrevInfo != null ) {
            			// Categories are compared ignoring case, so for "Work", "work", "Home" the
            			// result is header, Work, work, header, Home.
            			int nChk = dPrevInfo.getDocProperty().getCategory().compareToIgnoreCase(dInfo.getDocProperty().getCategory());
            			if ( nChk != 0 ) {
            				mvList.add();
            			}
            		}
            		mvList.add(msgList.get(nCnt));
            		dPrevInfo = dInfo;
            	}

            } else if (mnSortType == 2) {
                // 新しい順に並べる
            	for (int nCnt = 0; nCnt < msgList.size(); nCnt++) {
            		dInfo = msgList.get(nCnt);
            		// Add Top View
            		if ( nCnt == 0 ) {
            			// With sort type 2 there is a single header, placed before the first
            			// document.
            			mvList.add();
            		}

            		mvList.add(msgList.get(nCnt));
            	}
            }
    	}
    }

	/**
	 * No items are added; returning true still lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Does nothing if either file is null, or if no thumbnail can be decoded from the source; the
	 * bitmap is recycled once written, because only the PNG file is kept.
	 */
	static void saveThumbImage(File saveThumbFile, File srcImageFile) {
		if( saveThumbFile == null || srcImageFile == null ) {
			return ;
		}

		Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif( srcImageFile );
		if( _bitmap != null ) {
			ImageUtilityEx.savePNG( saveThumbFile, _bitmap);
			_bitmap.recycle();
		}
	}

	/**
	 * The cache name is made from the thumbnail folder, the path's hash as 8 hex digits, the
	 * last-modified time and the length. A file that is edited or resized maps to a new name, so
	 * an old thumbnail is not reused.
	 */
	private File getCachedInfoFile(File file) {
		return new File( String.format( msz_FILEPATH_THUMS, mExternalThumbcacheFolder,file.getAbsolutePath().hashCode(), file.lastModified() , file.length() ) );
	}

	/**
	 * The size includes header rows, so the empty view shows only when the view list has no
	 * entries at all.
	 */
	private void displayNoPdfIfNotExist(int size) {

		if (size == 0) {
			mNoImagesView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mNoImagesView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

		/**
		 * Needs at least two ticked documents; the confirmation names the first one ticked, looked
		 * up by its id in the shared list.
		 */
		public void onDocCombineOkButton(View view) {

			if ( mOrderList.size() > 1 ) {
				// 結合の確認ダイアログを表示する
				new String();
				DocumentInfoList documentInfoList = BrImageApp.getDInfoListInstance();
				DocumentInfo dInfo  = documentInfoList.get(mOrderList.get(0).longValue());
				String szMsg = getString(R.string.error_combine_msg, dInfo.getDocProperty().getTitle());
				BrAlertDialog brmes = new BrAlertDialog(this,
				        R.string.error_combine_title,
				    	szMsg,
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
								// リストに登録されているIDを作成する
								// 結合するIDのリストを設定する
								Intent intentResult = new Intent(DocCombineResultActivity.this, ViewDocListActivity.class);
						    	// Copied in mOrderList order, so the caller receives ids in the
						    	// order the user ticked them.
						    	long[] lretList = new long[mOrderList.size()];
						    	for (int nCnt = 0; nCnt < lretList.length; nCnt++) {
									lretList[nCnt] = mOrderList.get(nCnt);
								}
								intentResult.putExtra("CombineIndexList", lretList);
								setResult(Activity.RESULT_OK, intentResult);

								finish();
					        }
		    	});
				brmes.addCancelButton();
	        	brmes.show();

			} else {
				// 選択されていない
		        BrAlertDialog brmes = new BrAlertDialog(this,
		        		R.string.error_doc_not_selected_title,
		        		R.string.error_doc_not_selected_msg,
		        		false);
			    brmes.show();
			}
		}

		/**
		 * Returns RESULT_CANCELED with no data, whatever is ticked.
		 */
		public void onDocCombineCancelButton(View view) {
			setResult(Activity.RESULT_CANCELED);
	        finish();
		}

	/**
	 * Interrupts the worker and waits up to WAITFOR_THREADABORT ms; an interrupt of this thread
	 * during the wait is ignored, and the reference is cleared either way.
	 */
	protected void abort() {
			if (mThread != null) {
				if (mThread.isAlive()) {
	                try {
	                    mThread.interrupt();
	                    mThread.join(WAITFOR_THREADABORT);
	                } catch (InterruptedException e) {
	                    // ignore
	                }
	            }
	            mThread = null;
	        }
		}

    /**
     * Posted through mhandler by the thumbnail worker, so it runs on the UI thread and may touch
     * views; clearing mCreatePDFThumbs lets onResult create a new worker later.
     */
    @Override
    public void run() {
        if (mCreatePDFThumbs != null) {
        	mCreatePDFThumbs = null;
            }

        displayNoPdfIfNotExist(mvList.size());
        mListAdapter.notifyDataSetChanged();

    }
	protected Thread mThread = null;

	/**
	 * Uses isInterrupted, which leaves the thread's interrupt flag set.
	 */
	private void throwExceptionIfInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}

	    /**
	     * Accepts a name only when it is a directory inside dir.
	     */
	    protected class DirectoryFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			File file = new File(dir + "/" + name);
			return file.isDirectory();
		}
    }

	/**
	 * Same cache name as getCachedInfoFile, but returns null for a null file.
	 */
	private File getThumbFile(File file) {
		if(file == null){		// エラー検出
			return null;
		}
		return new File(String.format(msz_FILEPATH_THUMS, mExternalThumbcacheFolder, file.getAbsolutePath().hashCode(), file.lastModified(), file.length()));
	}

    /**
     * Shows the row's 1-based position in mOrderList, or hides the number when the row is not
     * ticked.
     */
    private void setOrder( int nPosition, TextView ordrView ) {
    	// 順番号を表示する
		// 順番号を調べる
		int nOrder;
		nOrder = mOrderList.indexOf(mvList.getDocumentInfo(nPosition).getdInfoID());
		if ( nOrder < 0 ) {
			ordrView.setVisibility( TextView.INVISIBLE );
	    } else {
			ordrView.setVisibility( TextView.VISIBLE );
			ordrView.setTextColor(Color.BLACK);
			ordrView.setText(String.valueOf(nOrder+1));
		}
    }

    /**
     * Holds the row position and order view that the click applies to; a new one is attached at
     * each bind, because rows are recycled.
     */
    class checkBoxClickListener implements View.OnClickListener {
    	int mnPosition;
    	TextView mordrView;

    	public checkBoxClickListener(int pos, TextView _ordrView) {
			super();
		    mnPosition =pos;
		    mordrView = _ordrView;
    	}

        @Override
        public void onClick(View v) {

			CheckBox _checkBox = (CheckBox)v;

            // A new tick is appended, so its number is always the current count; for example, with
            // [7, 3] ticked, ticking 9 shows 3.
            if (_checkBox.isChecked()) {
				// 配列にIDを持っておく
				mOrderList.add(mvList.getDocumentInfo(mnPosition).getdInfoID());
				setOrder(mnPosition, mordrView);
			} else {
				// 配列からIDをはずす
				int ndeleteOrder = mOrderList.indexOf(mvList.getDocumentInfo(mnPosition).getdInfoID());

				// Unticking shifts every later number down (unticking 3 in [7, 3, 9] makes 9 show
				// 2), so the whole list is redrawn rather than one row.
				if ((0 <= ndeleteOrder)) {
					mOrderList.remove(ndeleteOrder);
				}
				// 他の項目の順番号を調べる
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Serves ViewList entries, where a null document marks a section header row.
     */
    public class MyListAdapter extends BaseAdapter {

        private final Context mContext;
        private int mMaxDispPos = -1;


        public MyListAdapter(Context context, Runnable _runable) {
            mContext = context;

        }

        /**
         * Header rows are counted too, so positions match ViewList indexes.
         */
        @Override
		public int getCount() {
            return mvList.size();
        }

        @Override
		public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true for every row; header rows are disabled on their view in createTitleView.
         */
        @Override
		public boolean isEnabled(int position) {
        	return true;
        }

        @Override
		public Object getItem(int position) {
            return mvList.getDocumentInfo(position);
        }

        /**
         * The position doubles as the id; no stable id is kept.
         */
        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	return viewGridBasedonList(position, convertView, parent);
	    }

        /**
         * Header and document rows share one view type, so a recycled view is reused only if it
         * has the needed layout and is inflated fresh otherwise.
         */
        View viewGridBasedonList(int position, View convertView, ViewGroup parent) {
        	View _convertView;


        	if ( mvList.getDocumentInfo(position) == null ) {
	        	// タイトルを生成する
	        	_convertView = createTitleView(position, convertView, parent);

        	} else {
			 	if ((convertView == null) || convertView.findViewById(R.id.combiner_selectfile_fileitem_doc) == null) {
			 		_convertView = LayoutInflater.from(mContext).inflate(R.layout.combiner_selectfile_filename_doc, parent, false);
		        } else {
		            _convertView = convertView;
		        }

			 	// Title作成
		 		createTitle(position, _convertView);
		 		// NEWの生成
		 		createNewIcon(position, _convertView);
		 		// サムネイル作成
				createThums(position, _convertView);
				// Order番号
				createCheckBoxAndOrderNumber(position, _convertView);
			 }

	        // mMaxDispPos starts at -1, so each row animates only the first time it scrolls into
	        // view, and scrolling back does not replay it.
	        if (position > mMaxDispPos) {
	        	// 最大表示数よりも大きければアニメーションを表示
	            Animation _animation = AnimationUtils.loadAnimation(DocCombineResultActivity.this, R.anim.filer_selectfile_item);
	            _convertView.setAnimation(_animation);
	            mMaxDispPos = position;
	        }
	        return _convertView;
        }

        /**
         * A getNew() value of 0 shows the NEW icon; any other value hides it.
         */
        void createNewIcon(int position, View _convertView) {
		    // NEWアイコンの表示を切り替える
            ImageView _newIconView = (ImageView) _convertView.findViewById(R.id.combiner_selectfile_fileitem_readed_sign_doc);
		    // 未読
			if (mvList.getDocumentInfo(position).getNew() == 0) {
				_newIconView.setVisibility(View.VISIBLE);
			} else {
				_newIconView.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Builds the thumbnail only when the document has at least one page; it replaces the
		 * activity's SQL executor with a new one for each call. The cache file is created empty
		 * before the PNG is written, and its path is recorded and saved whether or not a bitmap
		 * was written.
		 */
		Bitmap createThumbFileforJpg(int position) {
			 Bitmap _bm = null;

			 mBrSQLiteExec = new BrSQLiteExec();
			 int pageNumber = mvList.getDocumentInfo(position).getPageNumber();

			 try{
				 if ( pageNumber > 0 ) {

					 mvList.getDocumentInfo(position).setSqlExec(mBrSQLiteExec);
					 File fthumFile = getCachedInfoFile(mvList.getDocumentInfo(position).getFilePathList()[0]);

					 // The cache folder is made on demand, so the first thumbnail works on empty
					 // storage.
					 if ( !mExternalThumbcacheFolder.exists() ) {
						 mExternalThumbcacheFolder.mkdirs();
					 }

					 if ( !fthumFile.exists() ) {
						 try {
							 fthumFile.createNewFile();
						 } catch (IOException e) {
							 e.printStackTrace();
						 }
					 }
					 // Cacheを作成する
					 saveThumbImage(fthumFile, mvList.getDocumentInfo(position).getFilePathList()[0]);

					 // If no PNG was written, decodeFile returns null and the row falls back to
					 // the placeholder icons.
					 if (fthumFile.exists() ) {
						 _bm = BitmapFactory.decodeFile(fthumFile.toString());
					 }
					 mvList.getDocumentInfo(position).setThumFile(fthumFile.getPath());

					 mvList.getDocumentInfo(position).writeInfoinSettingFile();
					 mBrSQLiteExec.commit();
				 }

			 } catch (SQLException e) {

				 e.printStackTrace();
			 }
 			 return _bm;
		}

		/**
		 * Only names ending exactly in ".pdf" or ".PDF" are skipped here; PDFs get their
		 * thumbnails from the background worker instead.
		 */
		Bitmap createThumbnail(int position, View _convertView) {
			Bitmap _bm = null;

				{

					if (!mvList.getDocumentInfo(position).getFile().toString()
							.endsWith(".pdf")
							&& !mvList.getDocumentInfo(position).getFile()
									.toString().endsWith(".PDF")) {
						_bm = createThumbFileforJpg(position);

					}

				}

			return _bm;
		}

		/**
		 * Uses the recorded thumbnail file if there is one, builds one otherwise, and as a last
		 * try for non-PDFs decodes the cache file named after the first page path.
		 */
		void createThums(int position, View _convertView) {
			ImageView _imageView = (ImageView) _convertView.findViewById(R.id.combiner_selectfile_fileitem_filethumbnail_doc);
            ImageView _noimageView = (ImageView) _convertView.findViewById(R.id.combiner_selectfile_fileitem_noimage_doc);
            ImageView _brokenImageView = (ImageView) _convertView.findViewById(R.id.combiner_selectfile_fileitem_file_broken_doc);
            ImageView _loadingImageView =(ImageView) _convertView.findViewById(R.id.combiner_selectfile_fileitem_file_loading_doc);

		 	Bitmap _bm = null;
		 	if ( mvList.getDocumentInfo(position).getThumbFile() == null ) {
				_bm =createThumbnail( position, _convertView );

		 	} else {
	            File fthumFile = mvList.getDocumentInfo(position).getThumbFile();
		 		if (fthumFile.exists() ) {
		 			_bm = BitmapFactory.decodeFile(fthumFile.toString());
		 		}
		 	}
            // PDFs skip this fallback, since their cache file is written only by the worker.
            if ( _bm == null && !mvList.getDocumentInfo(position).isPDF()) {

                	File[] fFileList = mvList.getDocumentInfo(position).getFilePathList();
                	if ( fFileList != null && fFileList.length > 0) {

						File _thumbIcon = getThumbFile(mvList.getDocumentInfo(position).getFilePathList()[0]);
						_bm = BitmapFactory.decodeFile(_thumbIcon.toString());
					}

            	}

		 	if ( _bm != null ) {
		 		// サムネイルを表示する
		 		_imageView.setImageBitmap(_bm);
		         _imageView.setVisibility(View.VISIBLE);
		         _noimageView.setVisibility(View.INVISIBLE);
		         _brokenImageView.setVisibility(View.INVISIBLE);
                 _loadingImageView.setVisibility(View.INVISIBLE);

		 	} else {
		 		// サムネイルを表示しない
		         _imageView.setVisibility(View.INVISIBLE);
		         this.setImageinThumb(position, _noimageView, _brokenImageView, _loadingImageView);

		 	}
		}

		/**
		 * Error code 2 always shows the broken icon. With code 0, a PDF shows the no-image icon
		 * and other files show loading; other codes show no-image for PDFs and broken for other
		 * files.
		 */
		void setImageinThumb(int position,ImageView _noimageView,ImageView _brokenImageView, ImageView _loadingImageView){
			if(mvList.getDocumentInfo(position).isPDF()){
				// PDFのサムネイルがないときの表示

				// 画像がなくてもエラーも発生していないか
				if(mvList.getDocumentInfo(position).getErrorPDForJpgFile() == 0){
					_noimageView.setVisibility(View.VISIBLE);
					_brokenImageView.setVisibility(View.INVISIBLE);
					_loadingImageView.setVisibility(View.INVISIBLE);

					// ファイルが読み込めない
				} else if(mvList.getDocumentInfo(position).getErrorPDForJpgFile() == 2 ){
					_noimageView.setVisibility(View.INVISIBLE);
					_brokenImageView.setVisibility(View.VISIBLE);
					_loadingImageView.setVisibility(View.INVISIBLE);;

				}else{
					_noimageView.setVisibility(View.VISIBLE);
					_brokenImageView.setVisibility(View.INVISIBLE);
					_loadingImageView.setVisibility(View.INVISIBLE);;
				}
			}else{

				// 識別不可能なファイルに対応
				if(mvList.getDocumentInfo(position).getErrorPDForJpgFile() == 0){
					_noimageView.setVisibility(View.INVISIBLE);
					_brokenImageView.setVisibility(View.INVISIBLE);
					_loadingImageView.setVisibility(View.VISIBLE);

				}else if(mvList.getDocumentInfo(position).getErrorPDForJpgFile() == 2 ){
					_noimageView.setVisibility(View.INVISIBLE);
					_brokenImageView.setVisibility(View.VISIBLE);
					_loadingImageView.setVisibility(View.INVISIBLE);;

				}else{
					_noimageView.setVisibility(View.INVISIBLE);
					_brokenImageView.setVisibility(View.VISIBLE);
					_loadingImageView.setVisibility(View.INVISIBLE);;

				}

			}

		}


		/**
		 * For example, a 30-char portrait title becomes chars 0 to 3, then "....", then chars 16
		 * to 29, 22 chars in all; landscape titles are shown in full.
		 */
		void createTitle(int position, View convertView) {

		 	// タイトルを設定する
		 	TextView _titlename = (TextView) convertView.findViewById(R.id.combiner_selectfile_fileitem_titlename_doc);
		 	String Titlename = mvList.getDocumentInfo(position).getDocProperty().getTitle();

			// 縦向きのStateのとき
			if ( mnOrient == Configuration.ORIENTATION_PORTRAIT ) {
				// ２２文字を超えるときは、最初の４文字＋「....」＋最後の１４文字で表示する
				int nTitleLength = Titlename.length();
				if( nTitleLength > mnTITLE_MAX_LENGTH ){
					String _viewTitle = Titlename.substring(0, mnTITLE_FIRST_CHAR_OVER_MAX_LENGTH);
					_viewTitle = _viewTitle + "....";
					_viewTitle = _viewTitle + Titlename.substring(
							nTitleLength - mnTITLE_LAST_CHAR_OVER_MAX_LENGTH,
							nTitleLength);

					Titlename = _viewTitle;
				}
			}

	        _titlename.setText(Titlename);
		}

		/**
		 * If the row has no checkbox, nothing is bound; otherwise the tick and number always
		 * reflect mOrderList, since a recycled view may still hold another row's state.
		 */
		void createCheckBoxAndOrderNumber(int position, View _convertView) {
			// 順番号
			TextView _ordernumberView = (TextView)_convertView.findViewById(R.id.combiner_selectfile_view_order_doc);

			CheckBox _checkBoxforSelect = (CheckBox) _convertView.findViewById(R.id.combiner_selectfile_fileitem_check_button_doc);
			if (_checkBoxforSelect == null) {
		 		return;
		 	}

			if ( mOrderList.size() > 0 ) {

				int nIndex = mOrderList.indexOf(mvList.getDocumentInfo(position).getdInfoID());
				if ( nIndex < 0 ) {
					_checkBoxforSelect.setChecked(false);
					_ordernumberView.setVisibility( View.INVISIBLE );
				} else {
					_checkBoxforSelect.setChecked(true);
					_ordernumberView.setVisibility( View.VISIBLE );
	 				_ordernumberView.setTextColor(Color.BLACK);
	 				_ordernumberView.setText(String.valueOf(nIndex+1));
				}

	 		} else {
	 			_checkBoxforSelect.setChecked(false);
				_ordernumberView.setVisibility( View.INVISIBLE );
			}

			// A fresh listener binds this position; the previous one belonged to whatever row this
			// view showed before.
			_checkBoxforSelect.setOnClickListener( new checkBoxClickListener(position,_ordernumberView) );
		}

		/**
		 * Header rows are disabled so they cannot be tapped. An empty bar title is replaced by the
		 * "latest" text in sort type 2 or the "no category" text otherwise.
		 */
		View createTitleView(int position, View convertView, ViewGroup parent) {
			View _convertView;
			if ((convertView == null) || convertView.findViewById(R.id.filer_selectfile_listitem_foldername) == null) {
	            _convertView = LayoutInflater.from(mContext).inflate(R.layout.filer_selectfile_foldername, parent, false);
	        } else {
	            _convertView = convertView;
	        }
	        // このViewは選択肢ないのでFalseにする
	        _convertView.setEnabled(false);
	        // ソート種別に応じてバーのタイトルを設定する
            TextView _folderNameView = (TextView)_convertView.findViewById(R.id.filer_selectfile_listitem_foldername);
            if (_folderNameView != null) {
        		String _sBarTitle;
           		if ( mnSortType == 2 ) {
           			if ( mvList.getBarTitle(position).equals("") ) {
           				_sBarTitle = getString(R.string.dialog_msg_input_text_Latest);
    		 		} else {
    		        	_sBarTitle = mvList.getBarTitle(position);
    		        }
            	} else {
    		 		if ( mvList.getBarTitle(position).equals("") ) {
    		 			_sBarTitle = getString(R.string.main_msg_no_category);
    		 		} else {
    		        	_sBarTitle = mvList.getBarTitle(position);
    		        }
    		 	}
           		_folderNameView.setText(_sBarTitle);
            }
		return _convertView;
		}

    }

	/**
	 * Thumbs create Thread
	 */
	class createPdfThumbsThread extends Thread {

		/**
		 * Pause in ms after each thumbnail pass.
		 */
		private static final int		mnSLEEP_TIME					= 5;					// Millisecond

    	/**
    	 * Posted to mhandler once the loop ends; the activity passes itself, so its run()
    	 * refreshes the list.
    	 */
    	Runnable mlistener = null;
    	Handler mhandler = null;
    	// Its own, so the rows bound on the UI thread do not replace it.
    	BrSQLiteExec mBrSQLiteExec = null;
    	boolean mbCheckfinishcreatePdfThumbs = false;
    	boolean mbstartcreatePdfThumbs = false;

		/**
		 * The handler must belong to the UI thread, because the listener touches views.
		 */
		createPdfThumbsThread(Handler _handler, Runnable _listener) {
			super();
			mlistener = _listener;
			mhandler = _handler;
		}

		/**
		 * Runs at background priority and spins until the queue empties, doing one thumbnail each
		 * time the start flag is raised. An interrupt during a pass is printed and the loop goes
		 * on; the SQL work is committed once at the end, before the listener is posted.
		 */
		@Override
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.myTid(),
					android.os.Process.THREAD_PRIORITY_BACKGROUND);

			mBrSQLiteExec = new BrSQLiteExec();
			try {
				do {

					if ( mbstartcreatePdfThumbs ) {
						try {
							createPdfThumbs();
							sleep(mnSLEEP_TIME);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				} while ( !mbCheckfinishcreatePdfThumbs );

				mBrSQLiteExec.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			mhandler.post(mlistener);
		}

		/**
		 * PDFを表示できるイメージを作成する
		 *
		 * @throws InterruptedException
		 */
		private void createPdfThumbs()
				throws InterruptedException {

			// After a row tap the queue and current id are dropped instead of building a
			// thumbnail.
			if ( !mbViewOtherWindows ) {

				// Work goes ahead only when the PDF output folder can be listed; a null listing
				// skips this pass.
				File[] fJpgfiles = mExternalPDFFolder.listFiles();

				if ( fJpgfiles != null ) {
					createPdfThumbnail();
				}
			} else {
					mlCurrExtrctPDF = 0;
					mlNoThumbPDFList.clear();
			}

			// Cleared after every pass, so the next thumbnail waits for the next finishPDFtoJpg
			// call.
			mbstartcreatePdfThumbs = false;
			throwExceptionIfInterrupted();
		}

		/**
		 * Writes the thumbnail for the current id from its first file, records and saves the path,
		 * then moves on to the next queued id. A PDF at the head of the queue is sent for
		 * conversion, and its result later raises the start flag again.
		 */
		void createPdfThumbnail(){

			DocumentInfo dInfo = mdInfoList.get(mlCurrExtrctPDF);
			dInfo.setSqlExec(mBrSQLiteExec);

			File[] fList = dInfo.getFilePathList();
			File fthumFile = null;
			if( fList != null && fList.length > 0) {
				fthumFile = getCachedInfoFile( fList[0] );
			}

			if( !mExternalThumbcacheFolder.exists() ) {
				mExternalThumbcacheFolder.mkdirs();
			}

			if( !fthumFile.exists() ) {
				try {
					fthumFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( fList != null && fList.length > 0) {
				saveThumbImage( fthumFile, fList[0] );
			}
			dInfo.setThumFile(fthumFile.getPath());

			dInfo.writeInfoinSettingFile();

			// Long.valueOf makes this List.remove(Object), removing the id itself; a plain long
			// would pick remove(int) and remove by index.
			mlNoThumbPDFList.remove(Long.valueOf(mlCurrExtrctPDF));
			if ( mlNoThumbPDFList.size() > 0 ) {
				// PDF→JPGに変換
				mlCurrExtrctPDF = mlNoThumbPDFList.get(0);
				// 次のサムネイルを作成する
				boolean bDecode = mdInfoList.get(mlCurrExtrctPDF).isPDF();
				if ( bDecode ) {
					mpdftoJpgConvert.convertPDFtoJPG(mdInfoList.get(mlCurrExtrctPDF).getdInfoID(),true);
				}

			} else {
				// An empty queue ends the worker loop after this pass.
				mbCheckfinishcreatePdfThumbs = true;
			}
		}

		/**
		 * Called from onResult on the converter's callback thread; it only raises the flag that
		 * the loop polls.
		 */
		public void finishPDFtoJpg(){
			mbstartcreatePdfThumbs = true;
		}
		/**
		 * スレッドが終了されているかチェックし、中断されていたら例外を投げる
		 *
		 * @throws InterruptedException
		 */
		private void throwExceptionIfInterrupted() throws InterruptedException {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
		}
	}

	/**
	 * Reacts only once the adapter exists, and only to EV_UPLOADED or EV_DONE with RC_OK; a live
	 * worker is told to continue, and otherwise a new worker object is created.
	 */
	@Override
	public void onResult(int event, int resultCode, int nPage) {
		 Log.d("brImageViewer","onResult(" + event);

		 if ( mListAdapter != null ) {
			 if ( (event == PDFToJpgConvert.EV_UPLOADED || event == PDFToJpgConvert.EV_DONE)  &&  resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK ) {
				 // PDF→JPGに変換完了
				 if ( mCreatePDFThumbs != null ) {
					 mCreatePDFThumbs.finishPDFtoJpg();
				 } else {
					 // サムネイルを作成する
					 mCreatePDFThumbs = new createPdfThumbsThread(mhandler, this);
				 }
			 }
		 }
	}

}
