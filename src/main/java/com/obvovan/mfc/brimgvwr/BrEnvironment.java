/*
 * Collects the app's shared constants: log tag, package names, array indexes for list and menu
 * choices, intent extra keys, file extensions, preference names and a tree of storage folders.
 * Because this is an interface, every field is implicitly public static final. Each File path and
 * log flag is therefore computed once, when the interface is first initialized, and never
 * refreshed. App-private work folders sit under the app's Android/data files folder on external
 * storage, while scan output and the log switch file sit under a named folder at the storage root.
 * BrImageApp creates several of these folders at startup.
 */
package com.obvovan.mfc.brimgvwr;

import android.os.Environment;

import java.io.File;

public interface BrEnvironment {
	public static final long JudgeDiskFull = 1024;	//1kB
	static final String EXTRA_DOCINFOKEY = ".extra.docinfokey";

	public static final String TAG = "brImageViewer";	// ログTAG
	public static final String mPackageName = "com.obvovan.mfc.brimgvwr";
	public final String mIPRINTPackageName = "com.obvovan.mfc.brprint";


	public static final int TOAST_TIME = 5 * 1000;	// TOASTの表示時間

	public final int mnFILER_TAB_NUMBER = 2;

	// ARRAYの要素数
	public final int mnARRAY_CNT_EXT = 2;
	public final int mnARRAY_CNT_SORT = 3;
	public final int mnARRAY_CNT_SHELF = 2;
	public final int mnARRAY_NOSELECT_FUNC = 5;
	public final int mnARRAY_INDEX_0 = 0;
	public final int mnARRAY_INDEX_1 = 1;
	public final int mnARRAY_INDEX_2 = 2;
	public final int mnARRAY_INDEX_3 = 3;
	public final int mnARRAY_INDEX_4 = 4;
	public final int mnARRAY_INDEX_5 = 5;
	public final int mnARRAY_INDEX_6 = 6;
	public final int mnARRAY_INDEX_7 = 7;
	public final int mnARRAY_INDEX_8 = 8;
	public final int mnARRAY_INDEX_9 = 9;
	public final int mnARRAY_INDEX_10 = 10;
	public final int mnARRAY_INDEX_11 = 11;
	public final int mnARRAY_INDEX_12 = 12;
	public final int mnARRAY_INDEX_13 = 13;
	public final int mnARRAY_INDEX_14 = 14;
	public final int mnARRAY_INDEX_15 = 15;
	public final int mnARRAY_INDEX_16 = 16;
	public final int mnARRAY_INDEX_17 = 17;
	public final int mnARRAY_INDEX_18 = 18;
	public final int mnARRAY_INDEX_19 = 19;
	public final int mnARRAY_INDEX_20 = 20;
	public final int mnARRAY_INDEX_21 = 21;
	public final int mnARRAY_INDEX_22 = 22;
	public final int mnARRAY_INDEX_23 = 23;
	public final int mnARRAY_INDEX_24 = 24;
	public final int mnARRAY_INDEX_25 = 25;
	public final int mnARRAY_INDEX_26 = 26;
	public final int mnARRAY_INDEX_27 = 27;
	public final int mnARRAY_INDEX_28 = 28;
	public final int mnARRAY_INDEX_29 = 29;
	/**
	 * Shelf and sort indexes reuse the values 0 to 3, so each is meaningful only with the array it
	 * indexes.
	 */
	public final int mnARRAY_INDEX_SHELF_DOCUMENT = 0;
	public final int mnARRAY_INDEX_SHELF_BOOK = 1;
	public final int mnARRAY_INDEX_SORT_BY_TITLE = 0;
	public final int mnARRAY_INDEX_SORT_BY_AUTHOR = 1;
	public final int mnARRAY_INDEX_SORT_BY_TIME = 2;
	public final int mnARRAY_INDEX_SORT_BY_CATEGORY = 3;

	public final int mnKEY_DOC = 0;
	public final int mnKEY_BOOK = 1;

	// 文件格式指定用（出力結果格式保存用）
	public final int mnARRAY_INDEX_EXT_JPG = 0;
	public final int mnARRAY_INDEX_EXT_PDF = 1;
	public final int mnARRAY_INDEX_EXT_ZIP = 2;

	// Intent(SubActivityからのPutExtra)のキー
	public final String mINTENT_KEY_PUTEXTRA_FILELIST = "FileList";
	public final String mINTENT_KEY_PUTEXTRA_SHELFTYPE = "ShelfType";
	public final String mINTENT_KEY_PUTEXTRA_SORTTYPE = "SortType";
	public final String mINTENT_KEY_PUTEXTRA_TOPPOS = "TopPos";
	public final String mINTENT_KEY_PUTEXTRA_TOPPOSY = "TopPosY";
	public final String mINTENT_KEY_COMBINE_INDEX_LIST = "CombineIndexList";

	// 文字列
	public final String msBROTHER_FOLDER_NAME = "Brother";
	public final String mSTRING_SLASH = "/";
	public final String mSTRING_POINT = ".";
	public final String mSTRING_UNDERBAR = "_";
	public final String msTEMP_FOLDER_NAME = "/temp";
	public final String msTHUMBCACHE_FOLDER_NAME = "/thumbcache";

	/**
	 * The storage root is read once. With root /sdcard this is
	 * /sdcard/Android/data/com.obvovan.mfc.brimgvwr/files.
	 */
	public final File mExternalTempFolder = new File(
			String.format("%s/Android/data/%s/files", Environment.getExternalStorageDirectory().getPath(), mPackageName));

	/**
	 * Uses the same root and package as mExternalTempFolder but ends in cache. With root /sdcard
	 * this gives /sdcard/Android/data/com.obvovan.mfc.brimgvwr/cache.
	 */
	public final File mExternalCacheFolder = new File(
			String.format("%s/Android/data/%s/cache", Environment.getExternalStorageDirectory().getPath(), mPackageName));
	/**
	 * Concatenating a File with a String uses its path, so this is the files folder plus /temp.
	 * The Rotate, Combine, Split, pdf and ListSave folders below all nest inside it.
	 */
	public final File mExternalWorkFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME);
	public final File mExternalRotateWorkFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/Rotate");
	public final File mExternalCombineWorkFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/Combine");
	/**
	 * Sits one level below mExternalCombineWorkFolder, so mkdirs on it also creates Combine.
	 */
	public final File mExternalCombinePdfWorkFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/Combine/pdf");
	public final File mExternalSplitWorkFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/Split");
	public final File mExternalPDFFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/pdf");

	public final File mExternalListSaveFolder = new File(mExternalTempFolder + msTEMP_FOLDER_NAME + "/ListSave");
	/**
	 * Base of the shared tree at the storage root, named by msBROTHER_FOLDER_NAME.
	 */
	public final File mExternalSaveFolderBase = new File(String.format(
			"%s/%s", Environment.getExternalStorageDirectory().getPath(), msBROTHER_FOLDER_NAME));

	public final File mExternalScanSaveFolder = new File(mExternalSaveFolderBase + "/Scan");
	/**
	 * Resolves to the same path as mExternalSaveFolderBase but is built separately from the
	 * storage root.
	 */
	public final File mExternalScanToUSBSaveFolder = new File(
			String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), msBROTHER_FOLDER_NAME));
	public final File mIPS_SETTING_FILE_Folder = new File(mExternalSaveFolderBase + "/Scan/Setting");
	public final File mIPS_IMAGE_FILE_Folder = new File(mExternalSaveFolderBase + "/Scan/Image");

	/**
	 * Unlike mIPS_SETTING_FILE_Folder, this skips the Scan level and goes root, base folder, then
	 * Setting.
	 */
	public final File mSCAN_TO_USB_SETTING_FILE_Folder = new File(
			String.format("%s/%s/Setting", Environment.getExternalStorageDirectory().getPath(), msBROTHER_FOLDER_NAME));
	public final File mSCAN_TO_USB_IMAGE_FILE_Folder = new File(
			String.format("%s/%s/Image", Environment.getExternalStorageDirectory().getPath(), msBROTHER_FOLDER_NAME));
	/**
	 * Thumbnail caches sit beside temp under the files folder, with split and twopage subfolders.
	 */
	public final File mExternalThumbcacheFolder = new File(mExternalTempFolder + msTHUMBCACHE_FOLDER_NAME);
	public final File mExternalThumbcacheSplitFolder = new File(mExternalTempFolder + msTHUMBCACHE_FOLDER_NAME + "/split");
	public final File mExternalThumbcacheTwoPageViewSettingFolder = new File(mExternalTempFolder + msTHUMBCACHE_FOLDER_NAME + "/twopage");

	// 日志开启情况の确认文件
	public final File mLogEnableFile =
			new File(mExternalSaveFolderBase + File.separator + "iv.log.on");

	// 日志開啓
	public boolean LOGI = mLogEnableFile.exists();
	public boolean LOGD = mLogEnableFile.exists();
	public boolean LOGV = mLogEnableFile.exists();
	public boolean LOGW = mLogEnableFile.exists();

	// ファイルコード
	public final int mnFILE_SIZE_KB1024 = 1024;

	/**
	 * Pads an integer to at least three digits, so 7 becomes 007 and 123 stays 123; values above
	 * 999 keep all their digits.
	 */
	public final String mnARGUMENT_INT_3 = "%03d";

	// 浏览功能（选择）
	public final String mKEYSELECTTAB = "KeySelectTab";
	public final String mSHAREDPREF_SELECTTAB = "SharedPref_SelectTab";

	public final String mKEYSELECTFUNC = "KeySelectFunc";
	public final String mSHAREDPREF_SELECTFUNC = "SharedPref_SelectFunc";

	public final int mnARRAY_INDEX_RENAME = 0;
	public final int mnARRAY_INDEX_SHARE = 1;
	public final int mnARRAY_INDEX_DELETE = 2;
	public final int mnARRAY_INDEX_RIGHT_ROTATE = 3;
	public final int mnARRAY_INDEX_LEFT_ROTATE = 4;
	public final int mnARRAY_INDEX_MOVE = 5;
	public final int mnARRAY_INDEX_FILE_REFRESH = 7;
	public final int mnARRAY_INDEX_FILE_COMBINE = 8;
	public final int mnARRAY_INDEX_FUNC_CNT = 5;
	public final int mnDOC_WIDTH_810 = 810;
	public final int mnDOC_HEIGHT_1060 = 1060;
	public final double mdwDOC_WIDTH_8_POINT_1 = 8.1;
	public final double mdwDOC_HEIGHT_10_POINT_6 = 10.6;

	public final String STRING_PDF = "pdf";
	public final String STRING_PDF_LARGE = "PDF";
	public final String STRING_ZIP = "zip";
	public final String FORMAT_PDF = ".pdf";
	public final String FORMAT_PDF_LARGE = ".PDF";
	public final String FORMAT_JPG = ".jpg";
	public final String FORMAT_JPG_LARGE = ".JPG";
	public final String FORMAT_JPQ = ".jpq";
	public final String FORMAT_SET = ".set";
	public final String FORMAT_ZIP = ".zip";
	/**
	 * 50 * 1024 = 51200, fifty times JudgeDiskFull.
	 */
	public final long JudgeDiskNearFull = 50 * 1024;

	/**
	 * Preference file name, and the keys inside it, for remembered book and document naming
	 * fields.
	 */
	public final String mSHAREDPREF_RENAMEINFO = "SharedPref_RenameInfo";
	public final String mKEY_BOOKAUTHOR = "KeyBookAuthor";
	public final String mKEY_BOOKTITLE = "KeyBookTitle";
	public final String mKEY_DOCCATEGORY = "KeyDocCategory";
	public final String mKEY_BOOKVOLUME = "KeyBookVolume";
	public final String mKEY_DOCTITLE = "KeyDocTitle";
}
