/*
 * Shares the document selected in ViewDocListActivity through the system chooser, as JPEG files,
 * as one PDF, or as the raw files. All shared state lives in ViewDocListActivity statics: the
 * selected entry, the progress dialog and the share flags. shareProcess shows a progress dialog,
 * records the share type and picks a path. Non-PDF JPEG shares copy pages into mExternalWorkFolder
 * under names built from category and title. A JPEG share of a PDF starts an asynchronous
 * conversion with this object as listener. onResult then calls onOkOnResult, which shares the
 * converted files, or onCancelOnResult, which shows an error.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.edit.ShareResult;
import com.obvovan.mfc.brimgvwr.generic.BrInternalErrorDialog;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.CopyFile;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Share Process
 * Shares the selected document as JPEG or PDF files.
 * PDF documents shared as JPEG are converted first; the result arrives in onResult.
 */
public class ShareProcess implements BrEnvironment, PDFToJpgConvert.AsyncResult {
	
	Activity mActivity;
	private static final String ms_MIMETYPE_APP_PDF = "application/pdf";

	ShareProcess(final Activity activity){
		mActivity = activity;
	}
	
	
	/**
	 * Share Process
	 * @param item :Select Item ID
	 */
	void shareProcess(int item){
		// Created as an ArrayList, which is why the later casts to ArrayList for
		// putParcelableArrayListExtra succeed.
		List<Uri> uriList = new ArrayList<Uri>();
		final ShareResult shareResult = new ShareResult();
		final Intent shareIntent = new Intent();
		
		// Kept in a static field so each path can dismiss it; every path that ends here dismisses
		// it and sets it to null before opening the chooser.
		ViewDocListActivity.brdlg = new BrProgressDialog(mActivity);
		ViewDocListActivity.brdlg.setMessage(R.string.generic_msg_processing_now);
		ViewDocListActivity.brdlg.show();
		
		DocumentInfo dinfo = ViewDocListActivity.mvList.getDocumentInfo(ViewDocListActivity.mnPosition);
		// Saved so the conversion callback can find the document after shareProcess has returned.
		ViewDocListActivity.mSelectedResult = dinfo;
		
		// Item 0 shares JPEG and item 1 shares PDF; mnSelectShareType 0 is the value onOkOnResult
		// and onCancelOnResult require.
		if(item == 0) {
			ViewDocListActivity.mnSelectShareType = 0;
			shareProcessforJpg(dinfo, shareIntent, uriList);
		} else if(item == 1) {
			ViewDocListActivity.mnSelectShareType = 1;
			shareProcessforPDF(dinfo, shareIntent, shareResult, uriList);
		} else {
			// Share original files
			ViewDocListActivity.mnSelectShareType = 0;
			// Shares the stored files directly, without copies, always labelled image/jpeg.
			shareIntent.setType("image/jpeg");
			

			File[] fFileList = dinfo.getFilePathList();

			// With no files the progress dialog is closed and no chooser opens.
			if(fFileList == null || fFileList.length == 0) {
				if (ViewDocListActivity.brdlg != null) {
					ViewDocListActivity.brdlg.dismiss();
					ViewDocListActivity.brdlg = null;
				}
				return;
			}

			// One file uses ACTION_SEND with a single stream; several files use
			// ACTION_SEND_MULTIPLE with a URI list.
			if(fFileList.length == 1) {   // 1 file
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fFileList[0]));
			} else {   // n files
				// List of File URI for sharing
				for(int nCnt = 0; nCnt < fFileList.length; nCnt++) {
						uriList.add(Uri.fromFile(fFileList[nCnt]));
				}
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uriList);
			}
			if (ViewDocListActivity.brdlg != null) {
				ViewDocListActivity.brdlg.dismiss();
				ViewDocListActivity.brdlg = null;
			}
			mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.scan_share_JPEG_dlg_title)));
		}
	}
	
	/**
	 * Share the document as JPEG files; a PDF document is converted to JPEG first
	 * @param dinfo Document to share
	 * @param shareIntent Intent used for sharing
	 * @param uriList URIs of the shared files
	 */
	void shareProcessforJpg(DocumentInfo dinfo, Intent shareIntent, List<Uri> uriList){
		// For a PDF, only the conversion is started here; sharing continues in onResult once it
		// reports EV_DONE.
		if(dinfo.isPDF()) {
			
			//convert to JPG : start
			ViewDocListActivity.stopCreatePDFThumbs();
			BrImageApp.getPDFConvertInstance().addEventListener(this);
			BrImageApp.getPDFConvertInstance().convertPDFtoJPG(dinfo.getdInfoID());
			// Marks a pending converted-JPEG share; shereProcessforJpg acts only while this is
			// true and clears it after opening the chooser.
			ViewDocListActivity.bNoJpgShare = true;
		}
		else {
			// Share original files
			shareIntent.setType("image/jpeg");
			
			File fShareFile;
			File[] fFileList = dinfo.getFilePathList();
			
			if(fFileList == null || fFileList.length == 0) {
				if (ViewDocListActivity.brdlg != null) {
					ViewDocListActivity.brdlg.dismiss();
					ViewDocListActivity.brdlg = null;
				}
				return;
			}
			
			// Category "Tax" and title "Receipt" give "Tax_Receipt.jpg"; with an empty category
			// the name is "Receipt.jpg".
			if(fFileList.length == 1) {   // 1 file
				// Copy to tmp for sharing
				if(dinfo.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
					fShareFile = new File(mExternalWorkFolder + File.separator
							+dinfo.getDocProperty().getCategoryWithoutProhibit() + "_" 
							+ dinfo.getDocProperty().getTitleWithoutProhibit() +".jpg");
				} else {
					fShareFile = new File(mExternalWorkFolder + File.separator
							+ dinfo.getDocProperty().getTitleWithoutProhibit() +".jpg");
				}
				CopyFile.copyFile(fFileList[0], fShareFile);

				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fShareFile));
			} else {   // n files
				// List of File URI for sharing
				for(int nCnt = 0; nCnt < fFileList.length; nCnt++) {

					// Copy to tmp for sharing
					if(dinfo.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
						fShareFile = new File(mExternalWorkFolder + File.separator
								+dinfo.getDocProperty().getCategoryWithoutProhibit() + "_" 
								+ dinfo.getDocProperty().getTitleWithoutProhibit() +"_" 
								+String.format("%03d", nCnt+1) +".jpg");
					} else {
						fShareFile = new File(mExternalWorkFolder + File.separator
								+ dinfo.getDocProperty().getTitleWithoutProhibit() +"_" 
								+String.format("%03d", nCnt+1) +".jpg");
					}
					CopyFile.copyFile(fFileList[nCnt], fShareFile);
					
					uriList.add(Uri.fromFile(fShareFile));
				}
				
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uriList);
			}
			
			if (ViewDocListActivity.brdlg != null) {
				ViewDocListActivity.brdlg.dismiss();
				ViewDocListActivity.brdlg = null;
			}
			mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.scan_share_JPEG_dlg_title)));
		}
	}
	
	/**
	 * Share the document as a PDF file
	 * @param dinfo Document to share
	 * @param shareIntent Intent used for sharing
	 * @param shareResult Creates the PDF file
	 * @param uriList URIs of the shared files
	 */
	void shareProcessforPDF(DocumentInfo dinfo, Intent shareIntent, ShareResult shareResult, List<Uri> uriList){
		// ShareResult builds the PDF file, which is sent as a single application/pdf stream.
		File fPDFFile;
		if(dinfo.isPDF()) {
			fPDFFile = shareResult.SharePDFResultsforAll(dinfo);
		} else {
			fPDFFile = shareResult.SharePDFResultsforAll(dinfo);
		}
		
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType(ms_MIMETYPE_APP_PDF);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fPDFFile));

		if (ViewDocListActivity.brdlg != null) {
			ViewDocListActivity.brdlg.dismiss();
			ViewDocListActivity.brdlg = null;
		}
		mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.scan_share_PDF_dlg_title)));
	}

	// Result of the PDF to JPEG conversion
	@Override
	public void onResult(int event, int resultCode, int nPage) {
		// Only the final EV_DONE event is handled, and only while the list adapter exists;
		// per-page events and other result codes do nothing.
		if ((ViewDocListActivity.mListAdapter != null) && (event == PDFToJpgConvert.EV_DONE)){
			ViewDocListActivity.checkDialog();
			if (resultCode==PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK){
				onOkOnResult();
			}
			else if((resultCode== PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR) || (resultCode== PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED)){
				onCancelOnResult();
			}
		}
	}

	void onOkOnResult(){
		// Setting mnSelectFunc to 5 afterwards makes later conversion results fail this check, so
		// the chooser opens once per request.
		if((ViewDocListActivity.mnSelectFunc == 1) && (ViewDocListActivity.mnSelectShareType == 0)){
			shereProcessforJpg(ViewDocListActivity.mnSelectFunc , ViewDocListActivity.mSelectedResult);
			ViewDocListActivity.mnSelectFunc = 5;
		}
	}
	
	void onCancelOnResult(){
		// Same condition as onOkOnResult, and mnSelectFunc is reset to 5 after the error so it is
		// shown once.
		if ((ViewDocListActivity.mnSelectFunc == 1) && (ViewDocListActivity.mnSelectShareType == 0)){
			Exception exp = new Exception("PDFUNSUPPORTFORMAT");
			BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(mActivity, exp, false);
			errorDialog.show();
			ViewDocListActivity.mnSelectFunc = 5;
			
		}
	}
	
	// Share the JPEG files converted from a PDF document
	public void shereProcessforJpg(int nSelectFunc, DocumentInfo SelectedResult){
		File[] fFileList;
		// After conversion, getFilePathList is read again and is expected to list the converted
		// JPEG pages.
		if (nSelectFunc == 1){
			fFileList = SelectedResult.getFilePathList();
			if(fFileList != null && fFileList.length > 0 && fFileList[0] != null && ViewDocListActivity.bNoJpgShare==true) {
				Intent shareIntent = new Intent();
				shareIntent.setType("image/jpeg");
				
				if(fFileList.length == 1) {   // 1 file
					
					shareIntent = shereProcessforJpgforOneFile(shareIntent, fFileList, SelectedResult);
					
				} else {   // n files
					shareIntent = shereProcessforJpgforAllFiles(shareIntent, fFileList, SelectedResult);
				}
				
				mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.scan_share_JPEG_dlg_title)));
				ViewDocListActivity.bNoJpgShare = false;
			}
			else if (ViewDocListActivity.bNoJpgShare==true){
				BrInternalErrorDialog errorDialog = new BrInternalErrorDialog(mActivity, new Exception("NoFileError"), false);
				errorDialog.show();
			}
			// Resumes the thumbnail conversion paused by stopCreatePDFThumbs in
			// shareProcessforJpg.
			if(ViewDocListActivity.mCreatePDFThumbs!=null)
				ViewDocListActivity.mCreatePDFThumbs.resumeConvertProcess();
		}
	}
	
	private Intent shereProcessforJpgforOneFile(Intent shareIntent, File[] fFileList, DocumentInfo SelectedResult){
		shareIntent.setAction(Intent.ACTION_SEND);

		File fOrgnlFile = fFileList[0];
		
		File fFile;
		// Copy to tmp for sharing
		if(SelectedResult.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
			fFile = new File(mExternalWorkFolder + File.separator
					+SelectedResult.getDocProperty().getCategoryWithoutProhibit() + "_" 
					+ SelectedResult.getDocProperty().getTitleWithoutProhibit() +".jpg");
		} else {
			fFile = new File(mExternalWorkFolder + File.separator
					+ SelectedResult.getDocProperty().getTitleWithoutProhibit() +".jpg");
		}
		// An IOException from createNewFile is only logged, and the copy below still runs.
		try {
			fFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		CopyFile.copyFile(fOrgnlFile, fFile);
		
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fFile));
		return shareIntent;

	}
	
	private Intent shereProcessforJpgforAllFiles(Intent shareIntent, File[] fFileList, DocumentInfo SelectedResult){
		List<Uri> uriList = new ArrayList<Uri>();
		// List of File URI for sharing
		for(int nCnt = 0; nCnt < fFileList.length; nCnt++) {

			// Copy to tmp for sharing
			File fFile;

			// Same naming as shareProcessforJpg, so converted pages become, for example,
			// "Tax_Receipt_001.jpg", "Tax_Receipt_002.jpg".
			if(SelectedResult.getDocProperty().getCategoryWithoutProhibit().length() > 0) {
				fFile = new File(mExternalWorkFolder + File.separator
						+SelectedResult.getDocProperty().getCategoryWithoutProhibit() + "_" 
						+ SelectedResult.getDocProperty().getTitleWithoutProhibit() +"_" 
						+ String.format("%03d", nCnt+1) +".jpg");
			} else {
				fFile = new File(mExternalWorkFolder + File.separator
						+ SelectedResult.getDocProperty().getTitleWithoutProhibit() +"_" 
						+ String.format("%03d", nCnt+1) +".jpg");
			}
			try {
				fFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			CopyFile.copyFile(fFileList[nCnt], fFile);
			
			uriList.add(Uri.fromFile(fFile));
		}
		
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uriList);
		return shareIntent;
	}
}
