/*
 * Application object that records itself for global access and creates the storage folders the
 * viewer writes into. The converter, document list and decoder are static singletons created when
 * the class loads. Every caller of the getters therefore shares one instance for the life of the
 * process.
 */
package com.obvovan.mfc.brimgvwr;

import android.app.Application;

import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.edit.PDFandJpgFileInDecode;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;

public class BrImageApp extends Application{
	private static BrImageApp mSelf;
	private static final String TAG = "BrImageApp";

	private static PDFToJpgConvert mPDFCon = new PDFToJpgConvert();
	/**
	 * Package-private, so code in this package can also reach the list directly, not only through
	 * getDInfoListInstance.
	 */
	static DocumentInfoList mdInfoList = new DocumentInfoList();
	private static PDFandJpgFileInDecode mPDFDecode = new PDFandJpgFileInDecode();
	@Override
	public void onCreate() {
		mSelf = this;
		// All mkdirs calls share one try, so a SecurityException on one folder skips every folder
		// after it.
		try{
			// Brother/Scan/Setting
			// Brother/Scan/Image
			if (!BrEnvironment.mIPS_SETTING_FILE_Folder.exists())
				BrEnvironment.mIPS_SETTING_FILE_Folder.mkdirs();
			if (!BrEnvironment.mIPS_IMAGE_FILE_Folder.exists())
				BrEnvironment.mIPS_IMAGE_FILE_Folder.mkdirs();

			// Scan to USB
			if (!BrEnvironment.mSCAN_TO_USB_SETTING_FILE_Folder.exists())
				BrEnvironment.mSCAN_TO_USB_SETTING_FILE_Folder.mkdirs();
			// Android/data/com.obvovan.mfc.brimgvwr/files/temp
			if (!BrEnvironment.mExternalWorkFolder.exists())
				BrEnvironment.mExternalWorkFolder.mkdirs();
			// Android/data/com.obvovan.mfc.brimgvwr/files/temp/pdf
			if (!BrEnvironment.mExternalPDFFolder.exists())
				BrEnvironment.mExternalPDFFolder.mkdirs();
			// Android/data/com.obvovan.mfc.brimgvwr/files/temp/Split
			if (!BrEnvironment.mExternalSplitWorkFolder.exists())
				BrEnvironment.mExternalSplitWorkFolder.mkdirs();
			// Android/data/com.obvovan.mfc.brimgvwr/cache
			if (!BrEnvironment.mExternalCacheFolder.exists())
				BrEnvironment.mExternalCacheFolder.mkdirs();

		}catch(SecurityException ex){
			Log.d(TAG ,"onCreate@1", ex);
		}
	}

	@Override
	public void onTerminate() {

	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static BrImageApp getInstance(){
		return(mSelf);
	}

	public static PDFToJpgConvert getPDFConvertInstance(){
		return mPDFCon;
	}

	public static DocumentInfoList getDInfoListInstance(){
		return mdInfoList;
	}
	public static PDFandJpgFileInDecode getPDFDecodeInstance(){
		return mPDFDecode;
	}
}
