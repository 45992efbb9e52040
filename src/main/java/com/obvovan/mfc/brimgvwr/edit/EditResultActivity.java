/*
 * Shows one page of a stored document at a time and lets the user rotate, delete or split pages,
 * writing each change to the page image, the document's setting file and the database. onResume
 * fetches the document from the shared list, builds the page path list and starts a thread that
 * draws the current page. That thread then posts button updates, and the dismissal of the loading
 * dialog shown by onCreate, back to the main thread. Rotation rewrites the EXIF orientation tag of
 * the page image. Deletion and rotation each set a fresh BrSQLiteExec on the document and commit
 * it after the file work. The cached thumbnail is built from page 1's image and is rebuilt after
 * page 1 is rotated.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.BrAlertDialog;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;
import com.obvovan.mfc.brimgvwr.viewer.PreviewZoomView;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditResultActivity extends MaskedActivity implements BrEnvironment {
  
  /**
   * Thumbnail cache name: the folder, the original file's absolute-path hash and last-modified
   * time in hex, and its length in decimal. For example, hash 0x1a2b, time 0x3c4d and length 512
   * give thum_00001a2b_00003c4d_512.thum, so any change to the original's time or size changes the
   * name.
   */
  private static final String ms_THUM_FILE_FORMAT = "%s/thum_%08x_%08x_%d.thum";
  /**
   * 1-based number of the page on screen; its entry in mBitmapPaths is at index mCurrentPageNum -
   * 1.
   */
  int mCurrentPageNum = 1;
  long mDocumentId;
  /**
   * Image path of each page in page order; rebuilt from mDocumentInfo on every resume and after a
   * delete.
   */
  List<String> mBitmapPaths = new ArrayList<String>();
  DocumentInfo mDocumentInfo;
  BrProgressDialog mLoadingDialog = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {    
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.vieweditor);

    setupOrientationSetting();
    // Intent parameter
    mDocumentId = getIntent().getLongExtra(".extra.docinfokey", 0);

    // buttons
    EditButtonClickListener editListener = new EditButtonClickListener();
    ImageButton cutButton = (ImageButton) findViewById(R.id.viewEditorCutButton);
    cutButton.setOnClickListener(editListener);
    ImageButton deleteButton = (ImageButton) findViewById(R.id.viewEditorDeleteButton);
    deleteButton.setOnClickListener(editListener);  
    ImageButton leftRotateButton = (ImageButton) findViewById(R.id.viewEditorLeftRotateButton);
    leftRotateButton.setOnClickListener(editListener); 
    ImageButton rightRotateButton = (ImageButton) findViewById(R.id.viewEditorRightRotateButton);
    rightRotateButton.setOnClickListener(editListener);

    PageButtonClickListener pageListener = new PageButtonClickListener();
    Button leftPageButton = (Button) findViewById(R.id.viewEditorLeftPageButton);
    leftPageButton.setOnClickListener(pageListener);
    Button rightPageButton = (Button) findViewById(R.id.viewEditorRightPageButton);
    rightPageButton.setOnClickListener(pageListener);

    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
    previewZoomView.setZoomEnable(false);
    previewZoomView.setFlickEnable(false);

    mLoadingDialog = new BrProgressDialog(this);
    mLoadingDialog.setCancelable(false);
    mLoadingDialog.setMessage(R.string.generic_msg_processing_now);
    // Not cancelable by the user; it stays up until BitmapLoadingThread posts its dismiss after
    // the first draw.
    mLoadingDialog.show();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    DocumentInfoList documentInfoList = BrImageApp.getDInfoListInstance();
    // Runs on every resume, so the page list and current page come from the shared document list
    // each time the screen returns.
    mDocumentInfo = documentInfoList.get(mDocumentId);
    mBitmapPaths = getBitmapPaths(mDocumentInfo);
    mCurrentPageNum = mDocumentInfo.getCurentPage();
    
    // The Handler is created here on the main thread, so the work the thread posts through it runs
    // on the UI thread.
    BitmapLoadingThread thread = new BitmapLoadingThread(new Handler());
    thread.start();

    updateTitleView();
  }

  @Override
  public void onDestroy() {
    // Frees the preview's bitmap before the activity is torn down.
    finalizeBitmap();
    super.onDestroy();
  }

  /**
   * Keeps the order of getFilePathList and drops directories; a document with no files gives an
   * empty list.
   */
  List<String> getBitmapPaths(DocumentInfo documentInfo) {
    List<String> paths = new ArrayList<String>();
    
    File[] files = documentInfo.getFilePathList();
    for(File file : files) {
      if (file.isDirectory()) {
        // nop
      }
      else {
        paths.add(file.getPath());
      }
    }
    
    return paths;
  }

  /**
   * Creates the thumbnail file if it is absent, then overwrites it with a PNG thumbnail of
   * fImageFile, named from fOrgnlFile. A failure to create the file only prints a stack trace, and
   * the path is returned either way.
   */
  String createThumFile(File fImageFile, File fOrgnlFile) {

    File fthumFile = getCachedInfoFile(fImageFile, fOrgnlFile);

    if (!fthumFile.exists()) {
      try {
        // create thum file
        fthumFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    saveThumbImage(fthumFile, fImageFile);
    return fthumFile.getPath();
  }

  private File getCachedInfoFile(File file, File fOrgnFile) {
    return new File(String.format(ms_THUM_FILE_FORMAT, mExternalThumbcacheFolder,
        fOrgnFile.getAbsolutePath().hashCode(),
        fOrgnFile.lastModified(),
        fOrgnFile.length()));
  }

  /**
   * Does nothing when either file is null or no thumbnail bitmap can be made; the bitmap is
   * recycled right after saving to free its memory.
   */
  static void saveThumbImage(File saveThumbFile, File srcImageFile) {
    if (null != saveThumbFile && null != srcImageFile) {
      Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcImageFile);
      if (null != _bitmap) {
        ImageUtilityEx.savePNG(saveThumbFile, _bitmap);
        _bitmap.recycle();
      }
    }
  }

  /**
   * Both branches rebuild the thumbnail from the first page's image and clear the stored thumb
   * before setting the new path; only the first branch deletes the existing thumbnail file.
   */
  void updateThumFile() {
    
    if(mDocumentInfo.getThumbFile()!=null&&mDocumentInfo.getThumbFile().exists()){
      mDocumentInfo.getThumbFile().delete();
      mDocumentInfo.setThumFile(null);
      String sThumFile = createThumFile(mDocumentInfo.getFilePathList()[0],mDocumentInfo.getFile());
      mDocumentInfo.setThumFile(sThumFile);
    }else {
      mDocumentInfo.setThumFile(null);
      String sThumFile = createThumFile(mDocumentInfo.getFilePathList()[0],mDocumentInfo.getFile());
      mDocumentInfo.setThumFile(sThumFile);
    }
  }

  /**
   * The path list and page number must be set before loadBitmap so that it loads the current page;
   * scale and translation are then reset, so each page starts at its initial scale and position.
   */
  void drawBitmap() {
    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
    previewZoomView.setBitmapPaths(mBitmapPaths);
    previewZoomView.setPageNum(mCurrentPageNum);
    previewZoomView.unloadBitmap();
    previewZoomView.loadBitmap();
    previewZoomView.initializeScale();
    previewZoomView.initializeTranslation();
    previewZoomView.drawBitmap();
  }

  /**
   * Turns the page on screen 90 degrees clockwise by changing only its EXIF orientation tag: 1 or
   * 0 becomes 6, 6 becomes 3, 3 becomes 8 and 8 becomes 1, and any other value becomes 1. The page
   * number comes from the preview, not from mCurrentPageNum.
   */
  void rotateToRight() {
    
    BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();
    // The document makes its database writes through this executor. It is committed only after the
    // tag, the times, the thumbnail and the setting file are all done, and rolled back on an
    // IOException.
    mDocumentInfo.setSqlExec(mBrSQLiteExec);
    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
    int pageNum = previewZoomView.getPageNum();
    String path = mBitmapPaths.get(pageNum - 1);
    try {
      ExifInterface ei = new ExifInterface(path);
      String value = ei.getAttribute("Orientation");
      // Before API 24 an image without the tag gives null; it counts as 0, as later APIs give.
      int intValue = value == null ? 0 : Integer.parseInt(value);
      int resultValue = 1;
      switch (intValue) {
      case 1: // on 0
      case 0:
        resultValue = 6; // 90 degrees
        break;
      case 3:
        resultValue = 8; // on 270
        break;
      case 6:
        resultValue = 3; // on 180
        break;
      case 8:
        resultValue = 1; // on 0
        break;
      }
      ei.setAttribute("Orientation", String.valueOf(resultValue));
      ei.saveAttributes();
      File file = new File(path);
      file.setLastModified(System.currentTimeMillis());
      mDocumentInfo.setLastModified(System.currentTimeMillis());
      // The thumbnail is made from page 1, so it is rebuilt only when page 1 turns.
      if(pageNum==1){
        updateThumFile();
      }
      mDocumentInfo.writeInfoinSettingFile();
      mBrSQLiteExec.commit();
    } catch (IOException e) {
      e.printStackTrace();
      mBrSQLiteExec.rollback();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirror of rotateToRight that turns 90 degrees counter-clockwise: 1 or 0 becomes 8, 8 becomes
   * 3, 3 becomes 6 and 6 becomes 1, and any other value becomes 1.
   */
  void rotateToLeft() {
    
    BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();
    mDocumentInfo.setSqlExec(mBrSQLiteExec);
    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
    int pageNum = previewZoomView.getPageNum();
    String path = mBitmapPaths.get(pageNum - 1);
    try {

      ExifInterface ei = new ExifInterface(path);
      String value = ei.getAttribute("Orientation");
      // Before API 24 an image without the tag gives null; it counts as 0, as later APIs give.
      int intValue = value == null ? 0 : Integer.parseInt(value);
      int resultValue = 1;
      switch (intValue) {
      case 1: // on 0
      case 0:
        resultValue = 8; // 270 degrees
        break;
      case 3:
        resultValue = 6; // on 90
        break;
      case 6:
        resultValue = 1; // on 0
        break;
      case 8:
        resultValue = 3; // on 180
        break;
      }
      ei.setAttribute("Orientation", String.valueOf(resultValue));
      ei.saveAttributes();
      File file = new File(path);
      file.setLastModified(System.currentTimeMillis());
      mDocumentInfo.setLastModified(System.currentTimeMillis());
      // Only page 1 feeds the thumbnail, so rotating any other page leaves it as it is.
      if(pageNum==1){
        updateThumFile();
      }
      mDocumentInfo.writeInfoinSettingFile();
      mBrSQLiteExec.commit();
    } catch (IOException e) {
      e.printStackTrace();
      mBrSQLiteExec.rollback();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Hides the previous-page button on page 1 and the next-page button on the last page; with a
   * single page, both are hidden.
   */
  void updatePageButtonView() {

    // get instance
    Button leftButton = (Button) findViewById(R.id.viewEditorLeftPageButton);
    Button rightButton = (Button) findViewById(R.id.viewEditorRightPageButton);
    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);

    // update visibility
    int currentPageNum = previewZoomView.getPageNum();
    int totalPageNum = previewZoomView.getTotalPageNum();
    if (currentPageNum == 1) {
      leftButton.setVisibility(View.GONE);
    } else {
      leftButton.setVisibility(View.VISIBLE);
    }
    if (currentPageNum == totalPageNum) {
      rightButton.setVisibility(View.GONE);
    } else {
      rightButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Cut is hidden, disabled and unclickable on a single-page document and on the last page; delete
   * stays enabled on every page.
   */
  void updateEditingButtonView() {
    // get instance
    ImageButton cutButton = (ImageButton) findViewById(R.id.viewEditorCutButton);
    ImageButton deleteButton = (ImageButton) findViewById(R.id.viewEditorDeleteButton);
    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);

    // update visibility
    int currentPageNum = previewZoomView.getPageNum();
    int totalPageNum = previewZoomView.getTotalPageNum();
    if(totalPageNum==1){
      // when there is one page, invisible cut button
      cutButton.setEnabled(false);
      cutButton.setClickable(false);
      cutButton.setVisibility(View.INVISIBLE);
      deleteButton.setEnabled(true);
    }else if (currentPageNum == totalPageNum) {
      // when the last page, invisible cut button
      cutButton.setEnabled(false);
      cutButton.setClickable(false);
      cutButton.setVisibility(View.INVISIBLE);
      deleteButton.setEnabled(true);
    }  else {
      cutButton.setEnabled(true);
      cutButton.setClickable(true);
      cutButton.setVisibility(View.VISIBLE);
      deleteButton.setEnabled(true);
    }
  }

  void updateTitleView() {

    String title = mDocumentInfo.getDocProperty().getTitle();
    TextView titleView = (TextView) findViewById(R.id.viewEditorTitleView);
    titleView.setText(title);
  }

  /**
   * Applies the orientation saved by the view settings, falling back to unspecified when none is
   * saved; an unrecognised value leaves the requested orientation unchanged.
   */
  void setupOrientationSetting() {

    SharedPreferences prefs = getSharedPreferences(ViewSettingActivity.sSharedPreferenceName, MODE_PRIVATE);
    String value = prefs.getString(ViewSettingActivity.sOrientationKey,
        ViewSettingActivity.sOrientationUnspecifiedValue);

    if (value.equals(ViewSettingActivity.sOrientationPortraitValue)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (value.equals(ViewSettingActivity.sOrientationLandscapeValue)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (value.equals(ViewSettingActivity.sOrientationUnspecifiedValue)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  void finalizeBitmap() {

    PreviewZoomView previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
    previewZoomView.unloadBitmap();
  }

  /**
   * Draws the current page off the UI thread, then posts the button updates and the dialog
   * dismissal through the Handler so they run on the main thread.
   */
  class BitmapLoadingThread extends Thread {

    Handler mHandler = null;

    public BitmapLoadingThread(Handler handler) {
      this.mHandler = handler;
    }

    @Override
    public void run() {

      // run drawBitmap as another thread.
      drawBitmap();
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // callback
          updatePageButtonView();
          updateEditingButtonView();
          mLoadingDialog.dismiss();
        }
      });
    }
  }

  class PageButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {

      switch (view.getId()) {
      case R.id.viewEditorLeftPageButton:
        // Page moves stay within 1 to mBitmapPaths.size(). The new page is stored on the document
        // before drawing, and the buttons are refreshed after it.
        if (mCurrentPageNum > 1) {
          mCurrentPageNum--;
          mDocumentInfo.setCurrentPage(mCurrentPageNum);
          // draw image backward
          drawBitmap();
          // update visibility
          updatePageButtonView();
          updateEditingButtonView();
        }
        break;
      case R.id.viewEditorRightPageButton:
        if (mCurrentPageNum < mBitmapPaths.size()) {
          mCurrentPageNum++;
          mDocumentInfo.setCurrentPage(mCurrentPageNum);
          // draw image forward
          drawBitmap();
          // update visibility
          updatePageButtonView();
          updateEditingButtonView();
        }
        break;
      }
    }
  }

  class EditButtonClickListener implements View.OnClickListener {

    PreviewZoomView previewZoomView;

    /**
     * Deletes the document's current page, which the page buttons keep in step with
     * mCurrentPageNum; it runs only after the user confirms.
     */
    private void viewEditorDeleteButtonMethod() {

      BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();
      
      try {
        mDocumentInfo.setSqlExec(mBrSQLiteExec);
        mDocumentInfo.deletePage(mDocumentInfo.getCurentPage());
        // The thumbnail is rebuilt when the document reports a current page of 0 after the delete.
        if (mDocumentInfo.getCurentPage() == 0) {
          updateThumFile();
        }
        mDocumentInfo.setLastModified(System.currentTimeMillis());
        int pageNum = mDocumentInfo.getPageNumber();
        // Deleting the last remaining page removes the whole document and closes this screen.
        if (pageNum <= 0) {
          mDocumentInfo.delete();
          EditResultActivity.this.finish();
        } else {
          // The path list and page number are refreshed before drawing, so the preview receives
          // the shortened list.
          mBitmapPaths = getBitmapPaths(mDocumentInfo);
          mCurrentPageNum = mDocumentInfo.getCurentPage();
          mDocumentInfo.writeInfoinSettingFile();
          drawBitmap();
          updateEditingButtonView();
          updatePageButtonView();
          mBrSQLiteExec.commit();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onClick(View view) {

      switch (view.getId()) {
      case R.id.viewEditorDeleteButton:
        // Deletion runs only from the dialog's confirm button; cancel closes the dialog with no
        // change.
        BrAlertDialog brmes = new BrAlertDialog(EditResultActivity.this, R.string.error_delete_title,
            R.string.error_ifiler_delete_selected_pages_msg, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                viewEditorDeleteButtonMethod();
              }

            });
        brmes.addCancelButton();
        brmes.show();
        break;
      case R.id.viewEditorLeftRotateButton:
        rotateToLeft();
        // draw image backward
        previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
        // After a rotation the preview calls loadRotation instead of loadBitmap, then redraws at
        // its initial scale and position.
        previewZoomView.loadRotation();
        previewZoomView.initializeScale();
        previewZoomView.initializeTranslation();
        previewZoomView.drawBitmap();
        break;
      case R.id.viewEditorRightRotateButton:
        rotateToRight();
        // draw image forward
        previewZoomView = (PreviewZoomView) findViewById(R.id.viewEditorImageView);
        previewZoomView.loadRotation();
        previewZoomView.initializeScale();
        previewZoomView.initializeTranslation();
        previewZoomView.drawBitmap();
        break;
      case R.id.viewEditorCutButton:
        // Applies the same rule as updateEditingButtonView: a split needs more than one page and a
        // current page before the last. The current page is stored on the document before
        // SplitResultActivity receives the document's id.
        if(mDocumentInfo.getPageNumber()>1&&mCurrentPageNum!=mDocumentInfo.getPageNumber()){
          mDocumentInfo.setCurrentPage(mCurrentPageNum);
          Intent intent =  new Intent(EditResultActivity.this, SplitResultActivity.class);
          long documentInfoId = mDocumentInfo.getdInfoID();
          intent.putExtra(".extra.docinfokey", documentInfoId);
          startActivity(intent);
        }
        
        break;
      }  
    }
  }
}
