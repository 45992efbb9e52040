/*
 * Accepts a directory entry only when it is not a directory, its name is not empty, and the name
 * ends with the configured extension in all-lowercase or all-uppercase form. Only ".pdf" and
 * ".jpg" are recognised, so any other configured extension rejects every name.
 */
package com.obvovan.mfc.brimgvwr.filer;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

import java.io.File;
import java.io.FilenameFilter;

public class ExtFileFilter implements FilenameFilter, BrEnvironment {
	
	private String _mExtention = null;
	
	/*package*/ ExtFileFilter(String _sExt) {
		_mExtention = _sExt;
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean bRet = false;
		
		// Builds the full path from dir and name so the directory check looks at the actual entry.
		File file = new File(dir + File.separator + name);
		
		if (!(file.isDirectory()) && (!name.equals(""))) {
			bRet = false;
			
			// Mixed-case endings such as "scan.Pdf" fail both endsWith tests and are rejected.
			if (_mExtention.equals(".pdf")) {
				if (name.endsWith(".pdf") || name.endsWith(".PDF")) {
					bRet = true;
				}
			} else if (_mExtention.equals(".jpg")) {
				if (name.endsWith(".jpg") || name.endsWith(".JPG")) {
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
}
