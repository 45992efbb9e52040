/*
 * Background thread that walks the shared document list and, for each non-PDF document, sets its
 * page count to the number of files it lists and writes its info through one shared BrSQLiteExec.
 * All writes are committed once after the loop, then the listener is posted to the handler.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.database.SQLException;
import android.os.Handler;
import android.os.Process;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;

import java.io.File;

class ThreadCheckJpgPagesforDocUnderImageFolder extends Thread implements BrEnvironment{
	Runnable mlistener = null;
	Handler mhandler = null;

	ThreadCheckJpgPagesforDocUnderImageFolder(Handler _handler, Runnable _listener){
		mlistener = _listener;
		mhandler = _handler;
	}

	@Override
	public void run(){
		// スレッドの優先度を設定(優先度を下げる)
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);

		checkJpgPagesforDocUnderImageFolder();

		mhandler.post(mlistener);
	}


	void checkJpgPagesforDocUnderImageFolder(){

		BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();

		try {
			DocumentInfoList dInfoList = BrImageApp.getDInfoListInstance();
			for (int nCnt = 0; nCnt < dInfoList.size(); nCnt++) {

				DocumentInfo dInfo = dInfoList.get(nCnt);

				if (!dInfo.isPDF()) {
					File[] fJpgFileList = dInfo.getFilePathList();
					// Documents with a null or empty file list keep their stored page count and
					// are not written.
					if(fJpgFileList != null){
						if(fJpgFileList.length > 0){
							dInfo.setPageNumber(fJpgFileList.length);
							dInfo.setSqlExec(mBrSQLiteExec);
							dInfo.writeInfoinSettingFile();
						}
					}
				}

			}
			// An SQLException during the loop skips the remaining documents and this commit; it is
			// caught, so run still posts the listener.
			mBrSQLiteExec.commit();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
