/*
 * Background thread that asks a PDF thumbnail thread to stop, polls it every 20 ms until it
 * reports completion or 1000 polls have passed, then posts the listener to the handler. The
 * listener is posted either way, and at once when no thumbnail thread was given.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.os.Handler;
import android.os.Process;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

class ThreadCheckFinishPDFtoJpg extends Thread implements BrEnvironment{
	Runnable mlistener = null;
	Handler mhandler = null;
	createPdfThumbsThread mCreatePDFThumbs = null;

	private static final int mn_STOPPDF_SLEEP_TIME = 20;
	private static final int mnMAX_CHECK_CNT = 1000;

	ThreadCheckFinishPDFtoJpg(Handler _handler, Runnable _listener, createPdfThumbsThread _createPDFThumbs){
		mlistener = _listener;
		mhandler = _handler;
		mCreatePDFThumbs = _createPDFThumbs;
	}

	@Override
	public void run(){
		// スレッドの優先度を設定(優先度を下げる)
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);

		checkFinishPDFtoJpg();

		mhandler.post(mlistener);
	}


	void checkFinishPDFtoJpg(){

		if(mCreatePDFThumbs != null){
			mCreatePDFThumbs.stopConvertProcess();
			boolean bDoConvertProcessEnd = false;

			int nCnt = 0;
			// Poll until the conversion has stopped or the retry limit is reached
			do{
				try {
					Thread.sleep(mn_STOPPDF_SLEEP_TIME);
					// The count rises only when the sleep completes, so interrupted sleeps do not
					// count toward the limit.
					nCnt++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A true result ends the loop before the limit.
				bDoConvertProcessEnd = mCreatePDFThumbs.checkdoConvertProcess();
			}while((!bDoConvertProcessEnd)&&(nCnt < mnMAX_CHECK_CNT));
		}
	}
}
