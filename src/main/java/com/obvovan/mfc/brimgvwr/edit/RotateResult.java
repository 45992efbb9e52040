/*
 * Rotates a stored document on its own thread by rewriting the EXIF orientation tag of each page
 * image. For a PDF it first clears the extraction folder and has the shared PDFToJpgConvert split
 * the PDF into page images. It polls until onResult flags the end, then rewrites the tags and
 * rebuilds the PDF from the images. Both paths regenerate the thumbnail from the first page,
 * commit through one BrSQLiteExec, restart thumbnail creation and post the listener to the
 * handler.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class RotateResult extends Thread implements BrEnvironment,PDFToJpgConvert.AsyncResult {

	/**
	 * Built from the original document: path hash and last-modified time in hex, size in decimal.
	 * For example, hash 0x1a2b, time 0x5f and size 1000 give "thum_00001a2b_0000005f_1000.thum",
	 * so a changed file gets a new name.
	 */
	private static final String ms_THUM_FILE_FORMAT = "%s/thum_%08x_%08x_%d.thum";

	public static final int M_NDEGREE_90 = 90;			//回転度数
	public static final int M_NDEGREE_180 = 180;		//回転度数
	public static final int M_NDEGREE_270 = 270;		//回転度数
	public static final int M_NDEGREE_0 = 0;			//回転度数
	/**
	 * Values for _nRotate. The setRotate helpers treat any value other than M_NROTATE_LEFT as a
	 * right turn.
	 */
	public static final int M_NROTATE_RIGHT = 0;		//回転方向 時計回り
	public static final int M_NROTATE_LEFT = 1;			//回転方向 反時計回り

	public static final double M_DBDEGREE_0 = 0.0;			//回転度数
	public static final double M_DBDEGREE_90 = 90.0;			//回転度数
	public static final double M_DBDEGREE_180 = 180.0;		//回転度数
	public static final double M_DBDEGREE_270 = 270.0;		//回転度数

	BrSQLiteExec mBrSQLiteExec = null;
	Runnable mlistener = null;
	Handler mhandler = null;
	DocumentInfoList mdInfoList = null;
	DocumentInfo mdInfo = null;
	/**
	 * Written by onResult on the handler's thread and polled by this thread in sleep(), hence
	 * volatile.
	 */
	volatile boolean bFinishPDFExtract = false;		//PDF分割完了フラグ

	long mlDInfoID = 0;
	int mnRotateInfo = 0;					//回転情報
	/**
	 * Set by onResult before it releases the wait; a true value skips the EXIF rewrite and PDF
	 * rebuild.
	 */
	boolean mbError = false;				//エラーフラグ
	PDFToJpgConvert mPdftoJpgConvt = null;
	BrProgressDialog mbrDlg = null;
	BrPDFCreate mBrPDFCreate = new BrPDFCreate();

	private static final int mnSLEEP_TIME = 10;
	private static final int mn_PROGRESS_MAX = 100;
	public static final int mn_RES = 100;



	public RotateResult(Handler _handler, Runnable _listener ,long _lDInfoID ,int _nRotate ,BrProgressDialog _brRotateDlg){

		mhandler =  _handler;				//Handler宣言
		mlistener = _listener;				//listener宣言
		mlDInfoID = _lDInfoID;				//DinfoListID取得
		mnRotateInfo = _nRotate;		//回転情報渡す
		mbError = false;
		mbrDlg = _brRotateDlg;
	}

	public boolean getError(){return mbError;}

	//スレッド処理
	@Override
	public void run() {

		//回転処理
		setRotateDocument();
	}

	//回転オプション処理
    public void setRotateDocument(){

		// One BrSQLiteExec per run, handed to DocumentInfo through setSqlExec and committed once
		// at the end of either branch.
		mBrSQLiteExec = new BrSQLiteExec();

		try {

			DocumentInfo dInfo = null;
			mdInfoList = BrImageApp.getDInfoListInstance();
			dInfo = mdInfoList.get(mlDInfoID);

			//サムネイルファイル削除
			if(dInfo.getThumbFile() != null){
				// The old thumbnail is deleted up front, and a new one is written later from the
				// first rotated page.
				dInfo.getThumbFile().delete();
				dInfo.setThumFile(null);
			}
			//JpgとPDFの判定
			if (dInfo.getFile().toString().endsWith(".pdf")
					||dInfo.getFile().toString().endsWith(".PDF")) {

				//PDF回転処理
				mPdftoJpgConvt = BrImageApp.getPDFConvertInstance();
				mPdftoJpgConvt.addEventListener(this);

				//PDF画像分割済フォルダーにあるJpgファイルをソートして削除する
				File [] fJpgFile = BrEnvironment.mExternalPDFFolder.listFiles();

				Arrays.sort(fJpgFile, new FileNameComparator());

				for(int nCnt = 0; nCnt < fJpgFile.length; nCnt++){

					fJpgFile[nCnt].delete();
				}

				// Reset before the conversion starts, so a result that comes back at once is kept.
				bFinishPDFExtract = false;

				// Converts all pages and reports through onResult, registered above. The sleep()
				// that follows blocks until onResult sets bFinishPDFExtract, so this must not run
				// on the handler's own thread.
				mPdftoJpgConvt.convertPDFtoJPG(mlDInfoID);

				//スレッドコントロール
				sleep();

				if(mbError == false){

					dInfo = mdInfoList.get(mlDInfoID);

					setRotateInfo(dInfo,mnRotateInfo);

					createPdf();
				}

				// Unregistered on success and on error alike, before the commit.
				mPdftoJpgConvt.removeEventListener(this);
			}else {
				// Reached for any name not ending in ".pdf" or ".PDF", ".Pdf" included, and only
				// the EXIF tags change.
				setRotateInfo(dInfo,mnRotateInfo);
			}

			//コミット処理
			mBrSQLiteExec.commit();

			ViewDocListActivity.startPdfThumbsCreateSetting();

		} catch (SQLException e) {

			e.printStackTrace();
		}

		// Also posted after a caught SQLException, so the caller hears that the run ended.
		mhandler.post(mlistener);

    }


    //スレッドコントロール
    private void sleep(){

		// Polls every mnSLEEP_TIME (10 ms). An interrupt is printed and the loop goes on, so only
		// the flag ends it.
		while(bFinishPDFExtract == false){

			try {
				Thread.sleep(mnSLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    //回転情報設定
    public void setRotateInfo(DocumentInfo dInfo,int nRotate){

    	//SQL属性設定
		dInfo.setSqlExec(mBrSQLiteExec);
		// The list is then sorted by path, ignoring case, so index 0 is the first page name and
		// supplies the thumbnail.
		File [] fList = dInfo.getFilePathList();

		//OrientationExit書き換え処理
		Arrays.sort(fList, new FileNameComparator());

		if( fList != null ){

			for(int nCnt = 0; nCnt < fList.length; nCnt++){

				ExifInterface exif = null;

				//EXIF情報 各ファイルのExif情報ロード
				try {

					exif = new ExifInterface(fList[nCnt].toString());

				} catch (IOException e) {

					// A page whose EXIF cannot be read is left as it is.
					e.printStackTrace();
					continue;
				}

				//EXIF情報 Exif回転情報取得
				int nOrient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

				//EXIF情報 Exif回転情報書き換え
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(setExifInfo(nOrient, nRotate)));

				//EXIF情報 Exif回転情報保存
				try {
					exif.saveAttributes();
				} catch (IOException e) {

					e.printStackTrace();
				}

				// Scales by index into 0..100; with 4 pages it reports 0, 25, 50 and 75, and only
				// createPdf sets 100.
				int nPrgrs = nCnt * mn_PROGRESS_MAX / fList.length;
				mbrDlg.setProgress(nPrgrs);

				// Made from the first page after its new tag has been saved.
				if(nCnt == 0){

					//サムネイルファイル作成
					String sThumFile = createThumFile(fList[nCnt],dInfo.getFile());

					//サムネイルファイル設定(回転データリストに追加しない)
					dInfo.setThumFile(sThumFile);

					dInfo.writeInfoinSettingFile();

				}
			}
		}
    }

    //サムネイルファイル作成処理
	String createThumFile(File fImageFile,File fOrgnlFile){

		// The name depends only on fOrgnlFile, while fImageFile supplies the picture.
		File fthumFile = getCachedInfoFile(fImageFile,fOrgnlFile);

		if(!fthumFile.exists()){

			try {

				fthumFile.createNewFile();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		//サムネイルイメージ保存
		saveThumbImage(fthumFile, fImageFile);

		// The path is returned even when the file could not be created.
		return fthumFile.getPath();

	}

	private File getCachedInfoFile(File file,File fOrgnFile) {

    	return new File(String.format(ms_THUM_FILE_FORMAT, BrEnvironment.mExternalThumbcacheFolder,
					fOrgnFile.getAbsolutePath().hashCode(),
					fOrgnFile.lastModified(),
					fOrgnFile.length()));
	}

	/**
	 * Writes nothing when either file is null or no bitmap is decoded; the bitmap is recycled once
	 * it is saved.
	 */
	static void saveThumbImage(File saveThumbFile,File srcImageFile) {

		if ( saveThumbFile != null && srcImageFile != null) {

			Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcImageFile);

			if ( _bitmap != null ) {

				ImageUtilityEx.savePNG(saveThumbFile, _bitmap);
				_bitmap.recycle();
			}
		}
	}

	/**
	 * Maps the current tag and direction to the new tag (right, left). NORMAL or UNDEFINED become
	 * ROTATE_90 or ROTATE_270, ROTATE_90 becomes 180 or NORMAL, ROTATE_180 becomes 270 or 90, and
	 * ROTATE_270 becomes NORMAL or 180. Flips and other values fall to default and become NORMAL;
	 * a missing tag reads as 1. For example, tag 6 (ROTATE_90) turned right becomes 3
	 * (ROTATE_180).
	 */
	int setExifInfo(int nOrient,int nRotate){

		int nRotateResult = ExifInterface.ORIENTATION_NORMAL;

		switch (nOrient) {

			case ExifInterface.ORIENTATION_NORMAL:			//デフォルト

				nRotateResult = setRotateNormal(nRotate);
				break;

			case ExifInterface.ORIENTATION_UNDEFINED:		//デフォルト

				nRotateResult = setRotateNormal(nRotate);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:		//180度回転

				nRotateResult = setRotate180(nRotate);
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:		//90度回転

				nRotateResult = setRotate90(nRotate);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:		//270度回転

				nRotateResult = setRotate270(nRotate);
				break;

			default:
				break;
		}

		return nRotateResult;
	}

	//ORIENTATION_ROTATE_180回転部分
	int setRotate180(int nRotate){

		int nRotateResult = ExifInterface.ORIENTATION_ROTATE_270;	//270度回転

		if(nRotate == M_NROTATE_RIGHT){								//右回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_270;	//270度回転

		}else if(nRotate == M_NROTATE_LEFT){						//左回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_90;	//90度回転

		}

		return nRotateResult;
	}

	//ORIENTATION_ROTATE_270回転部分
	int setRotate270(int nRotate){

		int nRotateResult = ExifInterface.ORIENTATION_NORMAL;		//回転なし

		if(nRotate == M_NROTATE_RIGHT){								//右回転

			nRotateResult = ExifInterface.ORIENTATION_NORMAL;		//回転なし

		}else if(nRotate == M_NROTATE_LEFT){						//左回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_180;	//180度回転

		}

		return nRotateResult;
	}

	//ORIENTATION_ROTATE_90回転部分
	int setRotate90(int nRotate){

		int nRotateResult = ExifInterface.ORIENTATION_ROTATE_180;	//180度回転

		if(nRotate == M_NROTATE_RIGHT){								//右回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_180;	//180度回転

		}else if(nRotate == M_NROTATE_LEFT){						//左回転

			nRotateResult = ExifInterface.ORIENTATION_NORMAL;		//回転なし

		}

		return nRotateResult;
	}

	//ORIENTATION_NORMAL回転部分
	int setRotateNormal(int nRotate){

		int nRotateResult = ExifInterface.ORIENTATION_ROTATE_90;	//90度回転

		if(nRotate == M_NROTATE_RIGHT){								//右回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_90;	//90度回転

		}else if(nRotate == M_NROTATE_LEFT){						//左回転

			nRotateResult = ExifInterface.ORIENTATION_ROTATE_270;	//270度回転

		}

		return nRotateResult;
	}

	//PDF作成
	void createPdf(){

		// Rewrites the original PDF path from the page images in unsorted getFilePathList order,
		// then sets progress to 100 and rebuilds the thumbnail from fList[0].
		DocumentInfo dInfo = null;

		dInfo = mdInfoList.get(mlDInfoID);

		dInfo.setSqlExec(mBrSQLiteExec);

		File [] fList = dInfo.getFilePathList();

		mBrPDFCreate.BrImgPdfOpen(dInfo.getFile().toString());

		for(int nCnt = 0; nCnt < fList.length; nCnt++){

			mBrPDFCreate.BrImgPdfFileWrite(fList[nCnt].toString(),mn_RES);
		}

		mBrPDFCreate.BrImgPdfClose();

		mbrDlg.setProgress(mn_PROGRESS_MAX);

		//サムネイルファイル作成
		String sThumFile = createThumFile(fList[0],dInfo.getFile());

		//サムネイルファイル設定
		dInfo.setThumFile(sThumFile);

		dInfo.writeInfoinSettingFile();

	}

	@Override
	public void onResult(int event, int resultCode, int nPage) {

		//PDF画像分割完了
		if (event == PDFToJpgConvert.EV_DONE ) {

			// Only EV_DONE is acted on; page events are ignored.
			if (resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK){

				mbrDlg.setProgress(0);
				//PDF画像抽出完了
				bFinishPDFExtract = true;

			}
			else if (resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_INTERRUPTED){

				// An interrupted conversion leaves the flag false, so sleep() keeps waiting for a
				// later run's EV_DONE.
				bFinishPDFExtract = false;

			}else{

				// Any other result ends the wait and marks the rotation as failed. The error is set
				// first, so the waiting thread sees it once the flag ends the wait.
				mbError = true;
				bFinishPDFExtract = true;
			}
		}
	}

	/**
	 * Compares full paths ignoring case and returns 1 if either file is null.
	 */
	public class FileNameComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {

            int nRet = 1;
            String f1Name = null;
            String f2Name = null;
            if(f1 != null && f2 != null) {

            	f1Name = f1.getPath();
            	f2Name = f2.getPath();

            	nRet = f1Name.compareToIgnoreCase(f2Name);
            }
            return nRet;
        }
    }

}
