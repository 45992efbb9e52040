/*
 * Lists the files in a directory whose names end in .jpg, .zip or .pdf and returns them sorted by
 * last-modified time or by name. Both listing methods return null when the argument is not a
 * directory or the listing fails. The suffix test uses endsWith and so is case-sensitive: "a.JPG"
 * is left out.
 */
package com.obvovan.mfc.brimgvwr.filer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortResult {

	private static final String mFILTER_KEYWORD_JPG = ".jpg";
	private static final String mFILTER_KEYWORD_ZIP = ".zip";
	private static final String mFILTER_KEYWORD_PDF = ".pdf";

	private static final String[] _mEXTENTIONLIST = {mFILTER_KEYWORD_JPG , mFILTER_KEYWORD_ZIP, mFILTER_KEYWORD_PDF};

	public void SortEtcFile(){
	}

	public File[] GetSortEtcFileByTime(File fTargetDir){
		File[] fRet = null;

		if(fTargetDir.isDirectory()){

			fRet = fTargetDir.listFiles(new EtcFileFilter(_mEXTENTIONLIST));

			if(fRet != null && fRet.length > 1){
				// lastModified values are compared ascending, so the oldest file comes first.
				Arrays.sort(fRet,new LastModifiedComparator());
			}
		}

		return fRet;
	}


	public File[] GetSortEtcFileByFile(File fTargetDir){
		File[] fRet = null;

		if(fTargetDir.isDirectory()){

			fRet = fTargetDir.listFiles(new EtcFileFilter(_mEXTENTIONLIST));

			if(fRet != null && fRet.length > 1){
				// Names compare ignoring case, so "A.pdf" sorts before "b.jpg".
				Arrays.sort(fRet, new NameComparator());
			}

		}

		return fRet;
	}

	private class NameComparator implements Comparator<File>{

        @Override
        public int compare(File f1, File f2) {
        	return  f1.getName().compareToIgnoreCase(f2.getName());
        }
	}

	private class LastModifiedComparator implements Comparator<File>{

        @Override
        public int compare(File f1, File f2) {
            return (new Long(f1.lastModified())).compareTo(f2.lastModified());
        }
	}

	private class EtcFileFilter implements FilenameFilter
	{

		private String[] mExtensionList  = null;
		EtcFileFilter(String[] _extension)
		{
			if(_extension != null)
			{
				mExtensionList = _extension;
			}
		}

        @Override
        public boolean accept(File dir, String name) {
        	int nCnt = 0;
        	boolean bRet = false;
        	// The do-while tests at least the first suffix, so the list must be non-null and
        	// non-empty, and it stops at the first match.
        	do
        	{
        		bRet = name.endsWith(mExtensionList[nCnt]);
        		nCnt++;
        	}
        	while(!bRet && (nCnt < mExtensionList.length));

            return bRet;
        }
	}


}
