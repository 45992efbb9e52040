/*
 * Scans four storage folders on a background thread and registers the image documents it finds.
 * listFiles hands every entry to ImageFileFilter.accept, which does the work as a side effect. A
 * PDF becomes a document by itself. Each accepted JPEG is moved into an Image/<prefix> subfolder,
 * and that folder becomes the document. New documents get a DocumentInfo written through the
 * shared BrSQLiteExec and are added to the app-wide list. run commits once at the end and then
 * posts the listener to the handler.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.checkChar;

import java.io.File;
import java.io.FilenameFilter;

class ThreadSearchImageFiles extends Thread implements BrEnvironment{
	/**
	 * doListFiles lists files only for mnFLAG_USB and mnFLAG_IPS, and the filter picks the JPEG
	 * naming rule by the same two values.
	 */
	private static final int mnFLAG_USB = 0;//for USB
	private static final int mnFLAG_IPS = 1;//inpit FAX etc
	private static final int mnFLAG_IPS_JPG = 2;//for JPG/ips
	private static final int mnFLAG_USB_JPG = 3;//for JPG/usb
	/**
	 * Format for the "00" put in front of every moved JPEG name; with mn_THUM_INDEX_FIRST_CHAR at
	 * 0 it always yields "00".
	 */
	private static final String ms_THUM_INDEX_FORMAT_2 = "%02d";//index format:2-digit integer
	/**
	 * Format for the numbered names checkFile tries when the target already exists, e.g. 1 gives
	 * "00001".
	 */
	private static final String ms_THUM_INDEX_FORMAT_5 = "%05d";//index format:5-digit integer
	private static final int mn_THUM_INDEX_FIRST_CHAR = 0;

	/**
	 * Created in run, so it is null until the thread starts; every DocumentInfo the filter creates
	 * writes through it, and run commits it once.
	 */
	BrSQLiteExec mBrSQLiteExec = null;//include mListDbHelper
	Runnable mlistener = null;
	Handler mhandler = null;  //Thread Handler
	BrProgressDialog brFileSearchdlg = null;//Progreess Dialog
	/**
	 * Checked only before each folder and each listing, so a listing already in progress runs on
	 * until the dialog's cancel stops it.
	 */
	boolean mbCancel = false;
	/**
	 * Reset to 0 by each new ImageFileFilter, so the progress value restarts for every folder
	 * listed.
	 */
	int mFileCount = 0;//Counting for Notice Progress of FileSearch
	int mnIncreaseFileCnt = 0;//from Intent Class
 	private Context mContext = null;

	ThreadSearchImageFiles(Handler _handler, Runnable _listener, BrProgressDialog _brFileSearchdlg, int _nIncreaseFileCnt,
			Context context){
		mlistener = _listener;
		mhandler = _handler;
		brFileSearchdlg = _brFileSearchdlg;//from ThumnailList class
		mnIncreaseFileCnt = _nIncreaseFileCnt;
 		mContext = context;
 	}

	/**
	 * Folders are scanned in a fixed order, each in its own try, so an interruption in one folder
	 * still lets the next one run.
	 */
	public void run() {
		android.os.Process.setThreadPriority(
			android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
 		mBrSQLiteExec = new BrSQLiteExec();
 	    try{
	  	  try {
	  	  		if(! mbCancel)  doListFiles(new File(mExternalScanToUSBSaveFolder.getPath()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if(! mbCancel)  doListFiles(new File(mIPS_IMAGE_FILE_Folder.getPath()), mnFLAG_IPS_JPG);//jpg&IPS
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if(! mbCancel)  doListFiles(new File(mSCAN_TO_USB_IMAGE_FILE_Folder.getPath()), mnFLAG_USB_JPG);//jpg&USB
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			{
				try {
					if(! mbCancel)  doListFiles(new File(mExternalScanSaveFolder.getPath()), mnFLAG_IPS);//pdf&IPS
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Skipped when an SQLException comes up; a CancelRuntimeException from the dialog
			// skips the remaining folders but still commits the work done so far.
			mBrSQLiteExec.commit();
  	  } catch (SQLException e) {

  		  e.printStackTrace();
		} catch(ImageFileFilter.CancelRuntimeException e){

			mBrSQLiteExec.commit();
		}
 	    // Posted after a commit, an SQLException or a cancel, so the listener runs on the
 	    // handler's thread whenever run ends without another uncaught exception.
 	    mhandler.post(mlistener);
	}

	/**
	 * Stops only folders not yet listed; the dialog's cancel state is what breaks off a listing in
	 * progress.
	 */
	public void cancel(){
		mbCancel = true;
	}

 	protected void doListFiles(File basedir) throws InterruptedException {
 		  doListFiles(basedir,mnFLAG_USB);
	}

 	/**
 	 * The work happens inside listFiles, which calls accept for each entry; afterwards an
 	 * interrupt of this thread is turned into InterruptedException.
 	 */
 	protected void doListFiles(File basedir, int nFlagIPS_USB) throws InterruptedException {
 		File[] _filesAllFile = null;

 		if(nFlagIPS_USB == mnFLAG_IPS){//pdf&ipsico
  	 		if(! mbCancel)  _filesAllFile = basedir.listFiles(new ImageFileFilter(mnFLAG_IPS));
 		}
 		else if(nFlagIPS_USB == mnFLAG_USB){//jpg/usb
  	 		if(! mbCancel)  _filesAllFile = basedir.listFiles(new ImageFileFilter(mnFLAG_USB));
		}
		throwExceptionIfInterrupted();
	}

	private void throwExceptionIfInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
	        throw new InterruptedException();
	      }
	 }

 	/**
 	 * Filter that records documents while it is asked about each name; mnFlagIPSorUSB picks the
 	 * JPEG naming rule.
 	 */
 	protected class ImageFileFilter implements FilenameFilter {

 	    private static final String _msSTRING_UNDERBAR = "_";
 	    private static final String _msSTRING_DOT = ".";
 	    private static final String _msSTRING_IMAGE = "Image";
 	    private static final int mnINDEXMINNUMBER = 2;
 	    private static final int mn_IPS_INDEX_CHAR_NUMBER_CHECK = 4;
 	    private final String _mEXTENTION_JPG = ".jpg";
 	    private final String _mEXTENTION_JPG_LARGE = ".JPG";
 	    private final String _mEXTENTION_PDF = ".pdf";
 	    private final String _mEXTENTION_PDF_LARGE = ".PDF";
 	    private final static int mn_MAX_INDEX = 99999;

 	    private int mnFlagIPSorUSB = 0;

 	    ImageFileFilter(int _nFlagIPSorUSB) {
 	    	mnFlagIPSorUSB = _nFlagIPSorUSB;
 	    	// Resets the outer progress counter, so each folder's progress starts from zero.
 	    	mFileCount = 0;
 	    }

 	  /**
 	   * Thrown from accept to leave listFiles at once when the dialog is cancelled; run catches it
 	   * and commits.
 	   */
 	  public class CancelRuntimeException extends RuntimeException{

		private static final long serialVersionUID = 1L;
  		public CancelRuntimeException(){
		}
  		public CancelRuntimeException(String detailMessage,
 				Throwable throwable) {
 			super(detailMessage, throwable);
		}
 		public CancelRuntimeException(String detailMessage){
 			super(detailMessage);
 		}
 		public CancelRuntimeException(Throwable throwable){
 			super(throwable);
 		}
 	  }

 		/**
 		 * The cancel check comes first, so the entry after the user cancels ends the listing.
 		 * Directories and empty names are rejected without counting. Every other file is counted
 		 * for progress, even when it is neither JPEG nor PDF. Extensions match only ".jpg"/".JPG"
 		 * and ".pdf"/".PDF", so a ".Jpg" file is counted but not taken.
 		 */
 		public boolean accept(File dir, String name) {
 			boolean bRet = false;
 			if(brFileSearchdlg.isCancel())	throw new CancelRuntimeException();
 			File file = null;
 			file = new File(dir + File.separator + name);

 			if(file.isDirectory()||name.equals("")){
 				bRet = false;
 			}
 			else{
 				bRet = false;
 				if(name.endsWith(_mEXTENTION_JPG) || name.endsWith(_mEXTENTION_JPG_LARGE)){
 					bRet = true;
  					acceptJpg(mnFlagIPSorUSB,dir, name, file);
 				}
 				else if(name.endsWith(_mEXTENTION_PDF) || name.endsWith(_mEXTENTION_PDF_LARGE)){
 					bRet = true;
 					acceptPdf(dir, name, file);
 				}

				mFileCount++;
				// Progress is shown only when a non-zero count was passed in and a dialog exists.
				if (mnIncreaseFileCnt != 0)		//from Intent Class
				if (brFileSearchdlg != null)
 					brFileSearchdlg.setProgress(mFileCount);
 			}

			return  bRet;
 	    }

 		/**
 		 * JPEGs are moved only under mnFLAG_IPS or mnFLAG_USB; for other flags the name is just
 		 * accepted.
 		 */
 		private void acceptJpg(int _nFlagIPSorUSB, File dir, String name, File file){

			if(_nFlagIPSorUSB == mnFLAG_IPS){//in case of ico
	 			acceptJpgForIpsFolder(dir, name, file);
			}else if(_nFlagIPSorUSB == mnFLAG_USB){
				acceptJpgForUSBFolder(dir,name,file);
			}
		}
 		/**
 		 * Runs the prefix through each checkChar replacement in turn, because the result becomes
 		 * both a folder name and the document title; null stays null.
 		 */
 		private String checkSpecialChar(String _sString){
 			String sRetString = null;
 			if(_sString != null){
 				sRetString = checkChar.replaceAst(_sString);//*
 				sRetString = checkChar.replaceBack(sRetString);//'
 				sRetString = checkChar.replaceQues(sRetString);//?
 				sRetString = checkChar.replacSlash(sRetString);///
 				sRetString = checkChar.replacPar(sRetString);//(
 				sRetString = checkChar.replacBackPar(sRetString);//)
 				sRetString = checkChar.replacBackBar(sRetString);//[]..etc
 				sRetString = checkChar.replacDblQuo(sRetString);//"
 				sRetString = checkChar.replacDblPnt(sRetString);//:
 				sRetString = checkChar.replacSpace(sRetString);
			}
 			return sRetString;
 		}

 		/**
 		 * Needs the form prefix_index.jpg with exactly three index characters. For
 		 * "A01-1001_001.jpg" the underbar is at 8 and the dot at 12, a gap of 4. That gives prefix
 		 * "A01-1001" and index "001.jpg", and the file is moved as Image/A01-1001/00001.jpg. An
 		 * underbar at position 0 or a longer or shorter index leaves the file where it is.
 		 */
 		private void acceptJpgForIpsFolder(File dir, String name, File file){
 			if(name.length() >= 0){
 				int nUnderBar = name.lastIndexOf(_msSTRING_UNDERBAR);//A01-1001_001.jpg//Not exist underbar=-1
 				if(nUnderBar > 0){
	 				int nDot = name.lastIndexOf(_msSTRING_DOT);//A01-1001_001.jpg//Not exist dot=-1
	 				if((nDot-nUnderBar) == mn_IPS_INDEX_CHAR_NUMBER_CHECK){//only a three-character index is accepted
						String _sPrefix	 = name.substring(0,nUnderBar);//filename//A01-1001
						_sPrefix = checkSpecialChar(_sPrefix);
						//it is a file except of "index of Prefix_index.jpg"
						String _sIndex = name.substring(nUnderBar+1, nDot);
						_sIndex = _sIndex +_mEXTENTION_JPG;
						createSetFileinacceptJpg(_sPrefix,_sIndex, dir, file);
	 				}
 				}
 			}
 		}

 		/**
 		 * Takes the two characters before the last dot as the index and everything before them as
 		 * the prefix. "ABC12.jpg" gives prefix "ABC" and index "12", and the file is moved as
 		 * Image/ABC/00012.jpg. A file is left in place when its dot is at position 2 or less, or
 		 * when its index is not a non-negative integer, such as "-1" or "x5".
 		 */
 		private void acceptJpgForUSBFolder(File dir, String name, File file){
 			if(name.length() >= 0){
 				int nDot = name.lastIndexOf(_msSTRING_DOT);
 				//USB no underbar
 				if(nDot > mnINDEXMINNUMBER ){//filename need more than 2byte//Not exist dot=-1
						String _sPrefix	 = name.substring(0,nDot-mnINDEXMINNUMBER);//A01-1001_A01-1000
						_sPrefix = checkSpecialChar(_sPrefix);
						String sTmpIndex = name.substring(nDot-mnINDEXMINNUMBER,nDot);//it is a file except of "index of Prefix_index.jpg"
						try {
							if(Integer.parseInt(sTmpIndex) < 0 ) return;
				        } catch (NumberFormatException e) {
				            return;
				        }
						//though have different index(---001-----009----) cant be exist, check only firstindex
						String _sIndex = String.valueOf(mn_THUM_INDEX_FIRST_CHAR) + sTmpIndex;
	 					String sInput = _sIndex + _mEXTENTION_JPG;
						createSetFileinacceptJpg(_sPrefix,sInput, dir, file);
 				}//~if(nDot
 			}//~if(name.length() >=0)
 		}
 		/**
 		 * Returns the path unchanged if nothing is there. Otherwise it tries 00001.jpg, 00002.jpg
 		 * and so on in the same folder until a free name turns up or 99999 tries are used, and
 		 * returns the last name tried either way.
 		 */
 		File checkFile(File fMoveJpgFile){
 			int nCnt = 0;
 			File fRetFile = null;
 			if(fMoveJpgFile.exists()==true){
				do{
					String sInput = fMoveJpgFile.getParent() + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, nCnt+1) +_mEXTENTION_JPG;
					fRetFile = new File(sInput );
					nCnt ++;
				}while(fRetFile.exists() == true && nCnt < mn_MAX_INDEX);
 			}
			else{
				fRetFile = fMoveJpgFile;
   			}
 			return fRetFile;
 		}

 		/**
 		 * Creates the Image/<prefix> folder under the scanned directory, moves the file into it
 		 * and registers the folder, not the file, as the document.
 		 */
 		private void createSetFileinacceptJpg(String _sPrefix,String _sIndex, File dir, File file){

  			File fMoveJpgFile  =null ;
  			File fStoreFolder = new File(dir.toString() + File.separator + _msSTRING_IMAGE + File.separator + _sPrefix);//fStoreFolderName
  			if (!fStoreFolder.exists ()){
  				fStoreFolder.mkdirs();//無ければmake
  			}
  			// Read before the rename, since the old path no longer exists afterwards.
  			long lLastmodified = file.lastModified();
			if (_sIndex != null){

  				fMoveJpgFile = new File(dir.toString() + File.separator + _msSTRING_IMAGE + File.separator + _sPrefix + File.separator + File.separator + String.format(ms_THUM_INDEX_FORMAT_2,mn_THUM_INDEX_FIRST_CHAR) + _sIndex );
  				fMoveJpgFile = checkFile(fMoveJpgFile);
  			}
			file.renameTo(fMoveJpgFile);
  			File fPath = new File (fMoveJpgFile.getParent());
  			DocumentInfo dInfo = new DocumentInfo(fPath,mContext);
  			if (dInfo != null){
  				if (dInfo.getFile() == null){//dintexist in db file
  					dInfo.setSqlExec(mBrSQLiteExec);
  					dInfo.setFile(fPath.toString());
 	  				dInfo.setCurrentPage(0);
 	  				dInfo.setDocProperty(_sPrefix,"");
  	  				dInfo.setScanDate( lLastmodified);
  	  				dInfo.setPageNumber(-1);//to reset a new mFile
  	  				dInfo.setErrorPDForJpgFile(DocumentInfo.mnDOCUMENTINFO_ID_NEW_NO_THUMBNAIL_PDF_JPG);//0:reset error(now notig to set error)
 	  				dInfo.setNew(DocumentInfo.mnDOCUMENTINFO_ID_NEW);//to reset a new mFile
 	  				dInfo.writeInfoinSettingFile();

 	  				// The app-wide list gets the folder only when a record was written here.
 	  				BrImageApp.getDInfoListInstance().add(dInfo);

 			  	}
  			}
 		}

 		/**
 		 * A PDF is registered as its own document. The prefix is cut at the first dot, so
 		 * "a.b.pdf" is titled "a". Names starting with a dot are skipped.
 		 */
 		private void acceptPdf(File dir, String name, File file){
 			if(name.length() >= 0){
 				int nDot = name.indexOf(_msSTRING_DOT);//I0001002-2.pdf//Not exist dot=-1
 				if(nDot > 0){
					String _sPrefix = name.substring(0,nDot);//IO001002-2
 		  			DocumentInfo dInfo = new DocumentInfo(file,mContext);
  		  			if (dInfo != null){
  		  				if (dInfo.getFile() == null){//dintexist in db file
  		  					dInfo.setSqlExec(mBrSQLiteExec);
  		  					dInfo.setFile(file.toString());
  	   		  				dInfo.setCurrentPage(0);
  	   		  				dInfo.setDocProperty(_sPrefix,"");
  	   	  	  				dInfo.setScanDate( file.lastModified());
     		  				dInfo.setPageNumber(-1);//to reset a new mFile
 				  				dInfo.setErrorPDForJpgFile(DocumentInfo.mnDOCUMENTINFO_ID_NEW_NO_THUMBNAIL_PDF_JPG);//0:reset error(now notig to set error)
  	   		  				dInfo.setNew(DocumentInfo.mnDOCUMENTINFO_ID_NEW);//to reset a new mFile
   	   		  				dInfo.writeInfoinSettingFile();
  	   		  				BrImageApp.getDInfoListInstance().add( dInfo);
   	 		  			}
  		  			}
 				}//~if(nDot

			}//~if(name.length() >=0)
 		}

 	}
}
