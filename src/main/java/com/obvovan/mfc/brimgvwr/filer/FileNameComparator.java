/*
 * Orders files by their full path string, ignoring case, so "/a/B.jpg" sorts before "/a/c.jpg". If
 * either argument is null, the first one is reported as greater.
 */
package com.obvovan.mfc.brimgvwr.filer;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {

@Override
public int compare(File f1, File f2) {
	int nRet;
	
	if(f1 != null && f2 != null) {
		nRet = f1.getPath().compareToIgnoreCase(f2.getPath());
	} else {
		nRet = 1;
	}
	
	return nRet;
}

}
