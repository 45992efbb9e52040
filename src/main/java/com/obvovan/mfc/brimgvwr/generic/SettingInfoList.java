package com.obvovan.mfc.brimgvwr.generic;

import java.util.ArrayList;
import java.util.List;

/**
 * Parallel lists: index i in every list describes the same file. Entries must be added and removed
 * in all nine lists together, or later indexes stop lining up.
 */
public class SettingInfoList {
	/** FileName */
	public static List<String> msTbl_FileName = new ArrayList<String>();
	/** ErrorPDFJpg */
	public static List<String> msTbl_ErrorPDFJpg = new ArrayList<String>();
	/** ThumbName */
	public static List<String> msTbl_ThumFile = new ArrayList<String>();
	/** Page Number */
	public static List<String> msTbl_PageNumber = new ArrayList<String>();
	/** Current Page */
	public static List<String> msTbl_CurrentPage = new ArrayList<String>();
	/** Scan date */
	public static List<String> msTbl_ScanDate = new ArrayList<String>();
	/** Flag of New sign */
	public static List<String> msTbl_New = new ArrayList<String>();
	/** Title */
	public static List<String> msTbl_Title = new ArrayList<String>();
	/**last Category*/
	public static List<String> msTbl_Category = new ArrayList<String>();

	/**
	 * Get position in list which file name is equal to param.
	 * 
	 * @param strFileName
	 *            file name
	 * @return List index if find success or return value -1
	 */
	public static int getListIndex(String strFileName) {
		int nPos = -1;
		for (int i = 0; i < msTbl_FileName.size(); i++) {
			String TblFileName = msTbl_FileName.get(i);
			// Matching ignores case and the first match wins, so duplicate names beyond the first
			// are never found.
			if (TblFileName.equalsIgnoreCase(strFileName)) {
				nPos = i;
				break;
			}
		}
		return nPos;
	}
	public static void deleteList(String strFileName){
		int nPos;
		nPos = getListIndex(strFileName);
		// An unknown name gives -1 and leaves every list unchanged.
		if (nPos >= 0) {
			msTbl_FileName.remove(nPos);
			msTbl_ErrorPDFJpg.remove(nPos);
			msTbl_ThumFile.remove(nPos);
			msTbl_PageNumber.remove(nPos);
			msTbl_CurrentPage.remove(nPos);
			msTbl_ScanDate.remove(nPos);
			msTbl_New.remove(nPos);
			msTbl_Title.remove(nPos);
			msTbl_Category.remove(nPos);
		}
	}
	public static void deleteAll(){
		msTbl_FileName.clear();
		msTbl_ErrorPDFJpg.clear();
		msTbl_ThumFile.clear();
		msTbl_PageNumber.clear();
		msTbl_CurrentPage.clear();
		msTbl_ScanDate.clear();
		msTbl_New.clear();
		msTbl_Title.clear();
		msTbl_Category.clear();
	}
}
