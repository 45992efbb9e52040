/*
 * Picks a file name prefix, built from category and title, that matches nothing on disk. The
 * prefix must be free for the .set file in the setting folder and for the document in the image
 * folder, which is a .pdf file or, for the jpg format, a folder named after the prefix.
 * createNewFilePrefix probes candidates with an increasing counter. The three path builders then
 * turn the chosen prefix into the same paths the probe checked.
 */
package com.obvovan.mfc.brimgvwr.generic;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

import java.io.File;

public class createNewDocPath implements BrEnvironment {

	/**
	 * Counter suffix, added after an underscore: a count of 2 gives "_(2)".
	 */
	public final static String M_S_ADD_TITLE_ARGUMENT = 	"(%d)";
	
	/**
	 * Category must be non-null, and an empty category leaves the prefix as the title alone.
	 * szFormat must be ".pdf" or ".jpg"; otherwise fNewDocPath stays null and the loop condition
	 * throws NullPointerException once the .set file is absent.
	 */
	public static String createNewFilePrefix(String sSettingFolderPath, String sImageFolderPath, String sCategoryWithoutProhibit, String sTitleWithoutProhibit, String szFormat){
		
		int nCnt = 0;
		String sNewFilePrefixTmp = "";
		
		File fNewDocPath = null;
		File fNewSettingFilePath = null;
		
		if(sCategoryWithoutProhibit.length() > 0){
			sNewFilePrefixTmp = sCategoryWithoutProhibit + "_" + sTitleWithoutProhibit;
		}
		else{
			sNewFilePrefixTmp = sTitleWithoutProhibit;
		}
		
		String sNewDocPath = "";
		String sNewSettingFilePath = sSettingFolderPath + File.separator + sNewFilePrefixTmp + ".set";
		
		// 「拡張子を加えたファイルすべて」が存在しない状態になるまでループを行う
		fNewSettingFilePath = new File(sNewSettingFilePath);
		if(szFormat.equals(".pdf")){
			sNewDocPath = sImageFolderPath + File.separator + sNewFilePrefixTmp + ".pdf";
			fNewDocPath = new File(sNewDocPath);
		}
		if(szFormat.equals(".jpg")){
			sNewDocPath = sImageFolderPath + File.separator + sNewFilePrefixTmp;
			fNewDocPath = new File(sNewDocPath);
		}
		// Each pass rebuilds the prefix from the base names rather than extending the last one, so
		// if "cat_t" is taken the candidates run "cat_t_(1)", "cat_t_(2)", and never
		// "cat_t_(1)_(2)".
		while( fNewSettingFilePath.exists() || fNewDocPath.exists() ){
			// 必ず加算する
			nCnt++;
			// カテゴリを指定している場合は、カテゴリ名 + Underscore + ファイル名で構成する
			if(sCategoryWithoutProhibit.length() > 0){
				sNewFilePrefixTmp = sCategoryWithoutProhibit + "_" + sTitleWithoutProhibit + "_" + String.format(M_S_ADD_TITLE_ARGUMENT , nCnt);
			}
			// カテゴリを指定していない場合は、ファイル名だけで構成する
			else{
				sNewFilePrefixTmp = sTitleWithoutProhibit + "_" + String.format(M_S_ADD_TITLE_ARGUMENT , nCnt);
			}
			
			sNewSettingFilePath = sSettingFolderPath + File.separator + sNewFilePrefixTmp + ".set";
			// 次の条件回避に向け、File型を生成しなおす
			fNewSettingFilePath = new File(sNewSettingFilePath);
			if(szFormat.equals(".pdf")){
				sNewDocPath = sImageFolderPath + File.separator + sNewFilePrefixTmp + ".pdf";
				fNewDocPath = new File(sNewDocPath);
			}
			if(szFormat.equals(".jpg")){
				sNewDocPath = sImageFolderPath + File.separator + sNewFilePrefixTmp;
				fNewDocPath = new File(sNewDocPath);
			}
		}
		
		
		// The prefix is free only at the moment of checking; no file or folder is created here.
		return sNewFilePrefixTmp;
	}
	
	/**
	 * Gives the same .set path that createNewFilePrefix tested for the returned prefix.
	 */
	public static String createNewSettingFilePath(String sSettingFolderPath, String sNewFilePrefix){
		
		return sSettingFolderPath + File.separator + sNewFilePrefix + ".set";
	}

	public static String createNewPDFFilePath(String sImageFolderPath, String sNewFilePrefix){
		
		return sImageFolderPath + File.separator + sNewFilePrefix + ".pdf";
	}
	
	/**
	 * No extension is added because the jpg output is a folder, matching the path
	 * createNewFilePrefix checks for ".jpg".
	 */
	public static String createNewJpgFolderPath(String sImageFolderPath, String sNewFilePrefix){
		
		return sImageFolderPath + File.separator + sNewFilePrefix;
	}
}
