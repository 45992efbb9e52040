/*
 * Registers the subfolders of the IPS and USB image folders as documents on a background thread.
 * listFiles passes each entry to FolderFilter.accept, which turns every directory not yet recorded
 * into a DocumentInfo written through the shared BrSQLiteExec. run commits once and then posts the
 * listener to the handler. Unlike the file scan, folders found here are not added to the app-wide
 * list.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.io.File;
import java.io.FilenameFilter;

class ThreadSearchImageFolder extends Thread implements BrEnvironment{
	private static final int mnFLAG_USB = 0;//for USB
	private static final int mnFLAG_IPS = 1;//inpit FAX etc
	private static final int mnFLAG_IPS_JPG = 2;//for JPG/ips
	private static final int mnFLAG_USB_JPG = 3;//for JPG/usb


	BrSQLiteExec mBrSQLiteExec = null;//include mListDbHelper
	Runnable mlistener = null;
	Handler mhandler = null;  //Thread Handler
 	/**
 	 * Volatile so a cancel() from another thread is seen by accept, which then rejects the
 	 * remaining entries instead of breaking off the listing.
 	 */
 	volatile boolean mbCancel = false;
	int mFileCount = 0;//Counting for Notice Progress of FileSearch
	int mnIncreaseFileCnt = 0;//from Intent Class
	private Context mContext = null;

	ThreadSearchImageFolder(Handler _handler, Runnable _listener, Context context){
		mlistener = _listener;
		mhandler = _handler;
  		mContext = context;
 	}

 	public void cancel(){
		mbCancel = true;
	}

 	/**
 	 * Each folder has its own try, so an interruption in the first still lets the second be
 	 * scanned; an SQLException skips the commit, but the listener is still posted.
 	 */
 	@Override
    public void run() {
        android.os.Process.setThreadPriority(
                android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mBrSQLiteExec = new BrSQLiteExec();
        try {
            try {
                if (!mbCancel) doListFiles(new File(mIPS_IMAGE_FILE_Folder.getPath()), mnFLAG_IPS_JPG);//jpg&IPS
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (!mbCancel)
                    doListFiles(new File(mSCAN_TO_USB_IMAGE_FILE_Folder.getPath()), mnFLAG_USB_JPG);//jpg&USB
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mBrSQLiteExec.commit();
        } catch (SQLException e) {

            e.printStackTrace();
        }
        mhandler.post(mlistener);
    }

	protected void doListFiles(File basedir) throws InterruptedException {
 		doListFiles(basedir,mnFLAG_USB);
	}

 	/**
 	 * Only the two JPG flags list anything, and FolderFilter ignores the flag it is given.
 	 */
 	protected void doListFiles(File basedir, int nFlagIPS_USB) throws InterruptedException {
 		File[] _filesAllFile = null;

 		if(nFlagIPS_USB == mnFLAG_IPS_JPG){
 	 		if(! mbCancel)  _filesAllFile = basedir.listFiles(new FolderFilter(mnFLAG_IPS));
		}
		else if(nFlagIPS_USB == mnFLAG_USB_JPG){
 	 		if(! mbCancel) _filesAllFile = basedir.listFiles(new FolderFilter(mnFLAG_USB));

		}
 		throwExceptionIfInterrupted();
	}

	private void throwExceptionIfInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
	        throw new InterruptedException();
	      }
	 }

  	protected class FolderFilter implements FilenameFilter {

  	    private static final String _msSTRING_UNDERBAR = "_";

  	    FolderFilter(int _nFlagIPSorUSB ) {

  	    }

 		/**
 		 * Files and empty names return false; any other entry is taken as a folder, recorded with
 		 * page number 0 if it is new, and accepted.
 		 */
 		public boolean accept(File dir, String name) {
  			File file = null;

 			if(mbCancel)
 				return false;

  			file = new File(dir + File.separator + name);

 			if(file.isFile()){
 				return false;
 			}
 			else if(name.equals("")){
 				return false;
 			}
 			else{

  				String _sPrefix	 = name;
 	  			DocumentInfo dInfo = new DocumentInfo(file,mContext);
  				if (dInfo != null){
  					if (dInfo.getFile() == null){//dintexist in db file
  						dInfo.setSqlExec(mBrSQLiteExec);
  		  				dInfo.setFile(file.toString());
  		  		  		dInfo.setCurrentPage(0);
 		  				dInfo.setDocProperty(_sPrefix,"");
 		  				dInfo.setScanDate( file.lastModified());
 		  				dInfo.setPageNumber(0);
 		  				dInfo.writeInfoinSettingFile();

  				  	}
  				}

 	  			return true;
 			}


 	    }
 	}

}
