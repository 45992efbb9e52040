/*
 * Shows the scanned documents as a list grouped by category or by time, and runs the rename,
 * share, delete, rotate, combine and refresh actions on them. A scan passes through a chain of
 * worker threads; run() is the Runnable handed with mhandler to those workers and to the adapter,
 * and it works out which stage finished by which worker field is still set, clears that field,
 * then starts the next stage or closes its dialog. Documents come from the list in
 * BrImageApp.getDInfoListInstance; SortGroupList holds them sorted and ViewList adds null header
 * rows, which MyListAdapter draws as section titles. The shared createPdfThumbsThread builds
 * thumbnails in the background, and the code pauses it with stopPdfThumbsCreateSetting before
 * database commits and resumes it with startPdfThumbsCreateSetting after.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AboutActivity;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.GuidanceActivity;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.ScanTipsDialog;
import com.obvovan.mfc.brimgvwr.edit.BrPDFCreate;
import com.obvovan.mfc.brimgvwr.edit.CombineResult;
import com.obvovan.mfc.brimgvwr.edit.DocCombineResultActivity;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.edit.RotateResult;
import com.obvovan.mfc.brimgvwr.generic.BrAlertDialog;
import com.obvovan.mfc.brimgvwr.generic.BrInternalErrorDialog;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.FileUtility;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;
import com.obvovan.mfc.brimgvwr.ifiler.ImageFilerActivity;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewDocListActivity extends MaskedActivity implements Runnable, BrEnvironment, DialogInterface.OnClickListener, PDFToJpgConvert.AsyncResult {
	/**
	 * The four title constants work together in setTitleinView: a title longer than 22 characters
	 * becomes its first 4 characters, four dots and its last 14; if that text measures wider than
	 * 100 with a default Paint, the last 6 are kept instead.
	 */
	private static final int mnTITLE_SHORTER_LAST_CHAR_OVER_MAX_LENGTH = 6;
	private static final int mnTITLE_MAX_LENGTH = 22;  // タイトルを短縮しない最大文字数
	private static final int mnTITLE_FIRST_CHAR_OVER_MAX_LENGTH = 4;
	private static final int mnTITLE_LAST_CHAR_OVER_MAX_LENGTH = 14;
	private static final int mnTITLE_SHORTER_THRESHOLD = 100;		// 文字短縮するかあるかのしきい値
	/**
	 * Request code for ImageFilerActivity; onActivityResult matches it, along with RQCODE,
	 * PH_GUIDANCE_DONE and mnRETURNVALUE_COMBINE, to pick what to do on return.
	 */
	private static final int KEY_RETURN_FROM_THUMS = 1000;
	/**
	 * Keys in the "Document" preferences: the saved sort, stored as "SortCategory" or "SortTime",
	 * and the file total that checkFileCntBrotherAndBrotherScan compares against.
	 */
	static final String SHARED_PREF_KEY_SELECT_SORT = "SelectSort";
	static final String SHARED_PREF_KEY_DOCUMENT = "Document";
	static final String SHARED_PREF_KEY_COUNT_FILE = "FileCount";
	static final String SHARED_PREF_KEY_NUM_FILE = "FileNum";
	/**
	 * Milliseconds slept between checks while stopPdfThumbsCreateSetting waits for the thumbnail
	 * thread's commit, so every pause blocks its caller for at least this long.
	 */
	private static final long createPdfThumbsThreadCommitWait = 500;
	private static final int RQCODE = 1;
	private static final int MENUID_ABOUT = Menu.FIRST + 1;
	private static final int MENUID_GUIDANCE = Menu.FIRST + 2;
	private static final int MENUID_COMBINE = Menu.FIRST + 3;
	private static final int MENUID_REFRESH = Menu.FIRST + 4;
	private static final int PH_GUIDANCE_DONE = 2;
	private static final int mnRETURNVALUE_COMBINE = 300;
	private static final int mn_PROGRESS_MAX = 100;
	private static final int mnMAX_CHECK_CNT = 1000; // 最大待ち回数（20ms(Sleep) * 1000）
	/**
	 * Cache name built from folder, absolute-path hash and last-modified time in hex, and byte
	 * length in decimal; editing or resizing a document gives a new name, so an old cache entry no
	 * longer matches.
	 */
	private static final String ms_THUM_FILE_FORMAT = "%s/thum_%08x_%08x_%d.thum";
	private static final int mn_GC_SLEEP = 10;
	private static final String ms_THUM_INDEX_FORMAT_5 = "%05d";
	static final String ms_THUM_INDEX_FORMAT_3 = "%03d";
	protected static final int WAITFOR_THREADABORT = 10 * 1000;
	/**
	 * Poll interval for stopCreatePDFThumbs; with mnMAX_CHECK_CNT at 1000 the wait stops after
	 * about 1000 × 20 = 20,000 ms.
	 */
	private static final int mn_STOPPDF_SLEEP_TIME = 20;
	static final int mnINDEX_IRREGULAR_VALUE = -1;// インデックス番号の異常値
	static final String mnSTRING_SLASH = "/";
	static final String mSTRING_DOT = ".";
	static final String mSTRING_UNDERBAR = "_";
	/**
	 * Resolution given for every page when createPDFFromJpgFile writes a PDF.
	 */
	public static final int mn_RES = 100;
	static final String ms_MIMETYPE_IMAGE_JPEG = "image/jpeg";
	/**
	 * Static so the static checkDialog can reach them; brdlg is shared by the folder search, the
	 * deletion and the SD card rescan, and each closer nulls it after dismissing.
	 */
	static BrProgressDialog brdlg = null;
	static BrProgressDialog brCanceldlg = null;
	public static boolean beginTransactionFlg = false;
	/**
	 * Mode that tells onClick what a dialog click means: 5 the function menu, 1 the share format,
	 * 7 scan cancel, 8 combine cancel; delete sets 2 and rotation sets 3 or 4, which fall to the
	 * default branch.
	 */
	static int mnSelectFunc = 5;
	static int mnSelectShareType = 2;
	BrImageApp mBean;
	/**
	 * These statics are shared across instances of the activity and reached from static methods
	 * and the adapter; mvList is the list MyListAdapter draws, with null entries marking header
	 * rows.
	 */
	static MyListAdapter mListAdapter = null;
	BrSQLiteExec mBrSQLiteExec = null;
	/**
	 * 3 sorts by category and 2 by time; onCreate reads it from the saved preference and the two
	 * sort buttons change it.
	 */
	private int mnSortType = 3;
	CharSequence []msItems_Ext = null;
	int mnEXT_CNT = 2;
	AlertDialog.Builder mShare_alertbuilder = null;
	CharSequence []msItems_Func = null;
	int mnFUNC_CNT = 5;
	int mnOrient = Configuration.ORIENTATION_PORTRAIT;
	AlertDialog.Builder mFunc_alertbuilder = null;
	AlertDialog.Builder mRename_alertbuilder = null;
	private ListView mListView = null;
	private View mNoImagesView = null;
	private View mTitleButtonView = null;
	private View mTimeButtonView = null;
	static DocumentInfo mSelectedResult = null;
	/**
	 * Last-modified time of the document opened in ImageFilerActivity, taken at launch;
	 * returnFromThums compares it with the current time to tell whether the viewer changed the
	 * document.
	 */
	private long mlLastModifiedTime = 0;
	private BroadcastReceiver mReceiver = null;
	SharedPreferences msharedPref = null;
	SharedPreferences.Editor meditor = null;
	/**
	 * Row whose function menu was opened last; rename, share, delete and rotate all act on this
	 * row.
	 */
	static int mnPosition = 0;
	int mnAllFileCnt = 0;
	int mnIncreaseFileCnt = 0;
	int mnAllListCnt = 0;
	DocumentInfo mdInfo = null;
	DocumentInfoList mdInfoList = null;
	SortGroupList msgList = null;
	PDFToJpgConvert mpdftoJpgConvert = null;
	/**
	 * Static, so it outlives one activity instance; onCreateStep2 starts it only when null and
	 * onDestroy ends and clears it. The pause and resume helpers dereference it directly, so they
	 * expect it to exist.
	 */
	public static createPdfThumbsThread mCreatePDFThumbs = null;
	ThreadSearchImageFiles mthSearchFiles = null;
	ThreadSearchImageFolder mthSearchFolder = null;
	ThreadSearchSettingFiles mthSearchSettingFiles = null;
	ThreadCheckJpgPagesforDocUnderImageFolder mthChkJpgUndrImgFldr = null;
	ThreadCheckFinishPDFtoJpg mthreadCheckFinishPDFtoJpg = null;
	CombineResult threadConbineResult = null;
	RotateResult mrotateResult = null;
	deleteJpgFileInPDFFolderAndCreatePdfThread threadDeleteJpg = null;
	deleteFileThread mdeleteFileThread = null;
	static ViewList mvList = null;
	private final Handler mhandler = new Handler();
	int mnTopPos = 0;
	int mnTopPosY = 0;
	int mFileCount = 0;
	/**
	 * Set by onClickItemContinue1 when opening a document cleared its New mark;
	 * returnFromThumsContinue uses it to redraw the list when no PDF rebuild follows.
	 */
	boolean mbDeleteNewIcon = false;
	BrProgressDialog brFileSearchdlg = null;
	BrProgressDialog brCombinedlg = null;
	BrProgressDialog brRotatedlg = null;
	BrProgressDialog brStartImageFilerActivitydlg = null;	//  pdf->jpeg変換が終わるまで遷移しないようにするための定義
	ProgressDialog combineCanceldlg = null;
	BrProgressDialog brDeleteJpgdlg = null;

 	public static String sSharedPreferenceName = "ViewSetting";
    public static String sOrientationKey = "OrientationKey";
    public static String sOrientationPortraitValue = "Portrait";
    public static String sOrientationLandscapeValue = "Landscape";
    public static String sOrientationUnspecifiedValue = "Unspecified";

	static boolean bNoJpgShare = false;
	private MediaScannerConnection mConnection = null;
	public static boolean renameListAbort = false;

	@Override
    protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		mBrSQLiteExec = new BrSQLiteExec();
		try {
			// Loads every setting file into the database before any list is built; an SQLException
			// is only logged and startup goes on.
			mBrSQLiteExec.readAllSettingFile();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN); // タイトルバーを表示しない
	    mnOrient = getResources().getConfiguration().orientation;  //画面の向きを取得
        checkFolder(); //フォルダの存在を確認
        mnSelectFunc = 5;
        // Window features must be requested before setContentView adds content, so this call
        // cannot move below the next line.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.filer_selectfile_doc);
        msharedPref = getSharedPreferences(SHARED_PREF_KEY_DOCUMENT, Context.MODE_PRIVATE);
        // With no saved value the default gives category sort; any value ending in SortCategory
        // selects type 3, anything else type 2.
        String sSelect = msharedPref.getString(SHARED_PREF_KEY_SELECT_SORT, "SortCategory");
		if (sSelect.endsWith("SortCategory")) {
			mnSortType = 3;
		} else {
			mnSortType = 2;
		}
		mnTopPos = 0;
		mnTopPosY = 0;
		// The document list is app-wide and may still hold entries from an earlier instance, so it
		// is emptied before the scan started later refills it.
		mdInfoList = BrImageApp.getDInfoListInstance();
		if (mdInfoList != null) {
			mdInfoList.clear();
		}
		msgList = new SortGroupList(sSelect);
		mvList = new ViewList(sSelect);
		onReceiveCreate();
		// Without prior agreement the tips dialog comes first; its callbacks reach onCreateStep2,
		// at once on cancel or after the guidance screen on agree.
		boolean _agreeIfTrue = ScanTipsDialog.IsAgreed(this);
		if (! _agreeIfTrue){
			showTipsDialog();
		} else {
			onCreateStep2( );
		}
    }

	/**
	 * Creates each settings and work folder that is missing, so later listing and thumbnail writes
	 * have their parent folders.
	 */
	void checkFolder() {
		if (!mIPS_SETTING_FILE_Folder.exists()) {
			mIPS_SETTING_FILE_Folder.mkdirs();
		}
		if (!mIPS_IMAGE_FILE_Folder.exists()) {
			mIPS_IMAGE_FILE_Folder.mkdirs();
		}
		if (!mSCAN_TO_USB_SETTING_FILE_Folder.exists()) {
			mSCAN_TO_USB_SETTING_FILE_Folder.mkdirs();
		}
		if (!mExternalWorkFolder.exists()) {
			mExternalWorkFolder.mkdirs();
		}
		if (!mExternalPDFFolder.exists()) {
			mExternalPDFFolder.mkdirs();
		}
		if (!mExternalThumbcacheFolder.exists()) {
			mExternalThumbcacheFolder.mkdirs();
		}
	}

    /**
     * Applies the orientation chosen in ViewSettingActivity on each resume; a saved value matching
     * none of the three leaves the requested orientation as it was.
     */
    void getOrientationSetting(){
        SharedPreferences prefs = getSharedPreferences(sSharedPreferenceName, MODE_PRIVATE);
        String value = prefs.getString(sOrientationKey, sOrientationUnspecifiedValue);
        if( value.equals( sOrientationPortraitValue ) )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        else if( value.equals( sOrientationLandscapeValue ) )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        else if( value.equals( sOrientationUnspecifiedValue ) )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    }

	/**
	 * Does nothing when showDiskErrorDialog reports too little space. RQCODE is 1 here, so
	 * displayNoPdfIfNotExist takes its non-empty branch and shows the list view until the scan
	 * reports the real count.
	 */
	private void onCreateStep2( ){
		if(showDiskErrorDialog()){
			// PDF用作成Threadの作成
			if(mCreatePDFThumbs == null){
				mCreatePDFThumbs = new createPdfThumbsThread(mhandler, this);
				mCreatePDFThumbs.start();
			}
			onCreateListView( );
			mnSelectFunc = 7;
			createDocumentInfoListforSetFileOnly();
 			displayNoPdfIfNotExist(RQCODE);
		}
	}

	/**
	 * Counts .jpg and .pdf files in the two scan save folders and compares the total with the
	 * stored one. Example: stored 10 and 13 found gives mnIncreaseFileCnt 3 and stores 13; 8 found
	 * gives -2. Equal totals leave 0 and write nothing; a folder that cannot be listed counts as
	 * zero.
	 */
	void checkFileCntBrotherAndBrotherScan( ) {
		mnIncreaseFileCnt = 0;
		File [] fiPSFileListJpg;
		File [] fiPSFileListPdf;
		File fiPSFolder = new File(mExternalScanSaveFolder.getPath());
		fiPSFileListJpg = fiPSFolder.listFiles(new ExtFileFilter(".jpg"));
		fiPSFileListPdf = fiPSFolder.listFiles(new ExtFileFilter(".pdf"));

		File	[] fStUFileListJpg;
		File	[] fStUFileListPdf;
		File fStUFolder = new File(mExternalScanToUSBSaveFolder.getPath());
		fStUFileListJpg = fStUFolder.listFiles(new ExtFileFilter(".jpg"));
		fStUFileListPdf = fStUFolder.listFiles(new ExtFileFilter(".pdf"));

		mnAllFileCnt = 0;
		if(fiPSFileListJpg != null){
			mnAllFileCnt = fiPSFileListJpg.length;
		}
		if(fiPSFileListPdf != null){
			mnAllFileCnt += fiPSFileListPdf.length;
		}
		if(fStUFileListJpg != null){
			mnAllFileCnt += fStUFileListJpg.length;
		}
		if(fStUFileListPdf != null){
			mnAllFileCnt += fStUFileListPdf.length;
		}

		// ファイル数を取得
		int nAllFile = msharedPref.getInt(SHARED_PREF_KEY_COUNT_FILE, 0);
		// 総ファイル数と今回取得のファイル数を比較する
		if (nAllFile != mnAllFileCnt) {
			// ファイル数の差分を求める
			mnIncreaseFileCnt = mnAllFileCnt - nAllFile;
			meditor = msharedPref.edit();
			meditor.putInt(SHARED_PREF_KEY_COUNT_FILE, mnAllFileCnt);
			meditor.commit();
		}
	}

	private void onReceiveCreate( ){
		// Only an unmount seen while the activity is not finishing redraws the list and rechecks
		// it, which can bring up the SD card error; mount and eject are received but ignored.
		mReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if(isFinishing( ) == false && intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ) {
		        	int nCnt = 0;
		        	if(mvList != null)
		        	{
		        		nCnt = mvList.size( );
		        	}
		    		mListAdapter.notifyDataSetChanged( );
		        	displayNoPdfIfNotExist(nCnt);
		        }
		    }
		};
		IntentFilter _intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		_intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		_intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	    // Media broadcasts carry a file URI, and a filter without a data scheme matches only
	    // intents with no data, so without this line none of these actions would arrive.
	    _intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, _intentFilter);
	}

	/**
	 * Binds the views after each setContentView and attaches a new adapter, which also resets the
	 * adapter's animation mark; the stored first position and pixel offset restore the scroll.
	 */
	private void onCreateListView( ){
        mListView = (ListView)findViewById( R.id.filer_selectfile_listview_doc );
        mNoImagesView = findViewById(R.id.filer_selectfile_noimages_doc);
        mTitleButtonView = findViewById(R.id.filer_selectfile_sort_button_title_doc);
        mTimeButtonView = findViewById(R.id.filer_selectfile_sort_button_time_doc);
		mListAdapter = new MyListAdapter(this, this);
        mListView.setAdapter( mListAdapter );
        mListView.setSelectionFromTop(mnTopPos, mnTopPosY);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if(isFinishing( ) == false){
	        		onClickItem(position);
        		}
        	}
		});
        mListView.setAnimationCacheEnabled(false);
        // The two sort buttons act as a pair: the one matching mnSortType is drawn selected and
        // the other not.
        if (mnSortType == 3) {
        	if (mTitleButtonView != null) {
        		mTitleButtonView.setSelected(true);
        	}
        	if (mTimeButtonView != null) {
        		mTimeButtonView.setSelected(false);
        	}
        } else if (mnSortType == 2) {
        	if (mTimeButtonView != null) {
        		mTimeButtonView.setSelected(true);
        	}
        	if (mTitleButtonView != null) {
        		mTitleButtonView.setSelected(false);
        	}
        }
	}

	/**
	 * A position outside mvList leaves mSelectedResult null and nothing happens; header rows also
	 * yield null from getDocumentInfo.
	 */
	public void onClickItem(int position) {
		mSelectedResult = null;
		int nListIndex = position;
		if (mvList != null) {
		    if (nListIndex >= 0 && nListIndex < mvList.size()) {
	        	mSelectedResult = mvList.getDocumentInfo(nListIndex);
		    }
		}
	    if (mSelectedResult != null) {
	    	onClickItemContinue();
        }
	}

	/**
	 * Clears the New mark and stores it. Thumbnail creation is paused first so its commit does not
	 * overlap this one. The pause is lifted after the commit, as the viewer may not open.
	 */
	public void onClickItemContinue1( ) {
		if (mSelectedResult.getNew() == DocumentInfo.mnDOCUMENTINFO_ID_NEW) { // Newマーク解除
			stopPdfThumbsCreateSetting( );
			mBrSQLiteExec = new BrSQLiteExec( );
			try {
				mSelectedResult.setSqlExec(mBrSQLiteExec);
				mSelectedResult.setNew(DocumentInfo.mnDOCUMENTINFO_ID_NO_NEW);
				mSelectedResult.writeInfoinSettingFile( );
				mBrSQLiteExec.commit();
				startPdfThumbsCreateSetting( );
			} catch (SQLException e) {
				e.printStackTrace( );
			}
			mbDeleteNewIcon = true;
		} else {
			mbDeleteNewIcon = false;
		}
	}

	public void onClickItemContinue() {
		onClickItemContinue1( );
	    if (checkFiles( ) == true) {
	    	// 作成時にエラーが出てる場合も処理しない
	    	if ((mSelectedResult.isPDF() == false) && ((mSelectedResult.isPDF() == true) || (mSelectedResult.getErrorPDForJpgFile() == DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG))) {
	        BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("SCANOME"), false);
	        errorDialog.show( );
		    } else {
		    	// Accepted are a document file ending .pdf or .PDF, or a first page ending .jpg or
		    	// .JPG; anything else, mixed-case extensions included, is reported as unsupported.
		    	boolean bFileExists = true;
		    	if ( (mSelectedResult.getFile().toString().endsWith(".pdf") == false) && (mSelectedResult.getFile().toString().endsWith(".PDF") == false) ){
		    		if ((mSelectedResult.getFilePathList()[0].toString().endsWith(".jpg") == false) && (mSelectedResult.getFilePathList()[0].toString().endsWith(".JPG") == false) ){
		    			bFileExists = false;
		    		}
		    	}
		    	if (bFileExists == true) {
		    		// This dialog blocks the list until run calls closeThreadCheckFinishPDFtoJpg,
		    		// which launches the viewer and then dismisses it.
		    		brStartImageFilerActivitydlg = new BrProgressDialog(this);
		    		brStartImageFilerActivitydlg.setMessage(R.string.generic_msg_processing_now);
		    		brStartImageFilerActivitydlg.show();
					mthreadCheckFinishPDFtoJpg = new ThreadCheckFinishPDFtoJpg(mhandler, this, mCreatePDFThumbs);
					mthreadCheckFinishPDFtoJpg.start();
		    	} else {
		    		BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
		    		errorDialog.show( );
		    	}
		    }
	    }else {
	    	// Missing files are reported with the document title instead of opening the viewer.
	    	String szMsg = getString(R.string.error_refresh_msg, mSelectedResult.getDocProperty().getTitle());
	    	BrAlertDialog brmes = new BrAlertDialog( this, 0, szMsg, false );
	    	brmes.show( );
	    }
    }

	void startImageFilerActivity( ) {
		Intent _intent = new Intent(this, ImageFilerActivity.class);
		long lDInfoID = mSelectedResult.getdInfoID( );
		// Saved so returnFromThums can tell whether the viewer modified the document.
		mlLastModifiedTime = mSelectedResult.getLastModified( );
		Log.e("brImageViewer", " LastModified = " + String.valueOf(mSelectedResult.getLastModified( ) + " "));
		mpdftoJpgConvert = BrImageApp.getPDFConvertInstance();
		// Detaching this listener first keeps conversion events for the opened document from
		// reaching the list.
		mpdftoJpgConvert.removeEventListener(this);
		if (mSelectedResult.isPDF( )) {
			// For a PDF, conversion into page JPEGs starts now and the thumbnail thread is told
			// which document is open.
			mpdftoJpgConvert.convertPDFtoJPG(lDInfoID);	//jpeg作成
			mCreatePDFThumbs.setCurrCreateThumfromDoc(lDInfoID);
		}
		_intent.putExtra(".extra.docinfokey", lDInfoID);
		startActivityForResult(_intent, KEY_RETURN_FROM_THUMS);
	}

	/**
	 * A PDF needs only its own file; a scan needs every page file, checked by checkFiles2. A null
	 * document file gives false.
	 */
	boolean checkFiles() {
		boolean bAllFileExists = false;
		if (mSelectedResult.getFile() != null) {
	    	if (mSelectedResult.isPDF( ) == false) {
	    		bAllFileExists = checkFiles2( );
	    	} else {
	    		if (mSelectedResult.getFile().exists( ) == true) {
		    		bAllFileExists = true;
	    		}
	    	}
	    } else {
	    	bAllFileExists = false;
	    }
		return bAllFileExists;
	}

	/**
	 * The loop stops at the first missing page, so the index reaches the length only when all
	 * pages exist. Example: three pages with the second missing stops at 1 and returns false. A
	 * null or empty page list also returns false.
	 */
	boolean checkFiles2() {
		boolean bAllFileExists = false;
		File	[] fFileList = mSelectedResult.getFilePathList();
		int nCnt = 0;
		if (fFileList != null) {
			if (fFileList.length > 0) {
				for (nCnt = 0; nCnt < fFileList.length; nCnt++) {
					if (fFileList[nCnt].exists() == false) {
						break;
					}
				}
				if (nCnt == fFileList.length) {
					bAllFileExists = true;
				}
			}
		}
		return bAllFileExists;
	}

	@Override
    public void onConfigurationChanged( Configuration newConfig ) {
		// The scroll position is read before setContentView throws away the old list view, then
		// restored by onCreateListView.
		int nCnt = 0;
		if (mListView != null) {
			mnTopPos = mListView.getFirstVisiblePosition( );
			if (mListView.getChildAt(0) != null) {
				mnTopPosY = mListView.getChildAt(0).getTop( );
			}
		}
    	super.onConfigurationChanged( newConfig );
        mnOrient = newConfig.orientation;
        setContentView( R.layout.filer_selectfile_doc );
        onCreateListView();
    	if (mvList != null) {
    		nCnt = mvList.size( );
    	}
        displayNoPdfIfNotExist(nCnt);
        mListAdapter.notifyDataSetChanged( );
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen prompts the media scanner to index the scan folders.
		registerDocumentInContext();
	}

	@Override
	protected void onDestroy( ){
		// Unregisters the receiver, detaches every conversion listener, unbinds the adapter and
		// empties the sort and view lists.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		BrImageApp.getPDFConvertInstance().removeEventListener();
		if (mListView != null) {
			mListView.setAdapter(null);
		}

		if (msgList != null) {
			msgList.clear( );
		}
		if (mvList != null) {
			mvList.clear( );
		}
		// Ending and nulling the static thread lets the next instance's onCreateStep2 start a
		// fresh one.
		if (mCreatePDFThumbs != null) {
			mCreatePDFThumbs.endConvertThums( );
			mCreatePDFThumbs = null;
		}
		System.gc( );
		super.onDestroy( );
		finish( );
	}

	@Override
    protected void onResume( ) {
    	super.onResume( );
        getOrientationSetting();
    }

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		switch( requestCode ) {
            case RQCODE:
                // RQCODE only redraws the list.
                mListAdapter.notifyDataSetChanged();
                mListView.invalidate();
                break;
            case PH_GUIDANCE_DONE:
                // The guidance screen opened after agreeing to the tips continues startup here.
                onCreateStep2();
                break;
			case mnRETURNVALUE_COMBINE:
				// On OK the chosen document IDs arrive in "CombineIndexList" and are combined;
				// listeners are detached so conversion events do not interfere.
				if (resultCode == Activity.RESULT_OK) {
					mpdftoJpgConvert = BrImageApp.getPDFConvertInstance();
					mpdftoJpgConvert.removeEventListener(this);
					long []	lFileListforCombine = data.getLongArrayExtra("CombineIndexList");
					OnCombineData(lFileListforCombine);
				} else {
					//キャンセルボタンが押された場合
					startPdfThumbsCreateSetting();
					mCreatePDFThumbs.resumeConvertProcess( );
				}
				break;
			case KEY_RETURN_FROM_THUMS:
				// Thumbnail work is paused around returnFromThums because it writes to the
				// database.
				stopPdfThumbsCreateSetting( );
				returnFromThums( );
				startPdfThumbsCreateSetting();
				break;
			default:
				break;
        }
	}

	/**
	 * Clears old combine folders and creates a fresh "00000" folder. mkdirs returns false when the
	 * folder already exists, so a leftover the cleanup could not remove makes this report failure.
	 */
	boolean checkFolderCreate() {
		boolean bCheck = true;
		clearOldFile();
		File fMoveFileFolder = new File(mExternalCombineWorkFolder + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, 0));
		if (!fMoveFileFolder.mkdirs()) {
			bCheck = false;
		}
		return bCheck;
	}

	/**
	 * Deletes one level only: files inside each subfolder, then the subfolder. A plain file at the
	 * top level has no listing and is deleted directly; a subfolder still holding a folder stays,
	 * since File.delete fails on non-empty directories.
	 */
	void clearOldFile() {
		File	[] fOldFolderList = mExternalCombineWorkFolder.listFiles();
		if (fOldFolderList != null) {
			if (fOldFolderList.length > 0) {
				for (int nCnt = 0; nCnt < fOldFolderList.length; nCnt++) {
					File	[] fOldFileListFiles = fOldFolderList[nCnt].listFiles();
					if (fOldFileListFiles != null) {
						if (fOldFileListFiles.length > 0) {
							for (int nFileCnt = 0; nFileCnt < fOldFileListFiles.length; nFileCnt++) {
								fOldFileListFiles[nFileCnt].delete();
							}
						}
					}
					fOldFolderList[nCnt].delete();
				}
			}
		}
	}

	/**
	 * Runs after the viewer closes. An unchanged last-modified time skips list work; a changed one
	 * drops the thumbnail, and then a document with no pages left is deleted, while a PDF whose
	 * time differs from its PDF creation time is marked for rebuilding.
	 */
	void returnFromThums() {
		mBrSQLiteExec = new BrSQLiteExec( );
		try {
			mSelectedResult.setSqlExec(mBrSQLiteExec);
			boolean bCreatePdf = false;
			if (mSelectedResult != null) {
				if (mlLastModifiedTime != mSelectedResult.getLastModified( )) {

					if (mSelectedResult.getThumbFile() !=null){
						mSelectedResult.getThumbFile().delete();
					}
					// サムネイルファイルを削除し、DBも更新
					mSelectedResult.setThumFile(null);

					if( mSelectedResult.getPageNumber() <= 0 ) {
						mSelectedResult.delete();
						mdInfoList.delete(mSelectedResult);
					}else if ((mSelectedResult.isPDF( )) && (mSelectedResult.getLastModified( ) != mSelectedResult.getLastModifiedPdfCreated( ))) {
						bCreatePdf = true;
					}
					// The list is rebuilt from the document list so deletions and new thumbnails
					// show, then empty-state and adapter are refreshed.
					clearAndCreateViewList();
					int nSize = 0;
					if (mvList != null) {
						nSize = mvList.size( );
					}
					displayNoPdfIfNotExist(nSize);
					mListAdapter.notifyDataSetChanged();
				}
			}
			// The delete-JPG stage starts before the commit below; it carries the rebuild flag to
			// its worker.
			returnFromThumsContinue(bCreatePdf);
			mBrSQLiteExec.commit( );
		} catch (SQLException e) {
			e.printStackTrace( );
		}
	}

	/**
	 * Starts the worker that may rebuild the PDF from the page JPEGs and then empties the work
	 * folder; its posted run ends in closeDeleteJpgThread, which dismisses the dialog shown here.
	 */
	void returnFromThumsContinue( boolean bCreatePdf ) {
		// Jpgファイルを削除する
		threadDeleteJpg = new deleteJpgFileInPDFFolderAndCreatePdfThread(mhandler, this, bCreatePdf);
		threadDeleteJpg.start( );
		if (threadDeleteJpg != null) {
			brDeleteJpgdlg = new BrProgressDialog(this);
			brDeleteJpgdlg.setMessage(R.string.generic_msg_processing_now);
			brDeleteJpgdlg.show( );
		}
		// When only the New mark changed, the row is redrawn at once without waiting for the
		// worker.
		if ((bCreatePdf == false) && (mbDeleteNewIcon == true)) {
			mListAdapter.notifyDataSetChanged( );
			mListView.invalidate( );
		}
	}

	/**
	 * Throws away both lists and builds new ones for the current sort type from the document list.
	 */
	void clearAndCreateViewList() {
		if (msgList != null) {
			msgList.clear( );
		}
		if (mvList != null) {
			mvList.clear( );
		}
		msgList = null;
		mvList = null;
		if (mnSortType == 3) {
			msgList = new SortGroupList("SortCategory");
			mvList = new ViewList("SortCategory");
		} else if (mnSortType == 2) {
			msgList = new SortGroupList("SortTime");
			mvList = new ViewList("SortTime");
		}
		createSortGroupList();
		createViewList();
	}

	/**
	 * Empties the PDF work folder of files left by conversion; it does not descend into
	 * subfolders.
	 */
	void clearPDFtoJpgFile() {
 		File[] fPDFfiles = mExternalPDFFolder.listFiles();

 		if (fPDFfiles != null) {
 			for (int nCnt = 0; nCnt < fPDFfiles.length; nCnt++) {
 				fPDFfiles[nCnt].delete();
 			}
 		}
 	}

	/**
	 * Runs on the delete-JPEG worker thread. Pages are sorted by FileNameComparator so their order
	 * follows the file names. They overwrite the original PDF at resolution 100, the thumbnail comes
	 * from the first page, and error state 1 is stored.
	 */
	void createPDFFromJpgFile( ){
		mBrSQLiteExec = new BrSQLiteExec();
		try {
		mSelectedResult.setSqlExec(mBrSQLiteExec);
		// 作業フォルダにファイルが残っている場合のみ実行する
 		File[] fPDFToJpgfiles = mExternalPDFFolder.listFiles();
		if (fPDFToJpgfiles != null) {
			if (fPDFToJpgfiles.length > 0) {
				// Page files are ordered by name before writing, so page order in the new PDF
				// follows the file names.
				Arrays.sort(fPDFToJpgfiles, new FileNameComparator());
		 		BrPDFCreate brPDFCreate = new BrPDFCreate( );
				if (brPDFCreate != null) {
			 		brPDFCreate.BrImgPdfOpen(mSelectedResult.getFile().toString());	//元のpdfファイルに上書き
			 		for (int nCnt = 0; nCnt < fPDFToJpgfiles.length; nCnt++) {
			 			brPDFCreate.BrImgPdfFileWrite(fPDFToJpgfiles[nCnt].getPath(), mn_RES);
			 		}
			 		brPDFCreate.BrImgPdfClose();
				}
		 		// The thumbnail name comes from the rewritten PDF's path, time and size, so it
		 		// matches what the cache lookup computes afterwards.
		 		File fthumFile = getCachedInfoFile(mSelectedResult.getFilePathList( )[0], mSelectedResult.getFile());	// サムネイルパスの取得
				if (fthumFile.exists( ) == false) {
					try {
						fthumFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				saveThumbImage(fthumFile, fPDFToJpgfiles[0]);
				mSelectedResult.setThumFile(fthumFile.toString());
				mSelectedResult.setErrorPDForJpgFile(DocumentInfo.mnDOCUMENTINFO_ID_PDF_JPG);
				mSelectedResult.writeInfoinSettingFile( );
			}
		}
		// The commit runs even when the work folder was empty and nothing was written.
		mBrSQLiteExec.commit( );
		} catch (SQLException e) {
			e.printStackTrace( );
		}
	}

	/**
	 * Both restart scanning at a different stage: doListFiles from the folder search,
	 * checkFilesAndList from the file search.
	 */
	protected void doListFiles( int nFileCnt ) {
		mnSelectFunc = 7;
    	createDocumentInfoListforSetFileOnly();
    }

	protected void checkFilesAndList( int nFileCnt ){
		mnSelectFunc = 7;
    	createDocumentInfoList(nFileCnt);
    }

	/**
	 * A positive count sets the progress maximum and a cancel button; example: 3 new files gives a
	 * maximum of 3. Zero or a negative count keeps the dialog's defaults without cancel. run
	 * handles the finished search.
	 */
	void createDocumentInfoList( int nIncreaseFileCnt ) {
		mFileCount = 0;
		brFileSearchdlg = new BrProgressDialog(this);
		if (nIncreaseFileCnt > 0) {
			brFileSearchdlg.setMax(nIncreaseFileCnt);
			brFileSearchdlg.setCancelButton(this);
		}
		brFileSearchdlg.setMessage(R.string.generic_msg_processing_now);
		brFileSearchdlg.show();
		mthSearchFiles = new ThreadSearchImageFiles(mhandler, this, brFileSearchdlg, nIncreaseFileCnt, this);
		mthSearchFiles.start();
    }

	/**
	 * First stage of the scan chain; run reacts to mthSearchFolder being set by starting the
	 * settings search.
	 */
	void createDocumentInfoListforSetFileOnly( ) {
		brdlg = new BrProgressDialog(this);
		brdlg.setMessage(R.string.generic_msg_processing_now);
		brdlg.show( );
		mthSearchFolder = new ThreadSearchImageFolder(mhandler, this, this);
		mthSearchFolder.start( );
	}

	/**
	 * Appends every document to the sort list and sorts it; nothing is cleared here, so callers
	 * empty or replace msgList first to avoid duplicates.
	 */
	void createSortGroupList() {		// SortGroup作成
		if (msgList == null) {
			if (mnSortType == 3) {
				msgList = new SortGroupList("SortCategory");
			} else if (mnSortType == 2) {
				msgList = new SortGroupList("SortTime");
			}
		}
		for (int nCnt = 0; nCnt < mdInfoList.size(); nCnt++) {  //ListをSortGroupListへコピー
			msgList.add(mdInfoList.get(nCnt));
		}
		if (msgList != null) {
			msgList.sort( );  // SortGroupListをソート
		}
	}

	/**
	 * Builds the displayed rows from the sorted list, inserting null header rows through add().
	 */
	void createViewList() {
		DocumentInfo dPrevInfo = null;
		DocumentInfo dInfo = null;
		int nCnt = 0;
		if (mvList == null) {
			newViewList( );
		} else {
			mvList.clear( );
		}
		if (mnSortType == 3) {	// カテゴリの場合のList作成
			for (nCnt = 0; nCnt < msgList.size(); nCnt++) {
				dInfo = msgList.get(nCnt);
				if (dPrevInfo == null) {
					mvList.add();
				}
				if (dPrevInfo != null) {
					// Categories compare ignoring case. Example: A, a, B gives header, A, a,
					// header, B.
					int nChk = dPrevInfo.getDocProperty( ).getCategory().compareToIgnoreCase(dInfo.getDocProperty().getCategory());
					if (nChk != 0) {
						mvList.add();
					}
				}
				mvList.add(msgList.get(nCnt));
				dPrevInfo = dInfo;
			}

		} else if (mnSortType == 2) {
			// Time sort gets a single header at the top, followed by every document.
			for (nCnt = 0; nCnt < msgList.size(); nCnt++) {  // 時間のList作成
				dInfo = msgList.get(nCnt);
				if (nCnt == 0) {
					mvList.add();
				}
				mvList.add(msgList.get(nCnt));
			}
		}
	}

	void newViewList() {
		if (mnSortType == 3) {
			mvList = new ViewList("SortCategory");
		} else if (mnSortType == 2) {
			mvList = new ViewList("SortTime");
		}
	}

	/**
	 * Checks storage, shows a progress dialog and starts the combine worker; run finishes it in
	 * closeCombineThread.
	 */
	void OnCombineData(long []	lFileListforCombine) {
		mnSelectFunc = 8;
		DocumentInfo dInfo = null;
		boolean bPDFfiles = true;
		long lFileSize = 0;
		for (int nCnt = 0; nCnt < lFileListforCombine.length; nCnt++) {
			dInfo = mdInfoList.get(lFileListforCombine[nCnt]);
			// Each size is divided by 1024 before summing. Example: three files of 2,048,000 bytes
			// add 2000 each, 6000 in total; a file under 1024 bytes adds 0.
			lFileSize += (dInfo.getFile().length() / 1024);
			if (dInfo.isPDF( ) == false) {
				bPDFfiles = false;
			}
		}
		long ldiskRest = FileUtility.GetBaseFolderSpace();
		if (lFileSize > ldiskRest) {
	    	BrInternalErrorDialog diskSpaceErrorDialog = new BrInternalErrorDialog(this, new Exception("STORAGEFULL"), false);
	    	diskSpaceErrorDialog.show( );
		} else {
			if (brCombinedlg == null) {
				brCombinedlg = new BrProgressDialog(this);
				brCombinedlg.setMessage(R.string.generic_msg_processing_now);
				// Cancel is offered only when every selected document is a PDF; cancelling shows a
				// spinner through the listener below until closeCombineThread dismisses it.
				if (bPDFfiles == true) {
					brCombinedlg.setCancelButton(this);
				}
				brCombinedlg.setMax(mn_PROGRESS_MAX);
				combineCanceldlg = new ProgressDialog(this);
				final Resources RC = getResources();
				brCombinedlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						combineCanceldlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						combineCanceldlg.setCancelable(false);
						combineCanceldlg.setMessage(RC.getText(R.string.generic_msg_processing_now));
						combineCanceldlg.show();
					}
				});
				brCombinedlg.show( );
			}
			// The worker gets both dialogs so it can report progress and close them; its result is
			// read in closeCombineThread.
			threadConbineResult = new CombineResult(mhandler, this, lFileListforCombine, brCombinedlg, combineCanceldlg, this);
			threadConbineResult.start( );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		getMenuInflater( ).inflate( R.menu.viewdoclist_menu, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		// Every branch falls through to the superclass result.
		switch( item.getItemId( ) ){
		case R.id.menu_guidance:{
			Intent _intent_guidance = new Intent( this, GuidanceActivity.class );
			startActivity( _intent_guidance );
		} break;
		case R.id.menu_about:{
			Intent _intent_about = new Intent( this, AboutActivity.class );
			startActivity( _intent_about );
		} break;
		case R.id.menu_conbine:
			ClickCombineButton( );
			break;
		case R.id.menu_refresh:
			ClickRefreshButton( );
			break;
		case R.id.menu_orientation: showOrientationSetting(); break;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Writes a PNG thumbnail of the source into the given file; nothing is written if either file
	 * is null or no bitmap is produced, and the bitmap is recycled because it is not returned.
	 */
	static void saveThumbImage(File saveThumbFile, File srcImageFile) {
		if ((saveThumbFile != null) && (srcImageFile != null)) {
			Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcImageFile);
			if (_bitmap != null) {
				ImageUtilityEx.savePNG(saveThumbFile, _bitmap);
				_bitmap.recycle();
			}
		}
	}


	/**
	 * Only the second argument shapes the name. Example: the same path saved again gets a new
	 * modified time, so the hex middle part changes and a new cache file is used.
	 */
	private File getCachedInfoFile(File file, File fOrgnFile) {
		return new File(String.format(ms_THUM_FILE_FORMAT, mExternalThumbcacheFolder, fOrgnFile.getAbsolutePath().hashCode(), fOrgnFile.lastModified(), fOrgnFile.length()));
	}
 	
 	/**
 	 * Size 0 hides the list and shows the empty view; if storage is also unmounted, removed or
 	 * shared, the SD card error appears too.
 	 */
 	private void displayNoPdfIfNotExist(int size) {
 		if (size == 0) {
 			mNoImagesView.setVisibility(View.VISIBLE);
 			mListView.setVisibility(View.GONE);
 			String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_UNMOUNTED) || 
           		 state.equals(Environment.MEDIA_REMOVED) ||
           		 state.equals(Environment.MEDIA_SHARED)) {

                // SDカードエラー発生
            	displaySDCardError();

            }
 		} else {
 			mNoImagesView.setVisibility(View.GONE);
 			mListView.setVisibility(View.VISIBLE);
 		}
 	}

	private void displaySDCardError(){
		// OK empties all three lists and restarts the scan from the folder stage.
		BrAlertDialog brmes = new BrAlertDialog(this, 0, R.string.filer_nosdcard, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			if (mdInfoList != null) {
				mdInfoList.clear( );
			}
			if (msgList != null) {
				msgList.clear( );
			}
			if (mvList != null) {
				mvList.clear( );
			}
			msgList = null;
			mvList = null;
			mnSelectFunc = 7;
			createDocumentInfoListforSetFileOnly();
		}
		});
	        // Back dismisses the dialog without rescanning.
	        brmes.setOnKeyListener(new DialogInterface.OnKeyListener(){
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){

	                	dialog.dismiss();

					return true;
	                }
	                return false;
	            }
	        });
	        brmes.show();
	    }

	/**
	 * Called on the UI thread when a worker or the adapter's decode reports back. Exactly one scan
	 * branch runs per call: folder search done starts the settings search; otherwise check-pages
	 * done builds the lists, settings done counts new files and starts the file search, file
	 * search done fills progress and starts the page check. After that each close method handles
	 * its own finished worker.
	 */
	@Override
	public void run() {
		boolean bCreateList = false;
		if (mthSearchFolder != null) {
			mthSearchFolder =null;
			mthSearchSettingFiles = new ThreadSearchSettingFiles(mhandler, this, this);
			mthSearchSettingFiles.start( );
		} else {
			if (mthChkJpgUndrImgFldr != null) {
				mthChkJpgUndrImgFldr = null;
				createSortGroupList();
				createViewList();
				// bCreateList marks that the list is not built yet; the page-check stage has built
				// it, so the display can be updated.
				bCreateList = false;
				if (brdlg != null) {
					brdlg.dismiss();
					brdlg = null;
				}
				if (brFileSearchdlg != null) {
					brFileSearchdlg.dismiss( );
					brFileSearchdlg = null;
				}
				// Resumes thumbnail work paused by a refresh once the new list exists.
				startPdfThumbsCreateSetting();
			}
			if (mthSearchSettingFiles != null) {
				mthSearchSettingFiles = null;
				checkFileCntBrotherAndBrotherScan( );
				createDocumentInfoList(mnIncreaseFileCnt);
				bCreateList = true;
				if (brdlg != null) {
					brdlg.dismiss();
					brdlg = null;
				}
			} else if (mthSearchFiles != null) {
				mthSearchFiles = null;
				brFileSearchdlg.setProgress(mn_PROGRESS_MAX);
				checkJpgPages( );
				bCreateList = true;
			}
			// Each close method does nothing when its worker field is null except dismissing a
			// leftover dialog, so calling all of them each time is harmless.
			closeThreadCheckFinishPDFtoJpg( );
			boolean bError = closeRotateThread( );
			bCreateList = closeDeleteJpgThread( bCreateList );
			closeDeleteThread( );
			bError = closeCombineThread( bError );
			// Rotation and combine errors both end in the unsupported-format dialog.
			errorInRun( bError, bCreateList );
		}
	}

	/**
	 * A successful rotation regenerates the thumbnail at mnPosition. Thumbnail creation and
	 * conversion are resumed either way.
	 */
	boolean closeRotateThread( ) {
		boolean bError = false;
		if (mrotateResult != null) {
			bError = mrotateResult.getError( );
			mrotateResult = null;
			// Back to function-menu mode so later dialog clicks are read as menu choices.
			mnSelectFunc = 5;
			if (bError == false) {
				clearThumFile(mnPosition);			// サムネイルjpgキャッシュクリア
			}
			if (mCreatePDFThumbs != null) {
				startPdfThumbsCreateSetting();
				mCreatePDFThumbs.resumeConvertProcess( );
			}
		}
		if (brRotatedlg != null) {
			brRotatedlg.dismiss( );
			brRotatedlg = null;
		}
		return bError;
	}

	/**
	 * Clearing the field before starting the viewer keeps a later run call from launching it a
	 * second time.
	 */
	void closeThreadCheckFinishPDFtoJpg( ) {
		if (mthreadCheckFinishPDFtoJpg != null) {
			mthreadCheckFinishPDFtoJpg = null;
			//jpeg作成し終わったらimageFilerActivity遷移
			startImageFilerActivity( );
		}
		if (brStartImageFilerActivitydlg != null) {
			brStartImageFilerActivitydlg.dismiss();
			brStartImageFilerActivitydlg = null;
		}
	}

	/**
	 * A combine error keeps the old list; success rebuilds it to show the new document. The
	 * incoming error value is kept when no combine finished.
	 */
	boolean closeCombineThread( boolean _bError ) {
		boolean bError = _bError;
		if (threadConbineResult != null) {
			bError = threadConbineResult.getError( );
			threadConbineResult = null;
			if (bError == false) {
				clearAndCreateViewList( );
			}
			if (mCreatePDFThumbs != null) {
				startPdfThumbsCreateSetting();
				mCreatePDFThumbs.resumeConvertProcess( );
			}
			mnSelectFunc = 5;
		}
		if (brCombinedlg != null) {
			brCombinedlg.dismiss( );
			brCombinedlg = null;
		}
		if (brCanceldlg != null) {
			brCanceldlg.dismiss( );
			brCanceldlg = null;
		}
		if (combineCanceldlg != null) {
			combineCanceldlg.dismiss( );
			combineCanceldlg = null;
		}
		return bError;
	}

	void closeDeleteThread( ) {
		if (mdeleteFileThread != null) {
			mdeleteFileThread = null;
			// The list the adapter reads is rebuilt here, on the UI thread.
			clearAndCreateViewList();
			mnSelectFunc = 5;
		}
		if (brdlg != null) {
			brdlg.dismiss();
			brdlg = null;
		}
	}

	/**
	 * The returned flag reaches errorInRun as "list not built yet"; finishing the delete-JPG stage
	 * sets it so the empty-list view is not rechecked in that call.
	 */
	boolean closeDeleteJpgThread( boolean _bNoCreateList ) {
		boolean bNoCreateList = _bNoCreateList;
		if (threadDeleteJpg != null) {
			threadDeleteJpg = null;
			bNoCreateList = true;
			if (mCreatePDFThumbs != null) {
				mCreatePDFThumbs.resumeConvertProcess( );
			}
		}
		if (brDeleteJpgdlg != null) {
			brDeleteJpgdlg.dismiss( );
			brDeleteJpgdlg = null;
		}
		return bNoCreateList;
	}

	/**
	 * Last scan stage; run builds the lists when mthChkJpgUndrImgFldr is set.
	 */
	void checkJpgPages( ){
		mthChkJpgUndrImgFldr = new ThreadCheckJpgPagesforDocUnderImageFolder(mhandler, this);
		mthChkJpgUndrImgFldr.start( );
	}

	/**
	 * Closes the shared static dialogs without an activity instance.
	 */
	static void checkDialog( ) {
		if (brdlg != null) {
			brdlg.dismiss( );
			brdlg = null;
		}
		if (brCanceldlg != null) {
			brCanceldlg.dismiss( );
			brCanceldlg = null;
		}
	}

	/**
	 * On success the list is redrawn, and the empty view is updated only when the list was built
	 * in this call. On error any rotation dialog is closed and the unsupported-format dialog is
	 * shown.
	 */
	void errorInRun(boolean bError, boolean bCreateList) {
		if (bError == false) {
			int nSize = 0;
			if (mvList != null) {
				nSize = mvList.size();
			}
			if ( ! bCreateList ) {  // trueの時はリスト未作成のため表示を更新しない
				displayNoPdfIfNotExist(nSize);
			}
			mListAdapter.notifyDataSetChanged();
		} else {
			if (brRotatedlg != null) {
				brRotatedlg.dismiss( );
				brRotatedlg = null;
			}

			// 明示的にエラーダイアログ表示
			BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
			errorDialog.show( );
		}
	}

	/**
	 * Rebuilds the thumbnail at a position from its first page after rotation and stores the new
	 * path; the old file is deleted first so a stale image is not reused.
	 */
	void clearThumFile(int nPosition) {
		mBrSQLiteExec = new BrSQLiteExec();
		try {
			DocumentInfo dinfo = mvList.getDocumentInfo(nPosition);
			dinfo.setSqlExec(mBrSQLiteExec);
			File [] fList = dinfo.getFilePathList();
			if (fList != null) {
				if (dinfo.getThumbFile() !=null){
					dinfo.getThumbFile().delete();
				}
				dinfo.setThumFile(null);
				File fthumFile = getCachedInfoFile(fList[0], dinfo.getFile());	// サムネイルパスの取得
				if (fthumFile.exists() == false) {
					try {
						fthumFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				saveThumbImage(fthumFile, fList[0]);
				dinfo.setThumFile(fthumFile.getPath());
				dinfo.writeInfoinSettingFile();
			}
			mBrSQLiteExec.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void throwExceptionIfInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}

 	/**
 	 * Hands decoding of a row's thumbnail to the app's decoder, which reports back through the
 	 * handler and the given Runnable.
 	 */
 	void setPDFandJpgFileInDecode(final int position, final Runnable Runable) {
 		DocumentInfo dinfo = mvList.getDocumentInfo(position);
 		BrImageApp.getPDFDecodeInstance().setPDFandJpgFileInDecode(mhandler, Runable, dinfo);
 	}

 	/**
 	 * Starts a thumbnail thread only when none exists; for a scan document it also signals the
 	 * thread to create a thumbnail.
 	 */
 	void createPDFThums(final int position, final Runnable Runable) {
 		if( mCreatePDFThumbs == null ){
 			mCreatePDFThumbs = new createPdfThumbsThread(mhandler, Runable);
 			mCreatePDFThumbs.start( );
 			if( mvList.getDocumentInfo(position).isPDF() == false )
 				mCreatePDFThumbs.notifyCreateThum( );
 		}
 	}

 	/**
 	 * Tries each page in order until one yields a bitmap. Example: with 3 pages where the first
 	 * two fail, the third page is saved as the thumbnail. The cache file is named from the
 	 * document, as createPdfThumbsThread names it. If all fail, the cache file is deleted and
 	 * the document gets error state 2, which is drawn as broken.
 	 * Thumbnail creation is paused around the database write.
 	 */
 	Bitmap createThumbFileforJpg( final int position ){
 		Bitmap _bm = null;
 		int nCnt = 0;
		mBrSQLiteExec = new BrSQLiteExec();
		File[] fFileList = mvList.getDocumentInfo(position).getFilePathList();
		if( fFileList != null )
			if( fFileList.length > 0 ) {
				try {
					stopPdfThumbsCreateSetting( );
					File fthumFile = null;
					do{
						fthumFile = getCachedInfoFile(fFileList[nCnt], mvList.getDocumentInfo(position).getFile());
						_bm = createThumforJpg(position, fthumFile, nCnt);
						nCnt++;
					}while((_bm == null) &&(nCnt < fFileList.length));
					if (_bm != null) {
						mvList.getDocumentInfo(position).setThumFile(fthumFile.getPath());
					} else {
						if( fthumFile != null ){
							fthumFile.delete();
						}
						mvList.getDocumentInfo(position).setThumFile(null);
						mvList.getDocumentInfo(position).setErrorPDForJpgFile(DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG);
					}
					// The database write happens while thumbnail work is paused, then resumes on
					// the line after the try.
					mvList.getDocumentInfo(position).setSqlExec(mBrSQLiteExec);
					mvList.getDocumentInfo(position).writeInfoinSettingFile();
					mBrSQLiteExec.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				startPdfThumbsCreateSetting( );
			}
 		return _bm;
 	}

 	/**
 	 * Makes sure the cache folder and file exist, writes a thumbnail from page nCnt into it and
 	 * decodes it. An empty file decodes to null, and an out-of-memory error also yields null, so
 	 * the caller moves on to the next page.
 	 */
 	Bitmap createThumforJpg( final int position, File fthumFile, int nCnt ){
 		Bitmap _bm = null;
		if (mExternalThumbcacheFolder.exists() == false) {
			mExternalThumbcacheFolder.mkdirs( );
		}
		if (fthumFile.exists() == false) {
			try {
				fthumFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File[] fFileList2 = mvList.getDocumentInfo(position).getFilePathList();
		if( fFileList2 != null ){
			if( fFileList2.length != 0 ) {
				saveThumbImage(fthumFile, fFileList2[nCnt]);
				if( fthumFile.exists() == true ){
					try {
						_bm = BitmapFactory.decodeFile( fthumFile.toString() );
					} catch (final OutOfMemoryError e) {}
				}
			}
		}
 		return _bm;
 	}

    /**
     * Same name as getCachedInfoFile, from the second argument, but gives null when the first
     * argument is null.
     */
    private File getThumbFile(File file, File fOrgnFile) {
        return file == null ? null : new File(String.format(ms_THUM_FILE_FORMAT, mExternalThumbcacheFolder, fOrgnFile.getAbsolutePath().hashCode(), fOrgnFile.lastModified(), fOrgnFile.length()));
    }

    /**
     * Pauses thumbnails, stops conversion and clears its work folder before the combine screen, so
     * no background job touches the files being combined. The scroll position is passed along with
     * the sort type.
     */
    public void ClickCombineButton() {
    	if (checkFolderCreate() == true) {
	    	stopPdfThumbsCreateSetting( );
	    	stopCreatePDFThumbs( );
	    	clearPDFtoJpgFile( );
			if (mListView != null) {
				mnTopPos = mListView.getFirstVisiblePosition( );
				if (mListView.getChildAt(0) != null) {
					mnTopPosY = mListView.getChildAt(0).getTop( );
				}
			}
		   	Intent _intent = new Intent(this, DocCombineResultActivity.class);
		   	_intent.putExtra("SortType", mnSortType);
			_intent.putExtra("TopPos", mnTopPos);
			_intent.putExtra("TopPosY", mnTopPosY);
			startActivityForResult(_intent, mnRETURNVALUE_COMBINE);
	   } else {
        	BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("FOLDERCREATEERROR"), false);
        	errorDialog.show( );
    	}
    }
    
    /**
     * Opens rename only for a document not in the error state; errors report unsupported PDF or
     * scan error depending on type.
     */
    public void ClickRenameButton( ) {
		DocumentInfo dinfo = mvList.getDocumentInfo(mnPosition);
		if (dinfo != null) {
			if (dinfo.getErrorPDForJpgFile( ) != DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
				final DocumentInfo.DocProperty property = dinfo.getDocProperty();
				if (property != null) {
					View _inputView = LayoutInflater.from(this).inflate(R.layout.edit_rename_dialog_doc, null);
					final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
					dialog.setTitle(R.string.generic_function_id_rename);
					final AutoCompleteTextView _titleView = (AutoCompleteTextView) _inputView.findViewById(R.id.dialog_edittext_title_doc);
					final AutoCompleteTextView _categoryView = (AutoCompleteTextView) _inputView.findViewById(R.id.dialog_edittext_category_doc);
					final Button _okButton = (Button) _inputView.findViewById(R.id.dialog_button_ok);
					_okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onClickOKRenameButton(property, _titleView, _categoryView, dinfo);
							mnSelectFunc = 5;
							dialog.dismiss();
							mListAdapter.notifyDataSetChanged();
						}
					});
					_inputView.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							mnSelectFunc = 5;
						}
					});
					_titleView.setText(property.getTitle() == null ? "" : property.getTitle());
					_categoryView.setText(property.getCategory() == null ? "" : property.getCategory());
					// Suggestions are the titles and categories already in the document list.
					_titleView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, BrImageApp.getDInfoListInstance().getTitleArray()));
					_categoryView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, BrImageApp.getDInfoListInstance().getCategoryArray()));
					// OK stays disabled while the title is empty, both at open and while typing;
					// the category may be empty.
					_okButton.setEnabled(property.getTitle() != null && property.getTitle().length() > 0);
					_titleView.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable arg0) {
						}
	
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
	
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							_okButton.setEnabled(s.length() > 0);
						}
					});
					dialog.setCancelable(true);
					dialog.setContentView(_inputView);
					dialog.show();
				}
			} else {
				if (dinfo.isPDF( )) {
	        	BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
	        	errorDialog.show( );
				} else {
					BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("SCANOME"), false);
		        	errorDialog.show( );
				}
			}
		}
	}

    /**
     * From KitKat on, each file and folder under the four scan folders is sent to the media
     * scanner; older versions broadcast a media-mounted intent for external storage instead.
     */
    void registerDocumentInContext() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mConnection = new MediaScannerConnection(getApplicationContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
				private List<String> mPaths;
				private boolean mAllScanCompleted = false;

				public void onScanCompleted(String path, Uri uri) {
					for (int i = 0; i < mPaths.size(); i++) {
						String s = mPaths.get(i);
						if (s.equals(path)) {
							mPaths.remove(i);
							break;
						}
					}
					// Disconnects only after every path has been queued and every queued path
					// reported back.
					if (mAllScanCompleted && (mPaths.size() < 1)) {
						mConnection.disconnect();
					}
				}

				public void onMediaScannerConnected() {
					if (mConnection != null && mConnection.isConnected()) {
						mAllScanCompleted = false;
						mPaths = new ArrayList<String>();
						File[] folders = {mExternalScanToUSBSaveFolder, mIPS_IMAGE_FILE_Folder, mSCAN_TO_USB_IMAGE_FILE_Folder, mExternalScanSaveFolder};
						for (File folder : folders) {
							if (folder.exists() && folder.isDirectory()) {
								scanFolder(folder);
							}
						}
						mAllScanCompleted = true;
					}
				}

				// Descends into subfolders, queuing files first and the folder itself last, and
				// records each path so onScanCompleted can count them off.
				private void scanFolder(File folder) {
					for (File f : folder.listFiles()) {
						try {
							if (f.isFile()) {
								String fPath = f.getPath();
								mPaths.add(fPath);
								mConnection.scanFile(fPath, null);
							} else if (f.isDirectory()) {
								scanFolder(f);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String dPath = folder.getPath();
					mPaths.add(dPath);
					mConnection.scanFile(dPath, null);
				}
			});
			mConnection.connect();
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
    }
    
    /**
     * Saves the new title and category with thumbnails paused, then rebuilds both lists for the
     * current sort so the row moves to its new group.
     */
    void onClickOKRenameButton(DocumentInfo.DocProperty property, AutoCompleteTextView _titleView, AutoCompleteTextView _categoryView, DocumentInfo dinfo) {
		stopPdfThumbsCreateSetting( );
		mBrSQLiteExec = new BrSQLiteExec();
		dinfo.setSqlExec(mBrSQLiteExec);
		try {
			dinfo.setDocProperty(_titleView.getText().toString(), _categoryView.getText().toString());
			dinfo.writeInfoinSettingFile();
			mBrSQLiteExec.commit( );
			startPdfThumbsCreateSetting( );
		} catch (SQLException e) {
			e.printStackTrace();
		}
		msgList.clear( );
		mvList.clear( );
		msgList = null;
		mvList = null;
		if (mnSortType == 3) {
			msgList = new SortGroupList("SortCategory");
			mvList = new ViewList("SortCategory");
		} else if (mnSortType == 2) {
			msgList = new SortGroupList("SortTime");
			mvList = new ViewList("SortTime");
		}
		createSortGroupList();
		createViewList();
 	}

 	/**
 	 * Compares the document's size divided by 1024 with the free space; false means it would not
 	 * fit. Example: a 3,145,728-byte file needs 3072.
 	 */
 	boolean checkFileSize(DocumentInfo dinfo) {
 		boolean bRet = true;
		long lFileSize = (dinfo.getFile().length() / 1024);
		long ldiskRest = FileUtility.GetBaseFolderSpace();
		if (lFileSize > ldiskRest) {
			bRet = false;
		}
		return bRet;
 	}

 	/**
 	 * Offers JPEG at index 0 and PDF at index 1; mode 1 makes onClick pass the chosen index to
 	 * ShareProcess.
 	 */
 	public void ClickShareButton() {
		DocumentInfo dinfo = mvList.getDocumentInfo(mnPosition);
		if (dinfo != null) {
			if (dinfo.getErrorPDForJpgFile( ) != DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
				if (checkFileSize(dinfo) == false) {
			    	BrInternalErrorDialog diskSpaceErrorDialog = new BrInternalErrorDialog(this, new Exception("STORAGEFULL"), false);
			    	diskSpaceErrorDialog.show( );
				} else {
					mnSelectFunc = 1;
					msItems_Ext = new CharSequence[mnEXT_CNT];
					msItems_Ext[0] = getString(R.string.format_jpeg);
					msItems_Ext[1] = getString(R.string.format_pdf);
					mShare_alertbuilder = new AlertDialog.Builder(this);
					mShare_alertbuilder.setTitle(R.string.scan_share_type_dlg_title);
					mShare_alertbuilder.setItems(msItems_Ext, this);
					mShare_alertbuilder.show();
				}
			} else {
				if (dinfo.isPDF()) {
		        	BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
		        	errorDialog.show();
				} else {
					BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("SCANOME"), false);
		        	errorDialog.show();
				}
			}
		}
 	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// The same listener serves several dialogs, so mnSelectFunc decides how the click index is
		// read.
		if (mnSelectFunc == 5) {  // 点で選択したfunction実行時
			switchFunctionforSelectedButton(item);
		} else if (mnSelectFunc == 1) { // 共有形式選択時
			if (dialog != null) {
				dialog.dismiss();
			}
			ShareProcess instance = new ShareProcess(this);
			instance.shareProcess(item);
		} else if (mnSelectFunc == 7) { // Refresh実行時
			processRefreshinOnClick();
		} else if (mnSelectFunc == 8) { // 結合実行時
			if (brCombinedlg != null) {
				brCombinedlg.dismiss( );
				brCombinedlg = null;
			}
			if (threadConbineResult != null) {
				threadConbineResult.cancel( );
			}
			if (combineCanceldlg != null) {
				combineCanceldlg.dismiss( );
				combineCanceldlg = null;
			}

		} else {
			// Delete and rotation modes show one shared busy dialog; it is created only if none
			// exists.
			if (brCanceldlg == null) {
		        brCanceldlg = new BrProgressDialog(this);
		        brCanceldlg.setMessage(R.string.generic_msg_processing_now);
				brCanceldlg.show( );
			}
		}
	}

	/**
	 * Closes the search dialog and cancels whichever scan workers are still set.
	 */
	void processRefreshinOnClick() {
		if (brFileSearchdlg != null) {
			brFileSearchdlg.dismiss( );
			brFileSearchdlg = null;
		}
		if (mthSearchFiles != null) {
			mthSearchFiles.cancel( );
		}
		if (mthSearchFolder != null) {
			mthSearchFolder.cancel( );
		}
		if (mthSearchSettingFiles != null) {
			mthSearchSettingFiles.cancel( );
		}
	}

 	/**
 	 * Indices follow the menu order built in onClickDocSelectFuncButton; other values do nothing.
 	 */
 	void  switchFunctionforSelectedButton(int item) {
		switch( item ){
		case 0:
			ClickRenameButton();
			break;
		case 1:
			ClickShareButton( );
			break;
		case 2:
			ClickDeleteButton();
			break;
		case 3:
			ClickRightRotateButton();
			break;
		case 4:
			ClickLeftRotateButton();
			break;
		}
 	}

 	/**
 	 * Asks conversion to stop, then sleeps 20 ms per check until the thread reports it stopped or
 	 * 1000 checks pass, about 20 seconds, and finally detaches its conversion event.
 	 */
 	static void stopCreatePDFThumbs( ) {
        if( mCreatePDFThumbs != null ) {
        	mCreatePDFThumbs.stopConvertProcess( );
        	int nCnt = 0;
        	do{
				try {
					Thread.sleep(mn_STOPPDF_SLEEP_TIME);
					nCnt++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}while((mCreatePDFThumbs.checkdoConvertProcess() == false) && (nCnt < mnMAX_CHECK_CNT));
        }
		mCreatePDFThumbs.removePDFtoJpgEvent();
 	}

 	/**
 	 * Saves and applies category sort; the lists are rebuilt only when rows exist, and an empty
 	 * list keeps its old objects.
 	 */
 	public void onClickSortTitleButton(View view) {
		msharedPref = getSharedPreferences(SHARED_PREF_KEY_DOCUMENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor eEditor = msharedPref.edit();
		eEditor.putString(SHARED_PREF_KEY_SELECT_SORT, "SortCategory");
		eEditor.commit( );
		if (mTitleButtonView != null) {
			mTitleButtonView.setSelected(true);
		}
		if (mTimeButtonView != null) {
			mTimeButtonView.setSelected(false);
		}
		mnSortType = 3;
		if (mvList.size() != 0) { 	// list空状態でSortする時問題発生するから
			msgList.clear( );
			mvList.clear( );
			msgList = null;
			mvList = null;
			msgList = new SortGroupList("SortCategory");
			mvList = new ViewList("SortCategory");
			createSortGroupList( );
			createViewList( );
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves and applies time sort in the same way as onClickSortTitleButton, rebuilding only when
	 * rows exist.
	 */
	public void onClickSortTimeButton(View view) {
		msharedPref = getSharedPreferences(SHARED_PREF_KEY_DOCUMENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor eEditor = msharedPref.edit();
		eEditor.putString(SHARED_PREF_KEY_SELECT_SORT, "SortTime");
		eEditor.commit( );
		if (mTimeButtonView != null) {
			mTimeButtonView.setSelected(true);
		}
		if (mTitleButtonView != null) {
			mTitleButtonView.setSelected(false);
		}
		mnSortType = 2;
		if (mvList.size() != 0) { 	// list空状態でSortする時問題発生するから
			msgList.clear( );
			mvList.clear( );
			msgList = null;
			mvList = null;
			msgList = new SortGroupList("SortTime");
			mvList = new ViewList("SortTime");
			createSortGroupList( );
			createViewList( );
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The item at mnPosition is deleted on a worker thread. brdlg is reused; closeDeleteThread
	 * rebuilds the list and dismisses it.
	 */
	public void ClickDeleteButton() {
		mnSelectFunc = 2;
		mSelectedResult = null;
		BrAlertDialog brmes = new BrAlertDialog( this, R.string.error_delete_title, R.string.error_delete_msg, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				//OKのとき削除処理
				if (brdlg == null) {
					brdlg = new BrProgressDialog(ViewDocListActivity.this);
					if (brdlg != null) {
						brdlg.setMessage(R.string.generic_msg_processing_now);
						brdlg.show();
					}
				}
				// The worker gets mnPosition as it is now, so a later menu opening cannot change
				// which row is deleted.
				mdeleteFileThread = new deleteFileThread(mhandler, ViewDocListActivity.this, mnPosition);
				mdeleteFileThread.start();
			}
		});
		brmes.addCancelButton( );
		brmes.show( );
	}

	/**
	 * Rotates the selected document right, direction 0, on a RotateResult worker; thumbnails are
	 * paused, conversion stopped and its work folder cleared first. run finishes it in
	 * closeRotateThread.
	 */
	public void ClickRightRotateButton() {
		DocumentInfo dinfo = mvList.getDocumentInfo(mnPosition);
		if (dinfo != null) {
			if (dinfo.getErrorPDForJpgFile( ) != DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
				if (checkFileSize(dinfo) == false) {
			    	BrInternalErrorDialog diskSpaceErrorDialog = new BrInternalErrorDialog(this,
			    																		   new Exception("STORAGEFULL"),
			    																		   false);
			    	diskSpaceErrorDialog.show( );
				} else {
					stopPdfThumbsCreateSetting( );
					mnSelectFunc = 3;
					brRotatedlg = new BrProgressDialog(this);
					if (brRotatedlg != null) {
						brRotatedlg.setMessage(R.string.generic_msg_processing_now);
						brRotatedlg.setMax(mn_PROGRESS_MAX);
						brRotatedlg.show();
					}
					stopCreatePDFThumbs( );
					clearPDFtoJpgFile( );
					BrImageApp.getPDFConvertInstance().removeEventListener(this);	// event処理を止める
					// mnPosition stays set, so closeRotateThread can regenerate this row's
					// thumbnail.
					mrotateResult = new RotateResult(mhandler, this,  dinfo.getdInfoID(), 0, brRotatedlg);
					mrotateResult.start( );
				}
			} else {
				if (dinfo.isPDF()) {
		        	BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
		        	errorDialog.show();
				} else {
					BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("SCANOME"), false);
		        	errorDialog.show();
				}
			}
		}
	}

	/**
	 * Same as ClickRightRotateButton but passes direction 1 to rotate left.
	 */
	public void ClickLeftRotateButton() {
		DocumentInfo dinfo = mvList.getDocumentInfo(mnPosition);
		if (dinfo != null) {
			if (dinfo.getErrorPDForJpgFile( ) != DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
				if (checkFileSize(dinfo) == false) {
			    	BrInternalErrorDialog diskSpaceErrorDialog = new BrInternalErrorDialog(this,
			    																		   new Exception("STORAGEFULL"),
			    																		   false);
			    	diskSpaceErrorDialog.show( );
				} else {
					stopPdfThumbsCreateSetting( );
					mnSelectFunc = 4;
					brRotatedlg = new BrProgressDialog(this);
					if (brRotatedlg != null) {
						brRotatedlg.setMessage(R.string.generic_msg_processing_now);
						brRotatedlg.setMax(mn_PROGRESS_MAX);
						brRotatedlg.show( );
					}
					stopCreatePDFThumbs( );
					clearPDFtoJpgFile( );
					BrImageApp.getPDFConvertInstance().removeEventListener(this);
					mrotateResult = new RotateResult(mhandler, this,  dinfo.getdInfoID(), 1, brRotatedlg);
					mrotateResult.start( );
				}
			} else {
				if (dinfo.isPDF()) {
		        	BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), false);
		        	errorDialog.show();
				} else {
					BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(this, new Exception("SCANOME"), false);
		        	errorDialog.show();
				}
			}
		}
	}

	/**
	 * Pauses thumbnails and empties all lists before restarting the scan; the pause is lifted in
	 * run once the page-check stage has rebuilt the list.
	 */
	public void ClickRefreshButton() {
		stopPdfThumbsCreateSetting( );
		mnSelectFunc = 7;
		if (mdInfoList != null) {
			mdInfoList.clear( );
		}
		if (msgList != null) {
			msgList.clear( );
		}
		if (mvList != null) {
			mvList.clear( );
		}
		createDocumentInfoListforSetFileOnly();
	}

 	/**
 	 * Records the row in mnPosition for the chosen action and opens the five-entry menu in mode 5.
 	 */
 	public void onClickDocSelectFuncButton(View view, int nPosition) {
		mnPosition = nPosition;
		mnSelectFunc = 5;
		int nCnt = 0;
		File []	fFileList = null;
		if (mvList.getDocumentInfo(nPosition).isPDF() == false) {
			fFileList = mvList.getDocumentInfo(nPosition).getFilePathList();
		}
		if (fFileList != null) {
			for (nCnt = 0; nCnt < fFileList.length; nCnt++) {
			}
		}
		msItems_Func = new CharSequence[mnFUNC_CNT];
		msItems_Func[0] = getString(R.string.generic_function_id_rename);
		msItems_Func[1] = getString(R.string.generic_function_id_share);
		msItems_Func[2] = getString(R.string.generic_function_id_delete);
		msItems_Func[3] = getString(R.string.generic_function_id_rotate_right);
		msItems_Func[4] = getString(R.string.generic_function_id_rotate_left);
		mFunc_alertbuilder = new AlertDialog.Builder(this);
		mFunc_alertbuilder.setTitle(R.string.dialog_msg_select_function);
		mFunc_alertbuilder.setItems(msItems_Func, this);
		mFunc_alertbuilder.show();
	}

	/**
	 * Background worker that optionally rebuilds the edited PDF, then empties the work folder and
	 * posts the listener so run reaches closeDeleteJpgThread.
	 */
	class deleteJpgFileInPDFFolderAndCreatePdfThread extends Thread {
		Runnable	mlistener = null;
		Handler		mhandler = null;
		boolean		mbCreatePdf = false;

		deleteJpgFileInPDFFolderAndCreatePdfThread( Handler _handler,
													Runnable _listener,
													boolean _bCreatePdf ) {
			mlistener = _listener;
			mhandler = _handler;
			mbCreatePdf = _bCreatePdf;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);
			if (mbCreatePdf) {
				createPDFFromJpgFile( );
			}
		 	// 作業フォルダから、ファイルを削除する
	 		clearPDFtoJpgFile();
			mhandler.post(mlistener);
		}
	}

	@Override
	public void onResult( int event, int resultCode, int nPage ){
		if( mListAdapter == null )  return;
	}

	/**
	 * Keeps the row position fixed at bind time, so a recycled row gets a new listener each time
	 * it is bound.
	 */
	class imageViewClickListener implements View.OnClickListener {
		int	mnPosition = 0;

		public imageViewClickListener( int pos ){
			mnPosition = pos;
		}

		@Override
		public void onClick(View v) {
			onClickDocSelectFuncButton(v, mnPosition);
		}
    }

	/**
	 * Deletes the document at the given row from the list and database on a background thread; the
	 * pause here blocks only this worker. Posting the listener leads run to closeDeleteThread.
	 */
	class deleteFileThread extends Thread {
		Runnable	mlistener = null;
		Handler 	mhandler = null;
		int			mnDeleteDocInfo = 0;

		deleteFileThread(Handler _handler, Runnable _listener, int _nDeleteDocInfo) {
			mlistener = _listener;
			mhandler = _handler;
			mnDeleteDocInfo = _nDeleteDocInfo;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);
			stopPdfThumbsCreateSetting( );
			mBrSQLiteExec = new BrSQLiteExec();
			try {
				DocumentInfo dinfo = mvList.getDocumentInfo(mnDeleteDocInfo);
				if (dinfo == null) {
					return;
				}
				dinfo.setSqlExec(mBrSQLiteExec);

				mdInfoList.delete(dinfo);
				dinfo.delete();
				mBrSQLiteExec.commit();
				startPdfThumbsCreateSetting( );
			} catch (SQLException e) {
				e.printStackTrace( );
			}
			mhandler.post(mlistener);
		}
	}

	/**
	 * Draws mvList: null entries become section titles, others document rows with title, New mark
	 * and thumbnail.
	 */
	public class MyListAdapter extends BaseAdapter {
		private final Context mContext;
		private Runnable mRunable = null;
		private int mMaxDispPos = -1;

		public MyListAdapter( Context context, Runnable _runable ) {
			mContext = context;
			mRunable = _runable;
		}

		@Override
		public int getCount() {
			int nCnt = 0;
			if (mvList != null) {
				nCnt = mvList.size();
			}
			return nCnt;
		}

		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}

		@Override
		public boolean isEnabled(int position){
		    boolean bRet = false;
		    if( ViewDocListActivity.mvList != null )
		        if( ViewDocListActivity.mvList.size() > position )
		            if ( ViewDocListActivity.mvList.getDocumentInfo(position) != null )
		                bRet = true;
		    return bRet;
		}

		@Override
		public Object getItem(int position) {
			return mvList.getDocumentInfo(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return viewGridBasedonList( position, convertView, parent );
		}

		 View viewGridBasedonList( int position, View convertView, ViewGroup parent ){
			 View _convertView;
			 // Headers and documents share one view type, so each builder checks a recycled view
			 // for its own id before reusing it.
			 if (mvList.getDocumentInfo(position) == null) {
				 _convertView = createTitleView(position, convertView, parent);
			 } else {
				 _convertView = createDocView(position, convertView, parent);
			 }

			 // 表示されたアイテムの一度限りのみのアニメーション
			 if( position > mMaxDispPos )
			 {
				 // Animates each position only the first time it is passed. Example: a first
				 // screen of 0 to 7 animates all and sets the mark to 7; scrolling to 8 animates
				 // it, scrolling back to 3 does not.
				 Animation _animation = AnimationUtils.loadAnimation(ViewDocListActivity.this, R.anim.filer_selectfile_item);
				 _convertView.setAnimation(_animation);
				 mMaxDispPos = position;
			 }
			 return _convertView;
		}

		 View createTitleView(int position, View convertView, ViewGroup parent) {
			View _convertView;
			// A recycled document row lacks this id and is inflated anew as a header layout.
			if ((convertView != null) && (convertView.findViewById(R.id.filer_selectfile_listitem_foldername) != null)) {
				_convertView = convertView;
			} else {
				_convertView = LayoutInflater.from(mContext).inflate(R.layout.filer_selectfile_foldername, parent, false);
		    }
			_convertView.setClickable(false);
			_convertView.setSelected(false);
			_convertView.setFocusable(false);
			_convertView.setPressed(false);
			TextView _folderNameView = (TextView) _convertView.findViewById(R.id.filer_selectfile_listitem_foldername);
			if (_folderNameView != null) {
				String _sBarTitle;
				if (mnSortType == 2) {
					// An empty header title means the newest group under time sort and no category
					// under category sort.
					if (mvList.getBarTitle( position ).equals("") ) {
						_sBarTitle = getString(R.string.dialog_msg_input_text_Latest);  // 最新
					} else {
						_sBarTitle = mvList.getBarTitle( position );
					}
				} else {
					if (mvList.getBarTitle( position ).equals("")) {
						_sBarTitle = getString(R.string.main_msg_no_category);   // Categoryがない場合
					} else {
						_sBarTitle = mvList.getBarTitle( position );
					}

				}
				_folderNameView.setText(_sBarTitle);
			}
			return _convertView;
		}

		View createDocView(int position, View convertView, ViewGroup parent) {
			View _convertView;
			if ((convertView != null) && (convertView.findViewById(R.id.filer_selectfile_fileitem_doc) != null)) {
				_convertView = convertView;
			} else {
				_convertView = LayoutInflater.from(mContext).inflate(R.layout.filer_selectfile_filename_doc, parent, false);
		    }
			setTitleinView(position, _convertView);
			setNewIconinView(position, _convertView);
			setThumsinView(position, _convertView);
			ImageView _imageViewforButton = (ImageView) _convertView.findViewById(R.id.filer_selectfile_fileitem_selectfunc_button_doc);
			if (_imageViewforButton != null) {
				_imageViewforButton.setOnClickListener(new imageViewClickListener(position));
			}
			return _convertView;
		}

		void setTitleinView(int position, View _convertView) {
			TextView _titlename = (TextView)_convertView.findViewById(R.id.filer_selectfile_fileitem_titlename_doc);
			String Titlename = mvList.getDocumentInfo(position).getDocProperty().getTitle();
			// 画面サイズがXLARGE/LARGE以外で縦向きの場合のみ、長いタイトルを短縮する
			// 前４文字＋「....」＋後ろ１４文字（幅が大きい場合は後ろ６文字）
			if (((getApplicationContext().getResources().getConfiguration().screenLayout 
            		& Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) && 
            		((getApplicationContext().getResources().getConfiguration().screenLayout 
                    & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) && mnOrient == Configuration.ORIENTATION_PORTRAIT) {

				int nTitleLength = Titlename.length();
				// Example: a 30-character title gives characters 0 to 3, four dots and characters
				// 16 to 29; if wider than 100, characters 24 to 29 replace the last part.
				if (nTitleLength > mnTITLE_MAX_LENGTH) {
					String _viewTitle = Titlename.substring(0, mnTITLE_FIRST_CHAR_OVER_MAX_LENGTH);
					_viewTitle += "....";
					_viewTitle += Titlename.substring(nTitleLength - mnTITLE_LAST_CHAR_OVER_MAX_LENGTH, nTitleLength);

					final Paint paint = new Paint();
					if (paint.measureText(_viewTitle) > mnTITLE_SHORTER_THRESHOLD) {
						_viewTitle = Titlename.substring(0, mnTITLE_FIRST_CHAR_OVER_MAX_LENGTH);
						_viewTitle += "....";
						_viewTitle += Titlename.substring(nTitleLength - mnTITLE_SHORTER_LAST_CHAR_OVER_MAX_LENGTH, nTitleLength);
					}
					Titlename = _viewTitle;
				}
			}
			_titlename.setText(Titlename);
		}

		void setNewIconinView(int position, View _convertView) {
			ImageView _newIconView = (ImageView)_convertView.findViewById(R.id.filer_selectfile_fileitem_readed_sign_doc);
			// Only the New value shows the mark; cleared by onClickItemContinue1 when the document
			// is opened.
			if (mvList.getDocumentInfo(position).getNew() == DocumentInfo.mnDOCUMENTINFO_ID_NEW) {
				_newIconView.setVisibility(View.VISIBLE);
			} else {
				_newIconView.setVisibility(View.INVISIBLE);
			}
		}

		void setThumsinView(int position, View _convertView) {
			ImageView _imageView = (ImageView)_convertView.findViewById(R.id.filer_selectfile_fileitem_filethumbnail_doc);
		   	ImageView _noimageView = (ImageView)_convertView.findViewById(R.id.filer_selectfile_fileitem_noimage_doc);
			ImageView _brokenImageView = (ImageView)_convertView.findViewById(R.id.filer_selectfile_fileitem_file_broken_doc);
			ImageView _loadingImageView = (ImageView)_convertView.findViewById(R.id.filer_selectfile_fileitem_file_loading_doc);
			Bitmap _bm = checkThums(position);
			// Without a bitmap a decode is requested for either type; the reply through mRunable
			// redraws the list.
			if (_bm == null) {
    			if (mvList.getDocumentInfo(position).isPDF( ) == false) {
    				setPDFandJpgFileInDecode(position, mRunable);
    			} else {
    				setPDFandJpgFileInDecode(position, mRunable);
    			}
			}
			if (_bm != null) {
				_imageView.setImageBitmap(_bm);
				_imageView.setVisibility(View.VISIBLE);
				_noimageView.setVisibility(View.INVISIBLE);
				_brokenImageView.setVisibility(View.INVISIBLE);
				_loadingImageView.setVisibility(View.INVISIBLE);
			} else {
				_imageView.setVisibility(View.INVISIBLE);
		    	if (mvList.getDocumentInfo(position).isPDF( ) == true) {
		    		if (mvList.getDocumentInfo(position).getErrorPDForJpgFile( ) == DocumentInfo.mnDOCUMENTINFO_ID_NEW_NO_THUMBNAIL_PDF_JPG) {
						_noimageView.setVisibility(View.VISIBLE);
						_brokenImageView.setVisibility(View.INVISIBLE);
						_loadingImageView.setVisibility(View.INVISIBLE);
		    		} else {
			    		if (mvList.getDocumentInfo(position).getErrorPDForJpgFile( ) == DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
							_noimageView.setVisibility(View.INVISIBLE);
							_brokenImageView.setVisibility(View.VISIBLE);
							_loadingImageView.setVisibility(View.INVISIBLE);
		    			} else {
							_noimageView.setVisibility(View.VISIBLE);
							_brokenImageView.setVisibility(View.INVISIBLE);
							_loadingImageView.setVisibility(View.INVISIBLE);
		    			}
		    		}
		    	} else {
		    		if (mvList.getDocumentInfo(position).getErrorPDForJpgFile( ) == DocumentInfo.mnDOCUMENTINFO_ID_NEW_NO_THUMBNAIL_PDF_JPG) {
						_noimageView.setVisibility(View.INVISIBLE);
						_brokenImageView.setVisibility(View.INVISIBLE);
						_loadingImageView.setVisibility(View.VISIBLE);
		    		} else {
			    		if (mvList.getDocumentInfo(position).getErrorPDForJpgFile() == DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG) {
							_noimageView.setVisibility(View.INVISIBLE);
							_brokenImageView.setVisibility(View.VISIBLE);
							_loadingImageView.setVisibility(View.INVISIBLE);
		    			} else {
							_noimageView.setVisibility(View.INVISIBLE);
							_brokenImageView.setVisibility(View.VISIBLE);
							_loadingImageView.setVisibility(View.INVISIBLE);
		    			}
		    		}
		    	}
			}
		}

		/**
		 * Thumbnail named after the first page file itself rather than the document, written and
		 * then decoded; a missing page list gives null.
		 */
		Bitmap createBitmapAndgetBitmap( DocumentInfo dInfo ) {
			Bitmap retBm = null;
			File []	fFileList = dInfo.getFilePathList();
			if( fFileList == null ) return null;
			if( fFileList.length == 0 ) return null;
			final File _thumbIcon = ViewDocListActivity.this.getThumbFile(fFileList[0], fFileList[0]);
			saveThumbImage(_thumbIcon, fFileList[0]);
		   	if (_thumbIcon.exists()) {
		   		retBm = decodeThums( _thumbIcon );
		   	}
			return retBm;
		}

		/**
		 * Reads the stored thumbnail when present; a missing path or file requests a decode and
		 * returns null so the row shows a placeholder.
		 */
		Bitmap checkThums( int position ) {
			Bitmap bm = null;
			if (mvList.getDocumentInfo( position ).getThumbFile() == null) { // thumbFileがnullの場合、
				if (mvList.getDocumentInfo( position ).isPDF() == false) {
					setPDFandJpgFileInDecode(position, mRunable);
					bm = null;
				} else {
					setPDFandJpgFileInDecode(position, mRunable);
					bm = null;
				}
			} else {
				File fthumFile = mvList.getDocumentInfo(position).getThumbFile();
				if (fthumFile.exists()) {
					if (mvList.getDocumentInfo( position ).isPDF() == false) {	// JPEG
						bm = checkFileAndDecodeThums( position, fthumFile );
					} else {													// PDF
						bm = decodeThums( fthumFile );
					}
				} else {
					if (mvList.getDocumentInfo( position ).isPDF() == false) {	// JPEG
						setPDFandJpgFileInDecode(position, mRunable);
					} else {													// PDF
						setPDFandJpgFileInDecode(position, mRunable);
					}
				}
			}
			return bm;
		}

		/**
		 * If the stored thumbnail path differs from the name computed from the document's current
		 * path, time and size, as createPdfThumbsThread names it, the document changed since
		 * caching. The old file is deleted and rebuilt. This runs from getView on the UI thread,
		 * including the pause wait inside createThumbFileforJpg.
		 */
		Bitmap checkFileAndDecodeThums( int position, File fthumFile ){
			Bitmap _bm = null;
			File []	fFileList = mvList.getDocumentInfo(position).getFilePathList();
			if( fFileList == null ) return null;
			if( fFileList.length == 0 ) return null;
			File _tmpThumbIcon = getThumbFile(fFileList[0], mvList.getDocumentInfo(position).getFile());
			if (!mvList.getDocumentInfo( position ).getThumbFile().getPath().equals(_tmpThumbIcon.getPath())) { // 元ファイルからのキャッシュパスと異なる場合は作り直す
				mvList.getDocumentInfo( position ).getThumbFile().delete();
				mvList.getDocumentInfo( position ).setThumFile(null);
				_bm = createThumbFileforJpg(position);
			} else {
				_bm = decodeThums( fthumFile);
				// A thumbnail that does not decode is forgotten so the next bind requests a new
				// one.
				if( _bm == null ) mvList.getDocumentInfo(position).setThumFile(null);
			}
			return _bm;
		}

		/**
		 * On out-of-memory the code runs the collector, waits 10 ms and tries once more; a second
		 * failure returns null.
		 */
		Bitmap decodeThums( final File thumFile ) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile( thumFile.toString() );
				return bitmap;
			} catch ( final OutOfMemoryError e ) {
				System.gc( );
				// GC後に10ms待ってから再度読み込む
				try {
					Thread.sleep( mn_GC_SLEEP );
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile( thumFile.toString() );
				} catch (final OutOfMemoryError e1) {
				}
				return bitmap;
			}
		}
	}

	private boolean showDiskErrorDialog() {
		boolean bDiskSpace = true;
    	long ldiskRest = FileUtility.GetBaseFolderSpace();
    	// Only a free-space value from 1 to 51199 stops startup; 0 lets it continue.
    	if ((ldiskRest > 0) && (ldiskRest < 51200L)) {
	    	BrInternalErrorDialog diskSpaceErrorDialog = new BrInternalErrorDialog(this, new Exception("STORAGEFULL"), true);
	    	diskSpaceErrorDialog.show( );
	    	bDiskSpace = false;
    	}
    	return bDiskSpace;
	}

	/**
	 * The dialog is kept only through its callbacks: agree opens the guidance screen, whose result
	 * calls onCreateStep2, and cancel calls it directly.
	 */
	private void showTipsDialog(){
		@SuppressWarnings("unused")
		ScanTipsDialog _dialog = new ScanTipsDialog(this, new ScanTipsDialog.Callback(){
			public void onClickAgree(){
				Intent _intent = new Intent(ViewDocListActivity.this, GuidanceActivity.class);
				startActivityForResult(_intent, PH_GUIDANCE_DONE);
			}

			@Override
			public void onClickCancel() {
				onCreateStep2();
			}
		});
	}

	public static void startPdfThumbsCreateSetting( ){
		// Lifts the pause so the thumbnail thread may continue; pairs with each
		// stopPdfThumbsCreateSetting.
		mCreatePDFThumbs.stopPdfThumbsCreateSetting = false;
	}

	/**
	 * Asks the thumbnail thread to pause and waits in 500 ms sleeps until it reports its commit
	 * finished, so callers' database commits do not overlap its own. The calling thread blocks for
	 * that time.
	 */
	public static void stopPdfThumbsCreateSetting( ){
		mCreatePDFThumbs.stopPdfThumbsCreateSetting = true;
		do{
			try {
				Thread.sleep(createPdfThumbsThreadCommitWait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(mCreatePDFThumbs.isPdfThumbsCommitEnd( ) == false);
	}

	/**
	 * Orientation choice is made in ViewSettingActivity and applied here by getOrientationSetting
	 * on the next resume.
	 */
	void showOrientationSetting() {
		Intent intent = new Intent(this, ViewSettingActivity.class);
		intent.putExtra("IntentFlagKey", "IntentFlagValueOrientation");
		startActivity(intent);
	}
}
