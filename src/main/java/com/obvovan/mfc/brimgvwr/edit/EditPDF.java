/*
 * Finds the images stored in a PDF by running a native analyzer that writes its results to a
 * temporary JSON file, then reads that file back as offset and length pairs. getJpgfromPDF creates
 * the temp file in the external cache folder and calls analyzePdf. It checks the return code and
 * the JSON success flag, then builds one PageInfo for each entry of the images array.
 * JSONObjectFromFile does the file reading. The static initializer loads the native library when
 * the class is first used, before either native method can run.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.content.Context;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPDF {
  

  /**
   * One entry of the images array: a byte offset and a length, the same pair of long values that
   * partialCopy takes.
   */
  public static class PageInfo {
    long offset;
    long length;
  }

  private static final String JSONKEY_RESULT = "success";
  private static final String JSONKEY_MESSAGE = "message";
  private static final String JSONKEY_IMAGES = "images";
  private static final String JSONKEY_OFFSET = "offset";
  private static final String JSONKEY_LENGTH = "length";  
  private static final String TAG = "EditPDFtest";
  /**
   * Largest non-negative analyzePdf return code that is accepted; a code of 1001 or more gives
   * NotSupportedFileException.
   */
  private static final int PDF_PAGES_SAFETYMAX = 1000;
  private static final int JSON_LINE_SAFETYMAX = 4100;

  public static native int partialCopy(String jpegPath, String pdfPath, long offset, long length);
  private static native int analyzePdf(String pdfPath, String jsonPath);

  static {
    System.loadLibrary("pdfe");
  }

  public static PageInfo[] getJpgfromPDF(
      Context context,  
      File pdffile
     ) throws IOException, JSONException {

    File fJsonFile = null;
    try {
      BrEnvironment.mExternalCacheFolder.mkdirs();
      // The temp file is made before the argument check, so the finally block can delete it on
      // every exit path, including a null or missing PDF.
      fJsonFile = File.createTempFile("EditJpeg2", ".json", BrEnvironment.mExternalCacheFolder);
      if (pdffile == null || !pdffile.exists()) {

        throw new IOException("pdf file invalid args or not found");
      }

      int rc = analyzePdf(pdffile.getPath(), fJsonFile.getPath());
      if (rc < 0) {
        String expmsg = String.format("%d=analyzePdf (%s) ", rc, pdffile.getPath());
        Log.w(TAG, expmsg);
        throw new IOException(expmsg);
      } else if (rc > PDF_PAGES_SAFETYMAX) {
        String expmsg = String.format("%d=analyzePdf (%s) pages out of range", rc, pdffile.getPath());
        Log.w(TAG, expmsg);
        throw new NotSupportedFileException(expmsg);
      } else {
        JSONObject json = JSONObjectFromFile(fJsonFile);
        boolean resultJson = json.getBoolean(JSONKEY_RESULT);
        if (!resultJson) {
          String msg;
          try {
            msg = json.getString(JSONKEY_MESSAGE);
          } catch (JSONException e) {
            // A failure result with no message still gets reported, with N/A in place of the
            // message.
            msg = "N/A";
          }
          String expmsg = "analyzePdf (" + pdffile.getPath() + ") err. message=[" + msg + "]";
          Log.w(TAG, expmsg);
          throw new NotSupportedFileException(expmsg);
        } else {
          JSONArray imagesArrayJson = json.getJSONArray(JSONKEY_IMAGES);
          int sizeOfImages = imagesArrayJson.length();
          PageInfo[] pageInfoArray = new PageInfo[sizeOfImages];
          for (int pno = 0; pno < sizeOfImages; pno++) {
            PageInfo pi = new PageInfo();
            JSONObject imagesJson = (JSONObject) imagesArrayJson.get(pno);
            pi.offset = imagesJson.getLong(JSONKEY_OFFSET);
            pi.length = imagesJson.getLong(JSONKEY_LENGTH);
            pageInfoArray[pno] = pi;
          }
          return pageInfoArray;
        }
      }
    } finally {
      if (fJsonFile != null) {
        // Removes the temp JSON whether parsing succeeded or threw.
        fJsonFile.delete();
      }
    }
  }

  private static JSONObject JSONObjectFromFile(File fJsonFile) throws IOException, JSONException {

    FileInputStream is = null;
    try {
      is = new FileInputStream(fJsonFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      StringBuffer sb = new StringBuffer();
      for (int cnt = 0; cnt < JSON_LINE_SAFETYMAX; cnt++) {
        String ss = br.readLine();
        if (ss == null) break;
        // Lines are joined with no separator, which is harmless to JSON parsing because line
        // breaks between tokens are only whitespace.
        sb.append(ss);
      }
      return new JSONObject(sb.toString());
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }
}
