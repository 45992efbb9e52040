/*
 * Shows the pages of one stored document in a zoomable page view, with page buttons, a page-jump
 * dialog, setting dialogs and JPEG sharing. onCreate looks the document up by the id passed in the
 * intent, gives its file paths to the view and, for a PDF, registers for page conversion results.
 * onResume reads the document again, applies the saved view preferences and posts the bitmap load
 * to the main thread, which also dismisses the loading dialog. Every page change runs the same
 * unload, load, reset scale, reset translation and draw sequence on the view. It then refreshes
 * the page label and buttons and writes the new page back into the shared document entry.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.EditResultActivity;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * [Description] 画像ビューワ表示処理を実装します
 *
 */

public class ImageViewerActivity extends MaskedActivity implements
		BrEnvironment, PDFToJpgConvert.AsyncResult, Runnable {

	/**
	 * Entry from the app-wide document list. It is replaced on every onResume, so other screens'
	 * changes to that list are seen.
	 */
	DocumentInfo mDocumentInfo;
	/**
	 * Key into the document list. It is 0 when the intent carries no ".extra.docinfokey" extra.
	 */
	long mDocumentId;
	Dialog mAutoOpenSettingDialog;
	Dialog mDirectionSettingDialog;
	boolean mIsAutoOpenable = true;
	boolean mIsTwoPageOddStart;
	Dialog mOrientationSettingDialog;
	Dialog mPageJumpDialog;
	Dialog mScaleSettingDialog;
	Dialog mViewSettingDialog;
	/**
	 * Created in onCreate on the main thread. VisibilityTask and the share thread post through it,
	 * so their UI work runs on the main thread.
	 */
	Handler mHandler;
	/**
	 * Delay in milliseconds before the title and page labels are hidden again.
	 */
	final long mVisibilityInterval = 5000;
	/**
	 * True while a hide timer is pending, so at most one VisibilityTask is scheduled at a time.
	 */
	boolean mIsVisibilityTaskExisted = false;
	/**
	 * True for mPopupTaskInterval ms after an end-of-document toast, to keep the toast from
	 * repeating.
	 */
	boolean mIsPopupTaskExisted = false;
	final long mPopupTaskInterval = 3000;
	/**
	 * Shared between onCreate and onResume. BitmapLoadingThread's posted step dismisses it and
	 * sets it to null, so the next onResume makes a new one.
	 */
	BrProgressDialog mLoadingDialog = null;
	final String mPageSeparator = "/";
	BrProgressDialog mShareDialog = null;
	/**
	 * Page copied by the share thread and read by run() on the main thread to rebuild the same
	 * file name.
	 */
	int mSharePageNum;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		Intent intent = getIntent();
		// The same extra key is used when opening the editing screen, so both screens address the
		// same document entry.
		mDocumentId = intent.getLongExtra(".extra.docinfokey", 0);
		DocumentInfoList docs = BrImageApp.getDInfoListInstance();
		mDocumentInfo = docs.get(mDocumentId);

		List<String> bitmapPaths = getBitmapPaths(mDocumentInfo);
		int currentPageNum = mDocumentInfo.getCurentPage();
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);

		// Both branches give the view the same paths. Only a PDF also subscribes to conversion
		// events, and onResult reloads a page when its conversion result arrives.
		if (mDocumentInfo.isPDF() == true) {
			imageView.setBitmapPaths(bitmapPaths);
			PDFToJpgConvert pdfConvert = BrImageApp.getPDFConvertInstance();
			pdfConvert.addEventListener(this);
		}

		else {
			imageView.setBitmapPaths(bitmapPaths);
		}

		// width adjusted
		imageView.setScaleSetting(PreviewZoomView.sScaleSettingWidthAdjusted);

		imageView.setPageNum(currentPageNum);
		// left to right
		imageView.setDirection(PreviewZoomView.sDirectionRight);

		int pageNum = mDocumentInfo.getPageNumber();
		{
			// With a single page there is nothing to flick to, so flicking is turned off.
			if (1 == pageNum) {
				imageView.setFlickEnable(false);
			}
		}

		mIsAutoOpenable = false;

		// Routes flicks, taps and long presses from the view back into this activity's label,
		// button and dialog updates.
		PreviewCallback callback = new PreviewCallback();
		imageView.setCallback(callback);

		updatePageView();
		updateTitleView();

		// Must exist before any timer or share thread posts to it.
		mHandler = new Handler();

		// Starts the first hide timer, so the labels shown on entry disappear after 5000 ms unless
		// tapped again.
		if (mIsVisibilityTaskExisted == false) {

			mIsVisibilityTaskExisted = true;

			Timer timer = new Timer(true);
			VisibilityTask task = new VisibilityTask();
			timer.schedule(task, mVisibilityInterval);
		}

		updatePageButtonView();

		// onResume runs right after onCreate and finds this dialog non-null, so the same dialog is
		// handed to the first BitmapLoadingThread.
		if (mLoadingDialog == null) {

			mLoadingDialog = new BrProgressDialog(ImageViewerActivity.this);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setMessage(R.string.generic_msg_processing_now);
			mLoadingDialog.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The listener is removed here only when the activity is finishing, and otherwise in
		// onDestroy. A paused but live viewer keeps receiving results.
		if (isFinishing() == true) {
			BrImageApp.getPDFConvertInstance().removeEventListener(this);
		}
	}

	@Override
	public void onDestroy() {
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		// The page shown at the moment of destruction becomes the document's current page, so
		// reopening starts there.
		int page = imageView.getPageNum();
		mDocumentInfo.setCurrentPage(page);

		finalizeBitmap();
		// A viewer destroyed without finishing, as by a turn, takes no more results.
		BrImageApp.getPDFConvertInstance().removeEventListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

		DocumentInfoList documentInfoList = BrImageApp.getDInfoListInstance();
		// Re-reads by id instead of trusting the field, so a changed file list or page count is
		// picked up when returning.
		mDocumentInfo = documentInfoList.get(mDocumentId);
		int pageNum = mDocumentInfo.getPageNumber();
		// A document with no pages is left at once, before any view work.
		if (pageNum <= 0) {
			finish();
			return;
		}

		List<String> bitmapPaths = getBitmapPaths(mDocumentInfo);
		int currentPageNum = mDocumentInfo.getCurentPage();
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);

		// Paths and page are set again before the preferences and the load, so the load below uses
		// the fresh list.
		imageView.setBitmapPaths(bitmapPaths);
		imageView.setPageNum(currentPageNum);

		// The saved preferences override the width-adjusted and left-to-right defaults set in
		// onCreate.
		setupViewSetting();
		updatePageView();
		updateTitleView();
		updatePageButtonView();

		imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);

		if (mLoadingDialog == null) {

			mLoadingDialog = new BrProgressDialog(ImageViewerActivity.this);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setMessage(R.string.generic_msg_processing_now);
			mLoadingDialog.show();
		}

		// The Handler is made here on the main thread, so the thread's posted load runs there too.
		BitmapLoadingThread thread = new BitmapLoadingThread(new Handler(),
				imageView, mLoadingDialog);
		thread.start();
	}

	/**
	 * Keeps the order of getFilePathList and skips entries that are directories. An empty list
	 * gives an empty result.
	 */
	List<String> getBitmapPaths(DocumentInfo docInfo) {

		List<String> bitmapPaths = new ArrayList<String>();
		File[] files = docInfo.getFilePathList();
		for (File file : files) {
			if (file.isDirectory() == false) {
				bitmapPaths.add(file.getPath());
			}
		}

		return bitmapPaths;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewer_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem imageEdit = menu.findItem(R.id.imageEditingMenu);
		MenuItem share = menu.findItem(R.id.shareMenu);

		// Editing and sharing need real files, so both stay disabled until every page file exists.
		if (isAllPageOk() == true) {

			imageEdit.setEnabled(true);
			share.setEnabled(true);
		} else {
			imageEdit.setEnabled(false);
			share.setEnabled(false);
		}

		MenuItem pageJump = menu.findItem(R.id.pageJumpMenu);

		int totalPageNum = mDocumentInfo.getPageNumber();
		// Page jump is disabled only when the document has exactly one page.
		if (totalPageNum != 1) {

			pageJump.setEnabled(true);
		} else {

			pageJump.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns false on the first missing file. An empty file list returns true.
	 */
	boolean isAllPageOk() {
		File[] fileList = mDocumentInfo.getFilePathList();
		for (File file : fileList) {
			if(file.exists() == false) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {

		case R.id.viewSettingMenu: {
			Intent intent = new Intent(this, ViewSettingActivity.class);
			startActivity(intent);
		}
			break;

		case R.id.imageEditingMenu: {
			PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
			// Stores the shown page first, so the editing screen, reading the same shared entry,
			// sees the current page.
			int pageNum = imageView.getPageNum();
			mDocumentInfo.setCurrentPage(pageNum);
			Intent intent = new Intent(this, EditResultActivity.class);
			long dInfoKey = mDocumentInfo.getdInfoID();
			intent.putExtra(".extra.docinfokey", dInfoKey);
			startActivity(intent);
		}
			break;

		case R.id.pageJumpMenu:
			setupPageJumpDialog();
			break;

		case R.id.shareMenu: {

			mShareDialog = new BrProgressDialog(this);
			mShareDialog.setMessage(R.string.generic_msg_processing_now);
			mShareDialog.show();

			// The copy runs off the main thread. The chooser is opened later by run(), once this
			// thread has posted back.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
					int pageNum = imageView.getPageNum();

					File[] fileList = mDocumentInfo.getFilePathList();
					// Page numbers start at 1 while the array starts at 0, so page 1 is
					// fileList[0].
					File file = fileList[pageNum - 1];
					// The page is zero-padded to three digits: page 7 of a document titled "scan"
					// becomes "scan_007.jpg".
					String fileName = String.format("%s_%03d.jpg",
							mDocumentInfo.getDocProperty().getTitleWithoutProhibit(), pageNum);
					String filePath = mExternalTempFolder.getPath()
							+ File.separator + fileName;
					mExternalTempFolder.mkdirs();

					File newFile = new File(filePath);
					// Deletes any earlier copy of the same name, so the copy always starts from an
					// empty target.
					newFile.delete();
					copyFile(file, newFile);
					// run() shares this page, even if another is shown by then.
					mSharePageNum = pageNum;

					// Posts this activity as the Runnable, so run() below executes on the main
					// thread after the copy.
					mHandler.post(ImageViewerActivity.this);
				}
			});

			thread.start();
		}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;

		}

		return ret;
	}

	@Override
	public void run() {

		if (mShareDialog != null) {
			mShareDialog.dismiss();
			mShareDialog = null;
		}

		int pageNum = mSharePageNum;

		// Rebuilds the exact name the share thread used from mSharePageNum. The two format strings
		// must stay identical or the shared file is not the one copied.
		String fileName = String.format("%s_%03d.jpg", mDocumentInfo
				.getDocProperty().getTitleWithoutProhibit(), pageNum);
		String filePath = mExternalTempFolder.getPath() + File.separator
				+ fileName;
		File newFile = new File(filePath);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
		startActivity(Intent.createChooser(intent,
				getString(R.string.scan_share_JPEG_dlg_title)));
	}

	/**
	 * Each call builds a new dialog whose buttons open the orientation, scale or direction dialogs
	 * through ViewSettingClickListener.
	 */
	void setupViewSettingDialog() {
		mViewSettingDialog = new Dialog(this);
		mViewSettingDialog.setContentView(R.layout.viewer_view_setting_dialog);
		mViewSettingDialog.setTitle("View Setting");

		ViewSettingClickListener clickListener = new ViewSettingClickListener();

		Button button = (Button) mViewSettingDialog
				.findViewById(R.id.orientationSettingButton);
		button.setOnClickListener(clickListener);

		button = (Button) mViewSettingDialog
				.findViewById(R.id.scaleSettingButton);
		button.setOnClickListener(clickListener);

		button = (Button) mViewSettingDialog
				.findViewById(R.id.directionSettingButton);
		button.setOnClickListener(clickListener);

		button = (Button) mViewSettingDialog
				.findViewById(R.id.functionSettingButton);
		button.setOnClickListener(clickListener);

		mViewSettingDialog.show();
	}

	void setupDirectionSettingDialog() {
		mDirectionSettingDialog = new Dialog(this);
		mDirectionSettingDialog
				.setContentView(R.layout.viewer_direction_setting_dialog);
		mDirectionSettingDialog.setTitle("Direction Setting");

		DirectionSettingClickListener clickListener = new DirectionSettingClickListener();

		RadioButton button;

		button = (RadioButton) mDirectionSettingDialog
				.findViewById(R.id.directionLeftToRightRadioButton);
		button.setOnClickListener(clickListener);
		button = (RadioButton) mDirectionSettingDialog
				.findViewById(R.id.directionRightToLeftRadioButton);
		button.setOnClickListener(clickListener);

		PreviewZoomView view = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int direction = view.getDirection();
		// sDirectionRight means pages advance left to right. The radio button matching the view's
		// current direction is checked.
		boolean isLeftToRight = direction == PreviewZoomView.sDirectionRight ? true
				: false;

		if (isLeftToRight == true)
			button = (RadioButton) mDirectionSettingDialog
					.findViewById(R.id.directionLeftToRightRadioButton);
		else
			button = (RadioButton) mDirectionSettingDialog
					.findViewById(R.id.directionRightToLeftRadioButton);

		button.setChecked(true);

		mDirectionSettingDialog.show();
	}

	/**
	 * The seek bar is 0-based and pages are 1-based. The label and the OK button convert with +1
	 * and -1.
	 */
	void setupPageJumpDialog() {
		mPageJumpDialog = new Dialog(this);
		mPageJumpDialog.setContentView(R.layout.viewer_page_jump_dialog);
		mPageJumpDialog.setTitle(getString(R.string.generic_function_id_page_jump));

		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int totalPageNum = imageView.getTotalPageNum();
		int currentPageNum = imageView.getPageNum();

		TextView view = (TextView) mPageJumpDialog
				.findViewById(R.id.pageJumpPageView);
		String text = currentPageNum + "" + mPageSeparator + totalPageNum;
		view.setText(text);

		SeekBar seekBar = (SeekBar) mPageJumpDialog
				.findViewById(R.id.pageJumpSeekBar);
		// With 10 pages and page 3 shown, the bar runs 0 to 9 and starts at 2, and the label reads
		// "3/10".
		seekBar.setMax(totalPageNum - 1);
		seekBar.setProgress(currentPageNum - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Recomputes the label from the bar alone, so dragging changes only the text until
				// OK is pressed.
				int currentPageOrAlbumNum = progress + 1;
				int totalPageOrAlbumNum = seekBar.getMax() + 1;

				TextView view = (TextView) mPageJumpDialog
						.findViewById(R.id.pageJumpPageView);
				String text = currentPageOrAlbumNum + "" + mPageSeparator
						+ totalPageOrAlbumNum;
				view.setText(text);

			}
		});

		setupButtonsInPageJumpDialog();

		mPageJumpDialog.show();
	}

	/**
	 * Must run after the layout is set on mPageJumpDialog, because every listener looks its views
	 * up there.
	 */
	void setupButtonsInPageJumpDialog() {

		ImageButton decButton = (ImageButton) mPageJumpDialog
				.findViewById(R.id.pageJumpDecButton);
		decButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SeekBar seekBar = (SeekBar) mPageJumpDialog
						.findViewById(R.id.pageJumpSeekBar);
				int currentPageOrAlbumNum = seekBar.getProgress() + 1;
				int totalPageOrAlbumNum = seekBar.getMax() + 1;

				// Stops at page 1. The inc button below stops at the last page, so the bar never
				// leaves its range.
				if (currentPageOrAlbumNum > 1) {
					--currentPageOrAlbumNum;

					TextView view = (TextView) mPageJumpDialog
							.findViewById(R.id.pageJumpPageView);
					String text = currentPageOrAlbumNum + "" + mPageSeparator
							+ totalPageOrAlbumNum;
					view.setText(text);

					seekBar.setProgress(currentPageOrAlbumNum - 1);
				}
			}
		});

		ImageButton incButton = (ImageButton) mPageJumpDialog
				.findViewById(R.id.pageJumpIncButton);
		incButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SeekBar seekBar = (SeekBar) mPageJumpDialog
						.findViewById(R.id.pageJumpSeekBar);
				int currentPageOrAlbumNum = seekBar.getProgress() + 1;
				int totalPageOrAlbumNum = seekBar.getMax() + 1;

				if (currentPageOrAlbumNum < totalPageOrAlbumNum) {
					++currentPageOrAlbumNum;

					TextView view = (TextView) mPageJumpDialog
							.findViewById(R.id.pageJumpPageView);
					String text = currentPageOrAlbumNum + "" + mPageSeparator
							+ totalPageOrAlbumNum;
					view.setText(text);

					seekBar.setProgress(currentPageOrAlbumNum - 1);
				}
			}
		});

		Button button = (Button) mPageJumpDialog
				.findViewById(R.id.pageJumpOkButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SeekBar seekBar = (SeekBar) mPageJumpDialog
						.findViewById(R.id.pageJumpSeekBar);
				// Converts the 0-based bar position back to a page number for the view.
				int currentPageOrAlbumNum = seekBar.getProgress() + 1;

				PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
				imageView.setPageNum(currentPageOrAlbumNum);

				// The same reload sequence used by the page buttons. Scale and translation are
				// reset, so the new page starts unzoomed and at its origin.
				imageView.unloadBitmap();
				imageView.loadBitmap();
				imageView.initializeScale();
				imageView.initializeTranslation();
				imageView.drawBitmap();

				updatePageView();
				updatePageButtonView();
				// Writes the chosen page into the shared document, like the flick and button
				// paths.
				updateCurrentPage();

				mPageJumpDialog.dismiss();
			}
		});

		button = (Button) mPageJumpDialog
				.findViewById(R.id.pageJumpCancelButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mPageJumpDialog.dismiss();
			}
		});
	}

	/**
	 * Checks the radio button matching the view's current scale setting. An unknown setting leaves
	 * none checked.
	 */
	void setupScaleSettingDialog() {
		mScaleSettingDialog = new Dialog(this);
		mScaleSettingDialog.setContentView(R.layout.viewer_scale_setting_dialog);
		mScaleSettingDialog.setTitle("Set Scale");
		RadioButton full;
		RadioButton widthAdjust;
		RadioButton heightAdjust;
		ScaleSettingClickListener callback = new ScaleSettingClickListener();

		Button button = (Button) mScaleSettingDialog
				.findViewById(R.id.scaleOkButton);
		button.setOnClickListener(callback);

		full = (RadioButton) mScaleSettingDialog
				.findViewById(R.id.scaleFullViewRadioButton);
		widthAdjust = (RadioButton) mScaleSettingDialog
				.findViewById(R.id.scaleWidthAdjustedViewRadioButton);
		heightAdjust = (RadioButton) mScaleSettingDialog
				.findViewById(R.id.scaleHeightAdjustedViewRadioButton);

		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int scaleSet = imageView.getScaleSetting();

		// 1: full, 2: width adjusted, 3: height adjusted
		switch (scaleSet) {
		case PreviewZoomView.sScaleSettingFull:
			full.setChecked(true);
			break;

		case PreviewZoomView.sScaleSettingWidthAdjusted:
			widthAdjust.setChecked(true);
			break;

		case PreviewZoomView.sScaleSettingHeightAdjusted:
			heightAdjust.setChecked(true);
			break;

		default:
			break;
		}

		mScaleSettingDialog.show();
	}

	int getCurrentPageNum() {
		PreviewZoomView view = (PreviewZoomView) findViewById(R.id.previewZoomView);
		return view.getPageNum();
	}

	/**
	 * Each radio button applies its orientation at once on click. The dialog only marks the
	 * orientation requested now.
	 */
	void setupOrientationSettingDialog() {
		mOrientationSettingDialog = new Dialog(this);
		mOrientationSettingDialog
				.setContentView(R.layout.viewer_orientation_setting_dialog);
		mOrientationSettingDialog.setTitle("Set Orientation");

		OrientationSettingClickListener clickListener = new OrientationSettingClickListener();

		RadioButton button;
		button = (RadioButton) mOrientationSettingDialog
				.findViewById(R.id.orientationPortraitRadioButton);
		button.setOnClickListener(clickListener);

		button = (RadioButton) mOrientationSettingDialog
				.findViewById(R.id.orientationLandscapeRadioButton);
		button.setOnClickListener(clickListener);

		button = (RadioButton) mOrientationSettingDialog
				.findViewById(R.id.orientationUnspecifiedRadioButton);
		button.setOnClickListener(clickListener);

		int orientation = getRequestedOrientation();
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

			button = (RadioButton) mOrientationSettingDialog
					.findViewById(R.id.orientationPortraitRadioButton);
			button.setChecked(true);
		}

		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

			button = (RadioButton) mOrientationSettingDialog
					.findViewById(R.id.orientationLandscapeRadioButton);
			button.setChecked(true);
		}

		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {

			button = (RadioButton) mOrientationSettingDialog
					.findViewById(R.id.orientationUnspecifiedRadioButton);
			button.setChecked(true);
		}

		mOrientationSettingDialog.show();
	}

	/**
	 * Shown as "current / total", for example "3 / 10", with spaces unlike the jump dialog's
	 * "3/10".
	 */
	void updatePageView() {
		TextView pageView;
		pageView = (TextView) findViewById(R.id.viewerPageView);

		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int currentPageNum = imageView.getPageNum();
		int totalPageNum = imageView.getTotalPageNum();
		String text = currentPageNum + " / " + totalPageNum;
		pageView.setText(text);
	}

	/**
	 * Matches only the exact default locales for Japan and China, country included, through
	 * Locale.equals.
	 */
	boolean isJapanOrChina() {
		boolean ret = false;
		Locale locales = Locale.getDefault();
		if (Locale.JAPAN.equals(locales) == true
				|| Locale.CHINA.equals(locales) == true) {

			ret = true;
		}

		return ret;
	}

	/**
	 * Shows the title shortened by createAbbreviatedTitle so long titles fit the label.
	 */
	void updateTitleView() {
		String title = mDocumentInfo.getDocProperty().getTitle();
		String abbreviatedTitle = createAbbreviatedTitle(title);

		TextView titleView = (TextView) findViewById(R.id.viewerTitleView);
		titleView.setText(abbreviatedTitle);
	}

	/**
	 * Called on every tap. It shows both labels and starts a hide timer only if none is pending.
	 */
	void updateVisibility() {
		TextView titleView = (TextView) findViewById(R.id.viewerTitleView);
		TextView pageView = (TextView) findViewById(R.id.viewerPageView);

		titleView.setVisibility(View.VISIBLE);
		pageView.setVisibility(View.VISIBLE);

		// A tap while a timer is pending does not extend it, so the labels still hide when the
		// first timer fires.
		if (mIsVisibilityTaskExisted == false) {
			mIsVisibilityTaskExisted = true;

			Timer timer = new Timer(true);
			VisibilityTask task = new VisibilityTask();
			timer.schedule(task, mVisibilityInterval);
		}
	}

	/**
	 * Runs on the Timer's own thread. It only posts to mHandler, and the posted step hides the
	 * labels and clears the flag.
	 */
	class VisibilityTask extends TimerTask {

		@Override
		public void run() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					TextView titleView = (TextView) findViewById(R.id.viewerTitleView);
					TextView pageView = (TextView) findViewById(R.id.viewerPageView);

					titleView.setVisibility(View.GONE);
					pageView.setVisibility(View.GONE);
					mIsVisibilityTaskExisted = false;
				}
			});
		}
	}

	/**
	 * Clearing the flag after mPopupTaskInterval lets the next end-of-document toast show.
	 */
	class PopupTask extends TimerTask {

		@Override
		public void run() {
			mIsPopupTaskExisted = false;

		}
	}

	/**
	 * The name is built from the path's hash, the modification time and the length, so a changed
	 * file maps to a new thumbnail name.
	 */
	File getThumbFile(File imageFile) {

		if (imageFile == null)
			return null;

		File result = new File(String.format(
				"%s/thum_%08x_%08x_%d.thum",
				mExternalThumbcacheTwoPageViewSettingFolder,
				imageFile.getAbsolutePath().hashCode(),
				imageFile.lastModified(), imageFile.length()));

		return result;
	}

	/**
	 * Does nothing when either file is null or no thumbnail bitmap is produced. The bitmap is
	 * recycled right after it is saved.
	 */
	static void saveThumbImage(File thumbFile, File srcimageFile) {
		if (thumbFile == null || srcimageFile == null)
			return;

		Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcimageFile);
		if (_bitmap != null) {
			ImageUtilityEx.savePNG(thumbFile, _bitmap);
			_bitmap.recycle();
		}
	}

	/**
	 * Receives gestures from the view. Flicks past either end show a toast at most once per 3000
	 * ms, and page flicks refresh labels, buttons and the stored page.
	 */
	class PreviewCallback implements PreviewZoomViewCallback {

		@Override
		public void onNextFileFlicked() {

			// The flag is set before the toast, so a second flick within the interval is ignored.
			if (mIsPopupTaskExisted == false) {

				mIsPopupTaskExisted = true;

				// Avoid showing the popup repeatedly in a short time

				Timer timer = new Timer(true);
				PopupTask task = new PopupTask();
				timer.schedule(task, mPopupTaskInterval);

				Toast.makeText(ImageViewerActivity.this,
						getString(R.string.error_last_page_title), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPrevFileFlicked() {

			if (mIsPopupTaskExisted == false) {

				mIsPopupTaskExisted = true;

				// Avoid showing the popup repeatedly in a short time

				Timer timer = new Timer(true);
				PopupTask task = new PopupTask();
				timer.schedule(task, mPopupTaskInterval);

				Toast.makeText(ImageViewerActivity.this,
						getString(R.string.error_first_page_title), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPageFlicked() {
			updatePageView();
			updatePageButtonView();
			updateCurrentPage();
		}

		/**
		 * A long press opens the page-jump dialog only when there is more than one page, matching
		 * the menu rule.
		 */
		@Override
		public void onLongClicked() {

			int totalPageNum = mDocumentInfo.getPageNumber();
			if (totalPageNum != 1) {

				setupPageJumpDialog();
			}
		}

		@Override
		public void onClicked() {
			updateVisibility();
		}
	}

	/**
	 * Applies the chosen orientation at once. The dialog is not dismissed, so another choice can
	 * follow.
	 */
	class OrientationSettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.orientationPortraitRadioButton:

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case R.id.orientationLandscapeRadioButton:

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case R.id.orientationUnspecifiedRadioButton:

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Only the OK button is handled. It reads which radio button is checked and applies that
	 * scale.
	 */
	class ScaleSettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);

			RadioButton full;
			RadioButton widthAdjust;
			RadioButton heightAdjust;

			switch (v.getId()) {
			case R.id.scaleOkButton:
				full = (RadioButton) mScaleSettingDialog
						.findViewById(R.id.scaleFullViewRadioButton);
				widthAdjust = (RadioButton) mScaleSettingDialog
						.findViewById(R.id.scaleWidthAdjustedViewRadioButton);
				heightAdjust = (RadioButton) mScaleSettingDialog
						.findViewById(R.id.scaleHeightAdjustedViewRadioButton);

				boolean isFull = full.isChecked();
				boolean isWidth = widthAdjust.isChecked();
				boolean isHeight = heightAdjust.isChecked();

				// The view is scaled first and then given the matching setting. If nothing is
				// checked, only the redraw below runs.
				if (isFull == true) {
					imageView.setMinScale();
					imageView
							.setScaleSetting(PreviewZoomView.sScaleSettingFull);
				} else if (isWidth == true) {
					imageView.adjustWidth();
					imageView
							.setScaleSetting(PreviewZoomView.sScaleSettingWidthAdjusted);
				} else if (isHeight == true) {
					imageView.adjustHeight();
					imageView
							.setScaleSetting(PreviewZoomView.sScaleSettingHeightAdjusted);
				}

				imageView.drawBitmap();

				mScaleSettingDialog.dismiss();
				// Cleared after dismissal, so the next open builds a fresh dialog.
				mScaleSettingDialog = null;
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Applies the direction at once on click, without closing the dialog.
	 */
	class DirectionSettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			PreviewZoomView view = (PreviewZoomView) findViewById(R.id.previewZoomView);

			switch (v.getId()) {

			case R.id.directionLeftToRightRadioButton:
				view.setDirection(PreviewZoomView.sDirectionRight);
				break;

			case R.id.directionRightToLeftRadioButton:
				view.setDirection(PreviewZoomView.sDirectionLeft);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Opens the dialog matching the button pressed in the view-setting dialog.
	 */
	class ViewSettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.orientationSettingButton:
				setupOrientationSettingDialog();
				break;

			case R.id.scaleSettingButton:
				setupScaleSettingDialog();
				break;

			case R.id.directionSettingButton:
				setupDirectionSettingDialog();
				break;
			}
		}
	}

	/**
	 * Titles of 22 characters or fewer come back as they are. Longer ones keep the first 4 and
	 * last 14 characters around "....", which gives exactly 22.
	 */
	String createAbbreviatedTitle(String title) {
		String ret = new String(title);

		// displayed title length
		int maxDisplayedTitleLength = 22;

		// preceding part of title length
		int maxStartLength = 4;

		// dots
		String dots = "....";

		// ending part of title length
		int maxEndLength = 14;

		// A 30-character title "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234" becomes "ABCD....QRSTUVWXYZ1234".
		if (title.length() > maxDisplayedTitleLength) {

			ret = title.substring(0, maxStartLength);
			ret += dots;
			ret += title.substring(title.length() - maxEndLength,
					title.length());
		}

		return ret;
	}

	/**
	 * Hides the left button on page 1 and the right button on the last page. With a single page
	 * both are hidden.
	 */
	void updatePageButtonView() {
		Button leftButton = (Button) findViewById(R.id.viewerLeftPageButton);
		Button rightButton = (Button) findViewById(R.id.viewerRightPageButton);

		PreviewZoomView previewView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int pageNum = previewView.getPageNum();
		int totalPageNum = previewView.getTotalPageNum();

		if (pageNum == 1) {

			leftButton.setVisibility(View.GONE);
		} else {

			leftButton.setVisibility(View.VISIBLE);
		}

		if (pageNum == totalPageNum) {

			rightButton.setVisibility(View.GONE);
		} else {

			rightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does no loading itself. It only posts the load to the given handler, so the view is touched
	 * on the handler's thread.
	 */
	public class BitmapLoadingThread extends Thread {
		Handler mHandler;
		PreviewZoomView mPreviewZoomView;
		BrProgressDialog mProgressDialog;

		public BitmapLoadingThread(Handler handler,
				PreviewZoomView imagePreviewView, BrProgressDialog dialog) {
			mHandler = handler;
			mPreviewZoomView = imagePreviewView;
			mProgressDialog = dialog;
		}

		@Override
		public void run() {

			// The dialog is dismissed only after the first page is drawn, so the user cannot act
			// on a view that is still empty.
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					mPreviewZoomView.unloadBitmap();
					mPreviewZoomView.loadBitmap();
					mPreviewZoomView.initializeScale();
					mPreviewZoomView.initializeTranslation();
					mPreviewZoomView.drawBitmap();
					mProgressDialog.dismiss();
					// Clears the activity's field, not this thread's own reference, so onResume
					// knows to make a new dialog.
					mLoadingDialog = null;
				}
			});
		}
	}

	/**
	 * Both conversion events trigger the same reload, and only when the event's target is the page
	 * now shown. Results for other pages are ignored until that page is opened.
	 */
	@Override
	public void onResult(int id, int result, int target) {

		if (id == PDFToJpgConvert.EV_GETIMAGE) {

			PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
			int pageNum = imageView.getPageNum();

			if (pageNum == target) {

				imageView.unloadBitmap();
				imageView.loadBitmap();
				imageView.initializeScale();
				imageView.initializeTranslation();
				imageView.drawBitmap();
			}
		}

		else if (id == PDFToJpgConvert.EV_DONE) {

			PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
			int pageNum = imageView.getPageNum();

			if (pageNum == target) {

				imageView.unloadBitmap();
				imageView.loadBitmap();
				imageView.initializeScale();
				imageView.initializeTranslation();
				imageView.drawBitmap();
			}
		}
	}

	/**
	 * Steps back one page. On page 1 it does nothing.
	 */
	public void onClickLeftPageButton(View v) {

		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int currentPageNum = imageView.getPageNum();

		if (currentPageNum > 1) {

			--currentPageNum;
			imageView.setPageNum(currentPageNum);

			imageView.unloadBitmap();
			imageView.loadBitmap();
			imageView.initializeScale();
			imageView.initializeTranslation();
			imageView.drawBitmap();

			updatePageView();
			updatePageButtonView();
			updateCurrentPage();
		}
	}

	/**
	 * Steps forward one page. On the last page it does nothing.
	 */
	public void onClickRightPageButton(View v) {

		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int currentPageNum = imageView.getPageNum();
		int totalPageNum = imageView.getTotalPageNum();

		if (currentPageNum < totalPageNum) {

			++currentPageNum;
			imageView.setPageNum(currentPageNum);

			imageView.unloadBitmap();
			imageView.loadBitmap();
			imageView.initializeScale();
			imageView.initializeTranslation();
			imageView.drawBitmap();

			updatePageView();
			updatePageButtonView();
			updateCurrentPage();
		}
	}

	/**
	 * An IOException is only printed, not rethrown. The caller carries on and still posts the
	 * share step. The channels are closed either way.
	 */
	void copyFile(File src, File dst) {
		try (FileChannel inChannel = new FileInputStream(src).getChannel();
				FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Maps stored preference strings to the view's constants. Missing keys fall back to
	 * unspecified orientation, width adjusted and left to right.
	 */
	void setupViewSetting() {
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);

		SharedPreferences settingPref = getSharedPreferences(
				ViewSettingActivity.sSharedPreferenceName, MODE_PRIVATE);

		// Orientation
		String orientation = settingPref.getString(
				ViewSettingActivity.sOrientationKey,
				ViewSettingActivity.sOrientationUnspecifiedValue);

		// A stored value matching none of the three leaves the requested orientation unchanged.
		if (orientation.equals(ViewSettingActivity.sOrientationPortraitValue)) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation
				.equals(ViewSettingActivity.sOrientationLandscapeValue)) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation
				.equals(ViewSettingActivity.sOrientationUnspecifiedValue)) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Screen Scale
		String scale = settingPref.getString(ViewSettingActivity.sScaleKey,
				ViewSettingActivity.sScaleWidthAdjustedValue);

		// Only width and height adjustment are applied here. Any other stored value keeps the
		// scale setting already on the view.
		if (scale.equals(ViewSettingActivity.sScaleWidthAdjustedValue)) {
			imageView
					.setScaleSetting(PreviewZoomView.sScaleSettingWidthAdjusted);
		} else if (scale.equals(ViewSettingActivity.sScaleHeightAdjustedValue)) {
			imageView
					.setScaleSetting(PreviewZoomView.sScaleSettingHeightAdjusted);
		}

		// Direction
		String direction = settingPref
				.getString(ViewSettingActivity.sDirectionKey,
						ViewSettingActivity.sDirectionLeftToRightValue);

		// The left-to-right preference maps to sDirectionRight, the same mapping the direction
		// dialog uses.
		if (direction.equals(ViewSettingActivity.sDirectionLeftToRightValue)) {
			imageView.setDirection(PreviewZoomView.sDirectionRight);
		} else if (direction
				.equals(ViewSettingActivity.sDirectionRightToLeftValue)) {

			imageView.setDirection(PreviewZoomView.sDirectionLeft);
		}
	}

	/**
	 * Copies the view's page into the shared document after each page change.
	 */
	void updateCurrentPage() {
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		int currentPageNum = imageView.getPageNum();
		mDocumentInfo.setCurrentPage(currentPageNum);
	}

	/**
	 * Called from onDestroy after the current page has been saved, so the page number is read
	 * before the bitmap is released.
	 */
	void finalizeBitmap() {
		PreviewZoomView imageView = (PreviewZoomView) findViewById(R.id.previewZoomView);
		imageView.unloadBitmap();
	}
}
