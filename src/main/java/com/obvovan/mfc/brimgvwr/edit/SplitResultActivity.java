/*
 * Shows the two pages a split will separate, with the current page of a document on the left and
 * the next page on the right, plus their page numbers and the document title, and runs the split
 * once the user confirms it. onCreate reads the document key from the launching intent and looks
 * the DocumentInfo up in the application-wide list, then fills the views. onConfigurationChanged
 * fills them again on a fresh layout. The OK button checks free space, asks for confirmation,
 * shows a progress dialog and starts a SplitResult, passing this activity's handler and this
 * activity. run() then closes the dialog and the screen.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.BrAlertDialog;
import com.obvovan.mfc.brimgvwr.generic.BrInternalErrorDialog;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.FileUtility;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;
import com.obvovan.mfc.brimgvwr.viewer.PreviewZoomView;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分割画面のActivity。
 */
public class SplitResultActivity extends MaskedActivity implements Runnable, BrEnvironment {
    static final String mSTRING_UNDERBAR = "_";
    /**
     * Fixed suffixes that appear only in the confirmation message; the numbering helpers build
     * file names from M_S_ADD_TITLE_ARGUMENT instead.
     */
    public final static String M_S_ADD_TITLE_ARGUMENT_1 = "(1)"; ///< 表示メッセージ
    DocumentInfo mDocumentInfo;               ///< DocumentInfo
    public final static String M_S_ADD_TITLE_ARGUMENT_2 = "(2)"; ///< 表示メッセージ
    /**
     * Format for the numbered suffix: with 3 it yields "(3)", which goes between the title and any
     * extension when the helpers look for free names.
     */
    public final static String M_S_ADD_TITLE_ARGUMENT = "(%d)"; ///< 表示メッセージ

    /**
     * First-half suffix number. It stays 0 until checkSplitNumber runs, and OK passes it to
     * SplitResult as it is.
     */
    int mnArgDocBeforeSplitPage=0;  ///< Page分割（前半）ドキュメント番号 int型ドキュメント番号変数。
    /**
     * After a numbering pass this is always greater than mnArgDocBeforeSplitPage, because its
     * search starts one above it.
     */
    int mnArgDocAfterSplitPage=0;   ///< Page分割（後半）ドキュメント番号 int型ドキュメント番号変数。
    Bitmap mLeftBitmap;                  ///< 左のImageViewのBitmap
    Bitmap mRightBitmap;                 ///< 右のImageViewのBitmap
    BrAlertDialog mbrmes = null;  ///< ダイアログ

    /**
     * Key of the document in the application's DocumentInfoList; it is 0 when the intent carries
     * no such extra.
     */
    long mnlDocInfoID = 0;        ///< mDocInfoID

    SplitResult msplitResult = null;          ///< 分割結果インスタンス
    /**
     * Created on the thread that builds the activity and handed to SplitResult together with this
     * activity, which is a Runnable.
     */
    Handler mhandler = new Handler();         ///< ハンドラ
    /**
     * Set only in the confirmation callback when a split starts; run() dismisses it and clears it.
     */
    BrProgressDialog brdlg = null;    ///< ProgressDialog

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splitter);

        // Reads the viewer's saved orientation setting and requests it for this screen before any
        // view is filled.
        setupOrientationSetting();

        // put back recorded values in instance object
        Intent intent = getIntent();
        mnlDocInfoID = intent.getLongExtra(".extra.docinfokey", 0);

        //DOCInfoListから
        DocumentInfoList documentInfoList = BrImageApp.getDInfoListInstance();
        // setupBitmap reads pages from this shared DocumentInfo, so its current page must be at
        // least 1 and must not be the last page.
        mDocumentInfo = documentInfoList.get(mnlDocInfoID);

        setupBitmap();
        setupPageView();
        setupFileNameView();

        // add listener
        SplitButtonClickListener listener = new SplitButtonClickListener();
        Button brsplit = (Button)findViewById(R.id.splitterOkButton);
        brsplit.setOnClickListener(listener);

        Button brcncl = (Button)findViewById(R.id.splitterCancelButton);
        brcncl.setOnClickListener(listener);
    }

    @Override
    public void onDestroy()
    {
        // Runs before super.onDestroy, so findViewById can still reach both preview views.
        finalizeBitmap();
        super.onDestroy();
    }

    /**
     * ImageViewのBitmapを設定する。
     */
    public void setupBitmap()
    {
        // The current page is 1-based: for page 3 the code reads indices 2 and 3 of the file list,
        // so the left view shows page 3 and the right view shows page 4.
        int currentPageNum = mDocumentInfo.getCurentPage();
        File[] fileList = mDocumentInfo.getFilePathList();
        File leftFile = fileList[currentPageNum - 1];
        File rightFile = fileList[currentPageNum - 1 + 1];

        List<String> leftPathList = new ArrayList<String>();
        leftPathList.add(leftFile.getPath());

        PreviewZoomView leftView = (PreviewZoomView)findViewById(R.id.splitterLeftImageView);
        // Each view gets a single path with zoom, flick and dithering turned off. The bitmap is
        // unloaded, loaded, scale and translation are reset, and then it is drawn; the right view
        // repeats the same steps.
        leftView.setSmallLoadingMode(true);
        leftView.setBitmapPaths(leftPathList);
        leftView.setZoomEnable(false);
        leftView.setFlickEnable(false);
        leftView.setDitherMode(false);
        leftView.unloadBitmap();
        leftView.loadBitmap();
        leftView.initializeScale();
        leftView.initializeTranslation();
        leftView.drawBitmap();

        List<String> rightPathList = new ArrayList<String>();
        rightPathList.add(rightFile.getPath());

        PreviewZoomView rightView = (PreviewZoomView)findViewById(R.id.splitterRightImageView);
        rightView.setSmallLoadingMode(true);
        rightView.setBitmapPaths(rightPathList);
        rightView.setZoomEnable(false);
        rightView.setFlickEnable(false);
        rightView.setDitherMode(false);
        rightView.unloadBitmap();
        rightView.loadBitmap();
        rightView.initializeScale();
        rightView.initializeTranslation();
        rightView.drawBitmap();
    }

    /**
     * ImageViewのPage数を設定する。
     */
    public void setupPageView()
    {
        int currentPageNum = mDocumentInfo.getCurentPage();

        TextView leftPageView = (TextView)findViewById(R.id.splitterLeftPageView);
        TextView rightPageView = (TextView)findViewById(R.id.splitterRightPageView);

        // Matches setupBitmap: the left label shows the current page number and the right label
        // shows that number plus one.
        leftPageView.setText(String.valueOf(currentPageNum));
        rightPageView.setText(String.valueOf(currentPageNum + 1));
    }

    /**
     * 領域のTitleを設定する。
     */
    public void setupFileNameView()
    {
        // Shows the title as stored, while the numbering helpers build names from
        // getTitleWithoutProhibit.
        String fileName = mDocumentInfo.getDocProperty().getTitle();

        TextView fileNameView = (TextView)findViewById(R.id.splitterFileNameView);
        fileNameView.setText(fileName);
    }

    /**
     * ディスク容量がファイルサイズ以上かどうかの判定を行う。
     *
     * ファイルシステムが提供している空き容量以内かどうかの判定とする。
     *
     * @param doc 対象となる選択ファイル
     */
    boolean checkDiskSpaceLargerThanFileSize(DocumentInfo doc) {
        boolean bCheck = true;
        long lFileSize = 0;             //単位はKByte
        long diskRest = 0;

        // Integer division truncates to whole KB, so 1,500 bytes count as 1 and anything under
        // 1,024 bytes counts as 0. The result is compared directly with GetBaseFolderSpace, so
        // both values must be in the same unit.
        lFileSize = ( doc.getFile().length() /1024 );

        diskRest = FileUtility.GetBaseFolderSpace();

        // Equal values pass; only a file strictly larger than the reported space fails the check.
        if ( lFileSize > diskRest ){
            bCheck = false;
        }
        return bCheck;
    }

    /**
     * PDF、JPEGに合わせて同じファイル名ができないようにする。
     *
     * 例えば Taro_Home_WebScan(1).pdf、Taro_Home_WebScan(1).jpgができないようにする。
     */
    void checkSplitNumber(DocumentInfo doc){
        // PDFs are checked against .pdf files and other documents against extensionless names,
        // both in the folder that holds the document's file.
        if (doc.isPDF()) {
            checkSplitNumberForPDF(doc);
        } else {
            checkSplitNumberForJpg(doc);
        }
    }

    /**
     * PDFに合わせて、ドキュメント番号を作る。
     */
    void checkSplitNumberForPDF(DocumentInfo doc){
        File fPdfFile = doc.getFile();

        //ドキュメント番号+ファイル名が、同名ファイルがあるため、既にあるドキュメント番号を＋された数値になる。
        mnArgDocBeforeSplitPage = 0;
        File fSplitFileBeforeSplitPage = null;
        // Counts up from 1 until the candidate name is free: if Title(1).pdf and Title(2).pdf
        // exist, the first half gets 3. A non-empty category is added in front with an underscore,
        // as in Cat_Title(3).pdf.
        do{
            mnArgDocBeforeSplitPage++;
            String fSplitFilePathBeforeSplitPage = fPdfFile.getParent() + File.separator;
            if( doc.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
                fSplitFilePathBeforeSplitPage += doc.getDocProperty().getCategoryWithoutProhibit() + "_";
            }
            fSplitFilePathBeforeSplitPage += doc.getDocProperty().getTitleWithoutProhibit()
                    + String.format(M_S_ADD_TITLE_ARGUMENT, mnArgDocBeforeSplitPage)
                    + ".pdf";
            fSplitFileBeforeSplitPage = new File(fSplitFilePathBeforeSplitPage);
        }while(fSplitFileBeforeSplitPage.exists());

        // The second search starts one above the first half's number, so the two numbers never
        // match: after 3 it tries 4, and if Title(4).pdf exists it takes 5.
        mnArgDocAfterSplitPage = mnArgDocBeforeSplitPage;
        File fSplitFileAfterSplitPage = null;
        //後半を作成する
        do{
            mnArgDocAfterSplitPage++;
            String fSplitFilePathAfterSplitPage = fPdfFile.getParent() + File.separator;
            if( doc.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
                fSplitFilePathAfterSplitPage += doc.getDocProperty().getCategoryWithoutProhibit() + "_";
            }
            fSplitFilePathAfterSplitPage += doc.getDocProperty().getTitleWithoutProhibit()
                    + String.format(M_S_ADD_TITLE_ARGUMENT, mnArgDocAfterSplitPage)
                    + ".pdf";
            fSplitFileAfterSplitPage = new File(fSplitFilePathAfterSplitPage);
        }while(fSplitFileAfterSplitPage.exists());
    }

    /**
     * JPEGに合わせて、ドキュメント番号を作る。
     */
    void checkSplitNumberForJpg(DocumentInfo doc){
        // Folder that holds the document's file; the candidates are entries inside it named
        // [category_]title(n) with no extension.
        File fJPGFile = doc.getFile().getParentFile();

        //ドキュメント番号+ファイル名が、同名ファイルがあるため、既にあるドキュメント番号を＋された数値になる。
        mnArgDocBeforeSplitPage = 0;
        File fSplitFolderBeforeSplitPage = null;
        // Same search as the PDF variant, but it only tests paths without an extension, so an
        // existing entry Title(1) gives the first half 2.
        do{
            mnArgDocBeforeSplitPage++;
            String fSplitFolderPathBeforeSplitPage = fJPGFile.getPath() + File.separator;
            if( doc.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
                fSplitFolderPathBeforeSplitPage += doc.getDocProperty().getCategoryWithoutProhibit() + "_";
            }
            fSplitFolderPathBeforeSplitPage += doc.getDocProperty().getTitleWithoutProhibit()
                    + String.format(M_S_ADD_TITLE_ARGUMENT, mnArgDocBeforeSplitPage);
            fSplitFolderBeforeSplitPage = new File(fSplitFolderPathBeforeSplitPage);
        }while(fSplitFolderBeforeSplitPage.exists());

        mnArgDocAfterSplitPage = mnArgDocBeforeSplitPage;
        File fSplitFolderAfterSplitPage = null;
        //後半を作成する
        do{
            mnArgDocAfterSplitPage++;
            String fSplitFolderPathAfterSplitPage = fJPGFile.getPath() + File.separator;
            if( doc.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
                fSplitFolderPathAfterSplitPage += doc.getDocProperty().getCategoryWithoutProhibit() + "_";
            }
            fSplitFolderPathAfterSplitPage += doc.getDocProperty().getTitleWithoutProhibit()
                    + String.format(M_S_ADD_TITLE_ARGUMENT, mnArgDocAfterSplitPage);
            fSplitFolderAfterSplitPage = new File(fSplitFolderPathAfterSplitPage);
        }while(fSplitFolderAfterSplitPage.exists());
    }

    /**
     * Handlerから呼ばれたときの処理
     */
    public void run()
    {
        // brdlg is set only after the user confirms a split, so a call without a dialog just
        // finishes the activity.
        if (brdlg != null)
        {
            brdlg.dismiss();
            brdlg = null;
        }

        // Drops the reference to the finished split before the activity closes.
        msplitResult = null;

        finish();
    }

    //回転時の処理
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        
        // Bitmaps are released before setContentView because finalizeBitmap finds the views by id
        // in the current layout, and those views are gone once the layout is replaced.
        finalizeBitmap();
        
        setContentView(R.layout.splitter);

        // The new layout brings fresh views, so the images, labels and both button listeners must
        // be set again, as in onCreate.
        setupBitmap();
        setupPageView();
        setupFileNameView();

        SplitButtonClickListener listener = new SplitButtonClickListener();
        Button brsplit = (Button)findViewById(R.id.splitterOkButton);
        brsplit.setOnClickListener(listener);

        Button brcncl = (Button)findViewById(R.id.splitterCancelButton);
        brcncl.setOnClickListener(listener);
    }

    /**
     * Bitmapを破棄する。
     */
    void finalizeBitmap()
    {
        PreviewZoomView leftView = (PreviewZoomView)findViewById(R.id.splitterLeftImageView);
        leftView.unloadBitmap();

        PreviewZoomView rightView = (PreviewZoomView)findViewById(R.id.splitterRightImageView);
        rightView.unloadBitmap();
    }

    /**
     * 設定を読み込み、画面の向きを設定する。
     */
    void setupOrientationSetting()
    {
        // A missing key falls back to unspecified; a stored value that matches none of the three
        // leaves the requested orientation unchanged.
        SharedPreferences preference =
            this.getSharedPreferences(
                ViewSettingActivity.sSharedPreferenceName,
                MODE_PRIVATE);

        // get saved settings if exist
        String value =
            preference.getString(
                ViewSettingActivity.sOrientationKey,
                ViewSettingActivity.sOrientationUnspecifiedValue);

        if(value.equals(ViewSettingActivity.sOrientationPortraitValue)){
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(value.equals(ViewSettingActivity.sOrientationLandscapeValue)){
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(value.equals(ViewSettingActivity.sOrientationUnspecifiedValue)){
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    //ボタン動作関連（OKボタン、キャンセルボタン）
    class SplitButtonClickListener implements View.OnClickListener
    {
        /**
         * OKボタン押下で分割、キャンセルボタン押下でActivityを終了する。
         *
         * @param view View
         */
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.splitterOkButton:
                    // Free space is checked before any confirmation; on failure an error dialog is
                    // shown and no split starts.
                    if (!checkDiskSpaceLargerThanFileSize(mDocumentInfo)) {
                        // 空き容量不足
                        BrInternalErrorDialog errorDiskFullDialog = new BrInternalErrorDialog(SplitResultActivity.this, new Exception("STORAGEFULL"), true);
                        errorDiskFullDialog.show();
                        break;
                    }
                    String szMsg = new String();
                    // Fills the confirmation text with the title plus the fixed (1) and (2)
                    // suffixes.
                    szMsg = getString(R.string.dialog_msg_split_after,
                                      mDocumentInfo.getDocProperty().getTitle() + M_S_ADD_TITLE_ARGUMENT_1,
                                      mDocumentInfo.getDocProperty().getTitle() + M_S_ADD_TITLE_ARGUMENT_2);

                    mbrmes = new BrAlertDialog(SplitResultActivity.this,
                                                                R.string.generic_function_id_split,
                                                                szMsg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                // Runs only after the user confirms. The progress dialog is shown
                                // first, then SplitResult receives the handler, this activity
                                // twice, the document key and the current page, and then the two
                                // suffix numbers before start().
                                brdlg = new BrProgressDialog(SplitResultActivity.this);
                                brdlg.setMessage(R.string.generic_msg_processing_now);
                                brdlg.show();

                                msplitResult = new SplitResult(mhandler, SplitResultActivity.this, mnlDocInfoID,
                                                               mDocumentInfo.getCurentPage(), SplitResultActivity.this);
                                msplitResult.setSplitPage(mnArgDocBeforeSplitPage, mnArgDocAfterSplitPage);
                                msplitResult.start();
                            }
                        });

                    mbrmes.addCancelButton();
                    mbrmes.show();
                    break;
                case R.id.splitterCancelButton:
                    // Cancel closes the screen without splitting.
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
