/*
 * Wraps FileUtility.copyFile for callers that want a boolean instead of an IOException, swapping
 * the argument order to match.
 */
package com.obvovan.mfc.brimgvwr.generic;

import java.io.File;
import java.io.IOException;

/**
 * Copies a whole file, source first. A failure is swallowed and returns false.
 */
public class CopyFile {
	public static boolean copyFile(File src, File dst) {
		try {
			// FileUtility takes the destination first.
			FileUtility.copyFile(dst, src);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
