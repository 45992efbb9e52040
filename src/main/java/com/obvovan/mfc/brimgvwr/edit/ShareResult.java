/*
 * Builds a shareable PDF in the work folder named "<category>_<title>.pdf" from a document. A PDF
 * source is copied there as is, and an image document is written page by page through BrPDFCreate.
 * createPdfFilePathAndName creates or empties the target before either step. ShareJPGResultsforAll
 * instead starts a PDF-to-image conversion with this object as listener, which only logs events.
 */
package com.obvovan.mfc.brimgvwr.edit;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.generic.CopyFile;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.io.File;
import java.io.IOException;

public class ShareResult implements BrEnvironment,PDFToJpgConvert.AsyncResult {

	/**
	 * Character counts cut from the target path when it has no slash past index 0.
	 */
	private static final int mn_JPG_NAME_MINUS_4 = 4;			//pdfファイル名生成用拡張子考慮文字数
	private static final int mn_JPG_NAME_MINUS_6 = 6;			//pdfファイル名生成用拡張子考慮文字数
	public static final int mnRES = 100;

	BrPDFCreate mbrPDFCreate = new BrPDFCreate();

	EditPDF mEditPDF = new EditPDF();

	public ShareResult(){

	}

	//結果データを一括で全体共有する
    public File SharePDFResultsforAll(DocumentInfo fOrgnlResults){
		File fRetFile = null;

		if(fOrgnlResults != null){

			//出力先パスとファイル名作成(カテゴリとタイトルからPDFファイルのパスとファイル名を作成)
			fRetFile = createPdfFilePathAndName(fOrgnlResults.getFile(),fOrgnlResults.getDocProperty().getCategoryWithoutProhibit(),fOrgnlResults.getDocProperty().getTitleWithoutProhibit());

			//ソースファイルがPDFの場合
			if(fOrgnlResults.isPDF()){

				//PDFファイル移し替え
				CopyFile.copyFile(fOrgnlResults.getFile(),fRetFile);
			//ソースファイルがJPGの場合
			}else{

		    	File [] fFileList = fOrgnlResults.getFilePathList();
		    	createPDFFile(fRetFile,fFileList);

		    }
		}

    	return fRetFile;
    }

    void createPDFFile(File fRetFile,File [] fFileList){

    	// With a null list or a failed open, the target stays the empty file made earlier.
    	if(fFileList != null){

    		if(mbrPDFCreate.BrImgPdfOpen(fRetFile.getPath()) == true){

    			for(int nCnt = 0; nCnt < fFileList.length; nCnt++){

    				mbrPDFCreate.BrImgPdfFileWrite(fFileList[nCnt].getPath(),mnRES);
    			}

    			mbrPDFCreate.BrImgPdfClose();
    		}
    	}

    }

	//結果データを一括で全体共有する(JPG対応)
    public File ShareJPGResultsforAll(DocumentInfo fOrgnlResults){

    	File fRetFile = null;

		if(fOrgnlResults != null){
			//PDFToJpgコンバート実行
			PDFToJpgConvert pdftoJpgConvert = BrImageApp.getPDFConvertInstance();
			// The conversion runs on its worker after this returns, and callers get null back.
			pdftoJpgConvert.addEventListener(this);
			pdftoJpgConvert.convertPDFtoJPG(fOrgnlResults.getdInfoID());
		}
		return fRetFile;
    }

	//出力先パスとファイル名作成（JPG対応）
    File createPdfFilePathAndName(File fJpgPath,String sCategory,String sTitle){

		String szTmpFilePath = new String();
		String szPdfFilePath = new String();
		String sPath = new String();
		String sFolder = new String();

    	//作業フォルダが存在しない場合
		if(!BrEnvironment.mExternalWorkFolder.exists()){

			BrEnvironment.mExternalWorkFolder.mkdirs();

		}

		//元ファイルパス取得
		szTmpFilePath = fJpgPath.getPath();
		//ファイル名作成
		szPdfFilePath = createPDFFilePath(szTmpFilePath,sCategory,sTitle);

		//上書き対応
    	File fPdfFile = new File(szPdfFilePath);
    	// With no slash past index 0, the folder is the target path minus 6 characters when the
    	// source path is longer than 6, else minus 4. For "/w/A_B.pdf" the last slash is at 2,
    	// giving folder "/w".
    	if(!fPdfFile.exists()){

			//最初の一個作成
			sPath = fPdfFile.getPath();
	        int nLastSlash = sPath.lastIndexOf("/");

	        if(nLastSlash > 0){

	        	sFolder= sPath.substring(0,nLastSlash);

	       	}else{

	        	if((szTmpFilePath.length()-mn_JPG_NAME_MINUS_6) > 0){

		        	sFolder= sPath.substring(0,(sPath.length()-mn_JPG_NAME_MINUS_6));

	        	}else{

		        	sFolder= sPath.substring(0,(sPath.length()-mn_JPG_NAME_MINUS_4));
	        	}
	        }

			File fPdfPath = new File(sFolder);

			//ファイルパスフォルダ作成
			if(!fPdfPath.exists()){

				fPdfPath.mkdirs();

			}

			try {
				fPdfFile.createNewFile();

			} catch (IOException e) {

				e.printStackTrace();
			}
    	}else{

    		//ファイルが存在する場合ファイルを削除して新しいファイルを作成する(上書き対応用)
    		fPdfFile.delete();

    		// Reached when the file already existed; it was deleted just above and is recreated
    		// empty for the new output.
    		try {
				fPdfFile.createNewFile();

			} catch (IOException e) {

				e.printStackTrace();
			}
    	}

    	return fPdfFile;
    }

	//出力先ファイルパス取得
    String createPDFFilePath(String sJpgFilePath,String sCategory,String sTitle){

		// The name comes only from the work folder, category and title; folder "/w", category "A"
		// and title "B" give "/w/A_B.pdf".
		return BrEnvironment.mExternalWorkFolder + File.separator + sCategory + "_" + sTitle + ".pdf";
    }

    //変換イベントをログに出力する
	@Override
	public void onResult(int event, int resultCode, int nPage) {

		// Logs only the event code; the result code and page are not logged.
		Log.d("brImageViewer", "onResult(" + event);
	}

}
