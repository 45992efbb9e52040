/*
 * Checks every entry of SettingInfoList.msTbl_FileName against the file system on a background
 * thread. A document whose PDF, or whose folder with a JPEG in it, still exists goes to the
 * app-wide list; any other document has its setting record deleted. Each DocumentInfo is given the
 * shared BrSQLiteExec, which run commits once before posting the listener to the handler.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.SettingInfoList;

import java.io.File;

public class ThreadSearchSettingFiles extends Thread implements BrEnvironment{
	BrSQLiteExec mBrSQLiteExec = null;//include mListDbHelper
	Runnable mlistener = null;
	Handler mhandler = null;  //Thread Handler
 	volatile boolean mbCancel = false;
 	private Context mContext = null;
	ThreadSearchSettingFiles(Handler _handler, Runnable _listener, Context context){
 		mlistener = _listener;
		mhandler = _handler;
  		mContext = context;
	}

	public void cancel(){
		mbCancel = true;
	}

 	@Override
    public void run() {
        android.os.Process.setThreadPriority(
                android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mBrSQLiteExec = new BrSQLiteExec();
        try {
            //search all setting Files in DB
            for (int i = 0; i < SettingInfoList.msTbl_FileName.size(); i++) {
                File file = new File(SettingInfoList.msTbl_FileName.get(i));

                DocumentInfo dInfo = new DocumentInfo(file, mContext);
                if (dInfo != null) {
                    dInfo.setSqlExec(mBrSQLiteExec);
                    // The row count is taken before checkFile, so that a deletion can be told
                    // apart from a kept entry.
                    int nRows = SettingInfoList.msTbl_FileName.size();
                    checkFile(dInfo);
                    // A deleted row moves the next one down to index i, so i is read again.
                    if (SettingInfoList.msTbl_FileName.size() < nRows) {
                        i--;
                    }
                }
                // Cancel is checked after each entry; breaking out still commits what was done.
                if (mbCancel)
                    break;
            }

            mBrSQLiteExec.commit();
        } catch (SQLException e) {

            e.printStackTrace();
        }
        mhandler.post(mlistener);
	}

	/**
	 * A PDF is kept if its file exists. Any other document is treated as a folder and kept if it
	 * holds at least one .jpg or .JPG, and it is added once, at the first match. A folder with no
	 * JPEG, an empty folder, or a path for which listFiles returns null has its record deleted.
	 */
	void checkFile(DocumentInfo dInfo){
  	 			if (dInfo.isPDF()){//pdf

 	 					if(dInfo.getFile().exists()==true){
 	 					 	BrImageApp.getDInfoListInstance().add( dInfo);
 	 					}
 	 					else{
	 	 					 dInfo.deleteInfoSettingFile();
 	 					}

 	 			}else{//Jpg
 	 						File[] fJpgFileList = dInfo.getFile().listFiles();
 	 						if(fJpgFileList != null && fJpgFileList.length > 0) {

 	 							int nCnt = 0;
 	 							for (nCnt = 0; nCnt < fJpgFileList.length; nCnt++) {
 	 								// ".jpg" and ".JPG" count, as ExtFileFilter takes them.
 	 								if(fJpgFileList[nCnt].getName().endsWith(".jpg") || fJpgFileList[nCnt].getName().endsWith(".JPG")){
 	 				 					BrImageApp.getDInfoListInstance().add(dInfo);

 	 									break;//~for(int nCnt=0)
 	 								}
  	 							}
 	 							// nCnt reaches the length only when the loop ran to its end
 	 							// without a break, that is, when no JPEG was found.
 	 							if(nCnt == fJpgFileList.length ){//cant find jpg
  		 	 						 dInfo.deleteInfoSettingFile();
 	 							}
 		 					}
	 						else{
  		 	 					dInfo.deleteInfoSettingFile();
	 						}

 	 			}//~else
	}
 }
