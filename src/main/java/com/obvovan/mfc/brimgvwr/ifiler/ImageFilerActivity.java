/*
 * Shows the pages of one document as a thumbnail grid, lets the user open a page in the viewer,
 * and lets them select and delete pages. The document comes from the app-wide list, looked up by a
 * key in the launching intent. scan() rebuilds the adapter's ImageInfo list only when the
 * document's modification time changes, and it runs at creation, after the viewer returns, after a
 * delete and on each converter event. A delete runs on DeleteThread, which for a PDF waits on its
 * own monitor until onResult notifies it on EV_DONE, then reports back on the UI thread. isActive
 * and mInternalErrorDialog decide whether converter events are handled at all.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.generic.BrInternalErrorDialog;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.viewer.ImageViewerActivity;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import java.io.File;

public class ImageFilerActivity extends Activity implements PDFToJpgConvert.AsyncResult {
    private final static String TAG = "ImageFilerActivity";
    /**
     * Request code for the viewer; onActivityResult reacts to no other code.
     */
    private final static int RQCODE = 1;

    /**
     * Starting value of mLastModifiedTime, so the first scan() rebuilds the list whenever the
     * document's modification time differs from -1.
     */
    private static int INVALID = -1;

    /**
     * Preference file, key and values read by getOrientationSetting; any stored value other than
     * the portrait or landscape string falls back to unspecified.
     */
    public static String sSharedPreferenceName = "ViewSetting";
    public static String sOrientationKey = "OrientationKey";
    public static String sOrientationPortraitValue = "Portrait";
    public static String sOrientationLandscapeValue = "Landscape";
    public static String sOrientationUnspecifiedValue = "Unspecified";

    private static final IntentFilter INTENT_FILTER = new IntentFilter();
    static {
        INTENT_FILTER.addAction(Intent.ACTION_MEDIA_MOUNTED);
        INTENT_FILTER.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        INTENT_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        INTENT_FILTER.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        INTENT_FILTER.addAction(Intent.ACTION_MEDIA_EJECT);
        INTENT_FILTER.addDataScheme(ContentResolver.SCHEME_FILE);
    }

    private ImageAdapter mAdapter = null;
    private GridView mGridView = null;
    private TextView mSelectPagesTextView = null;
    private View mBtnSelecthalfView = null;
    private View mBtnSelectClearView = null;
    private View mBtnEditorDelete = null;
    private View mBtnEditorCancel = null;
    private View mEditorSepalatorView = null;

    private BrInternalErrorDialog mInternalErrorDialog = null;
    /**
     * Built in onCreate as "%d " plus the localized pages text, then filled with the selected
     * count.
     */
    private String mPagesFormat = null;
    private DocumentInfo mDocumentInfo = null;
    /**
     * Modification time of the document at the last rebuild; scan() skips the work while it is
     * unchanged.
     */
    private long mLastModifiedTime = INVALID;
    private boolean isActive = false;

    /**
     * How long the cancel handler waits in join() after interrupting the delete thread.
     */
    private final int DEL_THREAD_SHUTDOWN_TIME = 1000; // ミリ秒
    /**
     * How long cancelWaitDialog may stay up before cancelWaitDialogDismissRunnable closes it.
     */
    private final int DEL_THREAD_SHUTDOWN_TIME2 = 1000 * 20;
    /**
     * Most recent delete thread. Its UI callback compares itself with this field so only the
     * latest delete closes the dialogs, and the object also serves as the monitor for the wait in
     * waitForDocumentReady and the notify in onResult.
     */
    private Thread executeDeleteThread = null;
    private final Handler mHandler = new Handler();

    /**
     * Last configuration seen, so onConfigurationChanged can tell whether the orientation really
     * flipped.
     */
    private Configuration mRefConfiguration = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // If no document is found for the key, the activity finishes without building views, so
        // every view field stays null; later methods check mAdapter or mGridView for that case.
        long key = getIntent().getLongExtra(".extra.docinfokey", -1);
        mDocumentInfo = BrImageApp.getDInfoListInstance().get(key);

        if (mDocumentInfo == null) {
            Log.w(TAG, "onCreate() EXTRA_DOCINFOKEY@2");
            finish();
        }
        else {
            isActive = true;
            setContentView(R.layout.ifiler_main);
            mGridView = (GridView)findViewById(R.id.ifiler_gridview);
            mBtnSelecthalfView = findViewById(R.id.ifiler_selectarea_btn_selecthalf);
            mBtnSelectClearView = findViewById(R.id.ifiler_selectarea_btn_selectclear);

            mBtnEditorDelete = findViewById(R.id.ifiler_editorbuttons_btn_delete);
            mBtnEditorCancel = findViewById(R.id.ifiler_editorbuttons_btn_cancel);
            mEditorSepalatorView = findViewById(R.id.ifiler_editorbuttons_sepalator);

            // Applies the current dimension resources to the buttons and grid before the first
            // layout.
            mRefConfiguration = getResources().getConfiguration();
            setOrientation(mRefConfiguration);

            mSelectPagesTextView = (TextView)findViewById(R.id.ifiler_select_pages);
            // getText with a "" default, so a missing string still leaves a usable format such as
            // "%d ".
            mPagesFormat = "%d " + (String)getResources().getText(R.string.generic_msg_pages, "");

            mAdapter = new ImageAdapter(this);
            mGridView.setAdapter(mAdapter);
            // The adapter also listens to scrolling, besides supplying the cells.
            mGridView.setOnScrollListener(mAdapter);

            scan();

            mGridView.setOnItemClickListener(mGridViewClickListener);
            mGridView.setOnItemLongClickListener(mGridViewLongClickListener);

            // Only PDFs take part in conversion events. A code other than UNKNOWN from
            // addEventListener means conversion already ended, so the same handling as a real
            // EV_DONE is run at once with that code and page -1.
            if (mDocumentInfo.isPDF()) {
                int rccode = BrImageApp.getPDFConvertInstance().addEventListener(this);
                if (rccode != PDFToJpgConvert.CREATE_JPG_IMAGE_RC_UNKNOWN) {
                    Log.d(TAG, "already done");
                    onResult(PDFToJpgConvert.EV_DONE, rccode, -1);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ifiler_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While selection mode is on, returning false keeps the options menu from opening.
        return isEnableEditFunctions() ? false : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
        case R.id.imageEditingMenu:
            setMultiChoiceMode(true);
            break;
        case R.id.orientationMenu:
            showOrientationSetting();
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * Refreshes the count text, then shows or hides both button areas together with the adapter's
     * mode.
     */
    private void setMultiChoiceMode(boolean newChoiceMode) {
        updateSelectedPages();
        findViewById(R.id.ifiler_selectbuttons_area).setVisibility(newChoiceMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.ifiler_editorbuttons_area).setVisibility(newChoiceMode ? View.VISIBLE : View.GONE);
        mAdapter.setMultiChoiceMode(newChoiceMode);
    }

    private void updateSelectedPages() {
        // With 3 pages chosen, the text reads "3 " followed by the pages word.
        String ss = String.format(mPagesFormat, mAdapter.getSelectedCount());
        mSelectPagesTextView.setText(ss);
    }

    private boolean isEnableEditFunctions() {
        return mDocumentInfo != null && mAdapter != null && mAdapter.getMultiChoiceMode();
    }

    public void onClickEditCancel(View v) {
        if (isEnableEditFunctions()) {
            setMultiChoiceMode(false);
        }
    }

    public void onClickSelectHalf(View v) {
        if (isEnableEditFunctions() && mAdapter != null) {
            mAdapter.setSelectHalf(false);
            updateSelectedPages();
        }
    }

    public void onClickSelectClear(View v) {
        if (isEnableEditFunctions() && mAdapter != null) {
            mAdapter.setSelectAll(false);
            updateSelectedPages();
        }
    }

    public void onClickEditDelete(View v) {
        if (isEnableEditFunctions() && mAdapter != null) {
            // With nothing selected, Delete only leaves selection mode, without asking.
            if (mAdapter.getSelectedCount() < 1) {
                setMultiChoiceMode(false);
            }
            else {
                final Resources RC = getResources();
                // Confirmation step: OK starts the delete, Cancel only closes the dialog and keeps
                // selection mode on.
                final AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle(RC.getText(R.string.error_delete_title));
                ad.setMessage(RC.getText(R.string.error_ifiler_delete_selected_pages_msg));
                ad.setButton(DialogInterface.BUTTON_POSITIVE, RC.getText(R.string.generic_btn_OK),
                        new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        onExecuteDelete();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, RC.getText(R.string.generic_btn_Cansel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ad.dismiss();
                    }
                });
                ad.setCancelable(true);
                ad.show();
            }
        }
    }

    private void onExecuteDelete() {
        // Creates deletingDialog and cancelWaitDialog before the listener below refers to them.
        createNowDeletingDialog();
        // The chosen pages are read from the adapter before setMultiChoiceMode(false) below
        // switches the mode off.
        final Thread th = new DeleteThread(mAdapter.getSelectedPages());
        deletingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Runs on the UI thread when the progress dialog is cancelled: it interrupts the
                // thread and waits at most one second for it to stop.
                synchronized (th) {
                    if (th.isAlive()) {
                        th.interrupt();
                        try {
                            th.join(DEL_THREAD_SHUTDOWN_TIME);
                            if (th.isAlive()) {
                                // If it is still running, cancelWaitDialog (not cancelable) blocks the screen
                                // until the thread's own cleanup closes it or 20 s pass.
                                cancelWaitDialog.show();
                                mHandler.postDelayed(cancelWaitDialogDismissRunnable, DEL_THREAD_SHUTDOWN_TIME2);
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }
                }
            }
        });
        setMultiChoiceMode(false);
        // Set before start(), because run() locks on this field in waitForDocumentReady and its UI
        // callback checks identity against it.
        executeDeleteThread = th;

        deletingDialog.show();
        th.start();
    }

    private ProgressDialog cancelWaitDialog = null;
    /**
     * Posted with the 20 s delay when the thread outlives the cancel join, and removed by
     * DeleteThread's UI callback once the thread finishes.
     */
    private final Runnable cancelWaitDialogDismissRunnable = new Runnable() {
        public void run() {
            if (cancelWaitDialog != null) {
                cancelWaitDialog.dismiss();
            }
        }
    };
    private ProgressDialog deletingDialog = null;

    /**
     * Each dialog is built once and reused for later deletes. The Cancel button calls cancel()
     * rather than dismiss(), so it reaches the same OnCancelListener as the back key, which
     * onExecuteDelete replaces for each new thread.
     */
    private void createNowDeletingDialog() {
        final Resources RC = getResources();

        if (cancelWaitDialog == null) {
            cancelWaitDialog = new ProgressDialog(this);
            cancelWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            cancelWaitDialog.setCancelable(false);
            cancelWaitDialog.setMessage(RC.getText(R.string.generic_msg_processing_now));
        }
        if (deletingDialog == null) {
            deletingDialog = new ProgressDialog(this);
            deletingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            deletingDialog.setCancelable(true);
            deletingDialog.setMessage(RC.getText(R.string.generic_msg_processing_now));
            deletingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, RC.getText(R.string.generic_btn_Cansel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deletingDialog.cancel();
                }
            });
        }
    }


    /**
     * Deletes the given pages off the UI thread, then asks the UI thread to close the dialogs and
     * rescan.
     */
    private class DeleteThread extends Thread {
        private final int[] candidateDeletePagesArray;

        DeleteThread(int[] candidateDeletePagesArray_) {
            super("iFiler.DeleteThread");
            candidateDeletePagesArray = candidateDeletePagesArray_;
        }

        /**
         * Returning from the catch still runs the finally block, so an interrupted delete also
         * clears the cache and posts the UI refresh.
         */
        @Override public void run() {
            try {
                waitForDocumentReady();
                mDocumentInfo.deletePage(candidateDeletePagesArray);
            }
            catch (InterruptedException e) {
                return;
            }
            finally {
                // Runs on the delete thread, whether the pages were deleted or the wait was
                // interrupted.
                if (mAdapter != null) {
                    mAdapter.clearThumbsCache();
                }

                final Thread thread = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A thread from an earlier delete that finishes late leaves the dialogs
                        // and the list alone.
                        if (executeDeleteThread == thread) {
                            // Cancels the 20 s auto-dismiss, since cancelWaitDialog is closed now.
                            mHandler.removeCallbacks(cancelWaitDialogDismissRunnable);
                            deletingDialog.dismiss();
                            cancelWaitDialog.dismiss();
                            // scan() rebuilds only if deletePage changed the document's
                            // modification time; notifyDataSetChanged then redraws the grid.
                            scan();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        /**
         * For a PDF, takes the adapter's last page, and if its file does not exist yet, waits
         * without a timeout until onResult notifies on EV_DONE. An interrupt, from the cancel
         * handler or from onPause while finishing, ends the wait with InterruptedException.
         */
        private void waitForDocumentReady() throws InterruptedException {
            if (mDocumentInfo.isPDF() && mAdapter != null) {
                // 最後のページのファイルができるまで待つ。
                ImageInfo info = mAdapter.getItem(mAdapter.getCount() - 1);
                // Checked under the lock onResult notifies with, so its notify cannot come
                // between the check and the wait.
                synchronized (executeDeleteThread) {
                    if (info != null && info.file.exists() == false) {
                        Log.d(TAG, "waitForDocumentReady wait");
                        executeDeleteThread.wait();
                        Log.d(TAG, "waitForDocumentReady wait end");
                    }
                }
            }
        }
    }


    @Override
    public void onStart() {
        // Lets converter events be handled again after a stop.
        isActive = true;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case RQCODE:
            if (mDocumentInfo != null) {
                // With no pages left the activity finishes, though the rest of this block still
                // runs.
                if (mDocumentInfo.getPageNumber() < 1) {
                    // 全部削除されたときには閉じる
                    finish();
                }
                scan();
                if (mGridView != null) {
                    // Page numbers are 1-based and grid positions 0-based: current page 5 selects
                    // position 4.
                    mGridView.setSelection(mDocumentInfo.getCurentPage() - 1);
                }
                if (mAdapter != null) {
                    if (mGridView != null) {
                        // Reattaches and resumes the adapter that the click listener paused and
                        // detached before opening the viewer.
                        mGridView.setAdapter(mAdapter);
                    }
                    mAdapter.setPause(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter != null) {
                // In selection mode a tap toggles that page; otherwise it opens the page in the
                // viewer.
                if (mAdapter.getMultiChoiceMode()) {
                    mAdapter.setToggleChoice(position, id);
                    updateSelectedPages();
                }
                else {
                    // Position 0 is page 1.
                    mDocumentInfo.setCurrentPage(position + 1);
                    mAdapter.setPause(true);
                    mGridView.setAdapter(null);
                    // Reuses the launching intent, which still holds the document key extra, and
                    // points it at the viewer.
                    Intent _intent = getIntent();
                    _intent.setClass(ImageFilerActivity.this, ImageViewerActivity.class);
                    startActivityForResult(_intent, RQCODE);
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mGridViewLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;
            if (mAdapter != null) {
                // Long press flips selection mode and toggles the pressed item, so entering the
                // mode starts with that page selected.
                setMultiChoiceMode(!mAdapter.getMultiChoiceMode());
                mAdapter.setToggleChoice(position, id);
                updateSelectedPages();
                result = true;
            }
            return result;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // portrait <--> landscape が変わったときだけOrientationを変更する。
        if (mRefConfiguration == null || mRefConfiguration.orientation != newConfig.orientation) {
            // シーク位置の保存
            int position = mGridView.getSelectedItemPosition();
            if (position <= 0) {
                position = mGridView.getFirstVisiblePosition();
            }
            setOrientation(newConfig);
            mGridView.setSelection(position);
        }

        mRefConfiguration = newConfig;
    }

    /**
     * The argument is not read; the dimensions come from resources, which Android resolves for the
     * current configuration, so each orientation can supply its own sizes.
     */
    private void setOrientation(Configuration newConfig) {
        final Resources res = getResources();

        ViewGroup.LayoutParams lp2 = mBtnSelecthalfView.getLayoutParams();
        lp2.width = res.getDimensionPixelSize(R.dimen.ifiler_selectbutton_layout_width);
        lp2.height = res.getDimensionPixelSize(R.dimen.ifiler_selectbutton_layout_height);
        mBtnSelecthalfView.setLayoutParams(lp2);

        lp2 = mBtnSelectClearView.getLayoutParams();
        lp2.width = res.getDimensionPixelSize(R.dimen.ifiler_selectbutton_layout_width);
        lp2.height = res.getDimensionPixelSize(R.dimen.ifiler_selectbutton_layout_height);
        mBtnSelectClearView.setLayoutParams(lp2);

        lp2 = mBtnEditorDelete.getLayoutParams();
        lp2.width = res.getDimensionPixelSize(R.dimen.ifiler_editbutton_layout_width);
        lp2.height = res.getDimensionPixelSize(R.dimen.ifiler_editbutton_layout_height);
        mBtnEditorDelete.setLayoutParams(lp2);

        lp2 = mBtnEditorCancel.getLayoutParams();
        lp2.width = res.getDimensionPixelSize(R.dimen.ifiler_editbutton_layout_width);
        lp2.height = res.getDimensionPixelSize(R.dimen.ifiler_editbutton_layout_height);
        mBtnEditorCancel.setLayoutParams(lp2);

        lp2 = mEditorSepalatorView.getLayoutParams();
        lp2.width = res.getDimensionPixelSize(R.dimen.ifiler_editbutton_sepalator_layout_width);
        // The separator takes the full height of its parent; only its width comes from resources.
        lp2.height = LinearLayout.LayoutParams.FILL_PARENT;
        mEditorSepalatorView.setLayoutParams(lp2);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mGridView.getLayoutParams();
        lp.topMargin = res.getDimensionPixelOffset(R.dimen.ifiler_gridview_paddingTop);
        lp.leftMargin = res.getDimensionPixelOffset(R.dimen.ifiler_gridview_paddingLeft);
        lp.rightMargin =  res.getDimensionPixelOffset(R.dimen.ifiler_gridview_paddingRight);
        lp.bottomMargin = res.getDimensionPixelOffset(R.dimen.ifiler_gridview_paddingBottom);
        mGridView.setLayoutParams(lp);
        mGridView.setColumnWidth(res.getDimensionPixelSize(R.dimen.ifiler_gridview_columnWidth));
        mGridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.ifiler_gridview_verticalSpacing));
    }

    /**
     * Turns each page file into an ImageInfo with a 1-based id, the file's own modification time
     * and a JPEG type: 3 files give ids 1, 2 and 3. A null list leaves the adapter unchanged,
     * while an empty one finishes the activity.
     */
    private void scan() {
        if (mAdapter != null && mDocumentInfo != null) {
            if (mLastModifiedTime != mDocumentInfo.getLastModified()) {
                mLastModifiedTime = mDocumentInfo.getLastModified();
                File[] flist = mDocumentInfo.getFilePathList();
                if (flist != null) {
                    ImageInfo[] iinfo = new ImageInfo[flist.length];
                    for (int cnt=0; cnt < iinfo.length; cnt++) {
                        File ff = flist[cnt];
                        iinfo[cnt] = new ImageInfo(cnt + 1, ff, ff.lastModified(), "image/jpeg");
                    }
                    mAdapter.setInfo(iinfo);
                    if (iinfo.length < 1) {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // Read on every resume, so a choice made in the settings screen takes effect on return.
        getOrientationSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While false, onResult ignores converter events; onStart and onResume set it back.
        isActive = false;
        // Teardown only when leaving for good: unregister from the shared converter, stop the
        // adapter, and interrupt a running delete, which also wakes it from its wait.
        if (isFinishing()) {
            BrImageApp.getPDFConvertInstance().removeEventListener(this);
            if (mAdapter != null) {
                mAdapter.shutdown();
            }
            if (executeDeleteThread != null && executeDeleteThread.isAlive()) {
                executeDeleteThread.interrupt();
            }
        }
    }

    /**
     * Once an error dialog has been shown the field stays set, so all later converter events are
     * ignored.
     */
    boolean isOkExecuteOnResult() {
        return isActive && mGridView != null && mAdapter != null && mInternalErrorDialog == null;
    }

    @Override
    public void onResult(int event, int resultCode, int nPage) {
        Log.d(TAG, "onResult(event=" + event + ",page=" + nPage);
        if (isOkExecuteOnResult()) {
            // For done and image events the two error codes show a dialog and stop; every other
            // event or code rescans and refreshes the thumbnails.
            if (event == PDFToJpgConvert.EV_DONE || event == PDFToJpgConvert.EV_GETIMAGE) {
                if (resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED) {
                    mInternalErrorDialog = new BrInternalErrorDialog(this, new Exception("PDFUNSUPPORTFORMAT"), true, null);
                    mInternalErrorDialog.show();
                    return;
                }
                if (resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR) {
                    mInternalErrorDialog = new BrInternalErrorDialog(this, null, true, null);
                    mInternalErrorDialog.show();
                    return;
                }
            }
            scan();
            mAdapter.notifyImageSetChanged();
            // Wakes a delete thread waiting for the last page file. If none is waiting the notify
            // has no effect, and a later delete sees the file already present.
            if (event == PDFToJpgConvert.EV_DONE && executeDeleteThread != null) {
                synchronized (executeDeleteThread) {
                    executeDeleteThread.notify();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In selection mode the back key leaves the mode and is consumed instead of closing the
        // activity.
        if(isEnableEditFunctions() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setMultiChoiceMode(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    void getOrientationSetting() {
        final SharedPreferences prefs = getSharedPreferences(sSharedPreferenceName, Activity.MODE_PRIVATE);
        final String value = prefs.getString(sOrientationKey, sOrientationUnspecifiedValue);
        if (value.equals(sOrientationPortraitValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (value.equals(sOrientationLandscapeValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (value.equals(sOrientationUnspecifiedValue)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    void showOrientationSetting() {
        // Starts the settings screen without a result; the new orientation is applied in onResume.
        final Intent intent = new Intent(this, ViewSettingActivity.class);
        intent.putExtra("IntentFlagKey", "IntentFlagValueOrientation");
        startActivity(intent);

    }
}
