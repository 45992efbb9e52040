/*
 * Starts a background thread per request that puts a document's ID on the shared thumbnail
 * thread's no-thumbnail list and makes sure that thread exists. When the list is empty the
 * document first becomes the current thumbnail target: a PDF starts page conversion if none is
 * running, and an image wakes the thumbnail thread. A new request interrupts the previous one, and
 * documents with error flag 2 are skipped.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.filer.createPdfThumbsThread;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

public class PDFandJpgFileInDecode {
	private static final String TAG = "PDFandJpgFileInDecode";
	private static final long JOIN_TMOUT_MAX = 1000;
	private Thread mThread = null;
	
	Handler mhandler = null;

	public PDFandJpgFileInDecode() {
	}
	
	public synchronized void setPDFandJpgFileInDecode(Handler _handler, final Runnable runnable,final DocumentInfo dinfo) {
		
		// Kept for createPDFThums, which hands it to a newly created thumbnail thread.
		mhandler = _handler;
		//schedule thread termination
		abort();
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doExecute();
				} catch (InterruptedException e) {
				}
			}
			void doExecute() throws InterruptedException {

				if(dinfo.getErrorPDForJpgFile() != 2){  //画像ファイル取り出しエラー

					boolean bCheck = true;

					if( ViewDocListActivity.mCreatePDFThumbs.getNoThumbListSize() != 0) {
						int nCnt = 0;
						// Linear search that ends at the first match. For list [5, 9] and ID 9 it
						// stops at index 1 with bCheck false, so the ID is not added twice.
						// Thread.interrupted() clears the flag, and the exception ends the thread
						// quietly in run().
						do{
							if ( Thread.interrupted() ) {
								throw new InterruptedException();
							}

							if(dinfo.getdInfoID() == ViewDocListActivity.mCreatePDFThumbs.getNoThumbList(nCnt)) {
								bCheck = false;
							}

							nCnt++;
						} while(nCnt < ViewDocListActivity.mCreatePDFThumbs.getNoThumbListSize() && bCheck);

					}else {
						setCurrThumID(dinfo);
					}

					if(bCheck) {
						ViewDocListActivity.mCreatePDFThumbs.addNoThumbList(dinfo.getdInfoID());
					}

					//PDFファイルサムネイル作成
					createPDFThums(dinfo,runnable);
				}
			}
		},"PDFandJpgFileInDecode#setPDFandJpgFileInDecode");
		
		mThread.start();
	}
	
	void setCurrThumID(DocumentInfo dinfo){
		if (dinfo.isPDF()) {
			//スレッドが生きているか確認
			if(BrImageApp.getPDFConvertInstance().isAlivePDFtoJPGThread() != true) {
				ViewDocListActivity.mCreatePDFThumbs.setCurrCreateThumfromDoc(dinfo.getdInfoID());
				//PDFToJpgコンバート実行
				// Started through the thumbnail thread, which then waits for the result before it
				// thumbnails the first page, as it does for the queue's next PDF.
				ViewDocListActivity.mCreatePDFThumbs.enterPDFConvJpg(dinfo.getFile());
			}
		}else{

			//Jpgファイルの場合
			ViewDocListActivity.mCreatePDFThumbs.setCurrCreateThumfromDoc(dinfo.getdInfoID());
			//サムネイル作成スレッドを起す。
			if (ViewDocListActivity.mCreatePDFThumbs != null) {
				ViewDocListActivity.mCreatePDFThumbs.notifyCreateThum();
			}
		}
	}

	/**
	 * Creates and starts the shared thumbnail thread only when none exists, so handler and
	 * runnable matter only then. A new thread is woken at once for an image document; for a PDF
	 * nothing more happens here.
	 */
	void createPDFThums(DocumentInfo dinfo, Runnable runnable){
		if (ViewDocListActivity.mCreatePDFThumbs == null) {
			//サムネイル用スレッド作成
			ViewDocListActivity.mCreatePDFThumbs = new createPdfThumbsThread(mhandler,runnable);
			ViewDocListActivity.mCreatePDFThumbs.start();

			//Jpgファイルの場合
			if (dinfo.isPDF()) {
			}else{
				ViewDocListActivity.mCreatePDFThumbs.notifyCreateThum();
			}
		}
	}

	/**
	 * Interrupts the previous request's thread and waits up to JOIN_TMOUT_MAX ms for it, clearing
	 * mThread either way.
	 */
	private synchronized void abort() {
		if ( mThread != null ) {
			if ( mThread.isAlive() != true ) {
				mThread = null;		// force break
			} else {
				mThread.interrupt();
				try {
					mThread.join(JOIN_TMOUT_MAX);
				} catch (InterruptedException e) {
				}
				mThread = null;
			}
		}
	}

}
