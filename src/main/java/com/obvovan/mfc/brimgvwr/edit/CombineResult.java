/*
 * Merges the documents whose ids are listed into the first of them on a background thread,
 * producing either a folder of numbered JPG pages or a PDF, depending on what the first document
 * is. combineData runs the steps in order: it resets the work folders and converts one page of
 * each PDF to find unsupported ones. It then gathers every source's pages into work subfolders
 * named by list position, assembles them into the target, deletes the other sources and updates
 * the target's record. PDF conversion is asynchronous: a queue of pending ids is fed one at a time
 * to the shared converter, onResult advances it, and sleep() polls until it empties. Progress
 * moves through the bands 0 to 30, 30 to 60 and 60 to 100, and an error or cancel moves picture
 * folders back out of the work area.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.Log;
import com.obvovan.mfc.brimgvwr.generic.AndroidContentMaintainer;
import com.obvovan.mfc.brimgvwr.generic.BrProgressDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CombineResult extends Thread implements BrEnvironment, PDFToJpgConvert.AsyncResult {

    boolean     mbCheckUnsupportedPDF = false;
    PDFToJpgConvert mPdftoJpgConvt = null;
    Runnable    mlistener = null;
    Handler     mhandler = null;
    DocumentInfoList         mdInfoList = null;

    boolean     bNoUnsupportedPDF = false;
    long[]      mlCombineDataIdList = null;
    boolean     bExistUnsupportedPDF = false;
    /**
     * True only while combineData runs the unsupported-PDF check; it switches onResult,
     * addNextPdfDoc and sleep to one-page conversions and the first progress band.
     */
    boolean     bCheckExistUnsupportedPDF = false;

    File        mPDFFile = null;
    String      mJpgPrefix = null;
    File        mCombineWkPDFFile = null;
    String      mTitle = null;
    String      mCategory = null;
    File        mJpgFileFolder = null;
    int         mnJpgOrPdfFlag = 0;    // 0:JPG 1:PDF

    int         mnPageCount = 0;
    long        mlDinfo = 0;
    /**
     * Queue of document ids still to convert, whose head is the one in progress; sleep() blocks
     * until it is empty, so clearing it (cancel() or a failed conversion) releases that wait.
     */
    List<Long>  mlNoExtrctPDFList = new LinkedList<Long>();
    /**
     * Id handed to the converter most recently; onResult and moveJpgFromExtractJpg use it to know
     * whose pages just arrived.
     */
    long        mlCurrExtrctPDF = 0;

    private static final int mnJPG = 0;
    private static final int mnPDF = 1;

    private static final int mnSLEEP_TIME = 10;

    private static final int mn_PROGRESS_MAX = 100;
    /**
     * Progress bands: the check fills 0 to 30, full PDF extraction 30 to 60, and assembling pages
     * 60 to 100.
     */
    private static final int mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED = 30;
    private static final int mn_PROGRESS_MAX_FINISH_EXTRACT_PDF = 60;
    public static final int mn_PROGRESS_UPDATE_INTERVAL = 5;

    long        mlPDFCount = 0;
    /**
     * Zero-padded five-digit page names: the call sites add 1, so the first page is 00001.jpg and
     * a plain name sort keeps page order.
     */
    static final String     mn_ARGUMENT_INT = "%05d";
    static final int    mnPREFIX_NUMBER = 6;
    /**
     * Names work subfolders by list position, e.g. position 3 is 00003, so sorting by name follows
     * the combine list.
     */
    private static final String     ms_THUM_INDEX_FORMAT_5 = "%05d";
    int         mnJpgFolderCount = 0;

    boolean     mbError = false;
    boolean     mbCancel = false;

    /**
     * Set when any combined document reports getNew() of 0; setInfoInDocInfo then sets the same on
     * the target.
     */
    boolean     mbNew = false;
    static final String     mSTRING_DOT = ".";
    static final String     mSTRING_UNDERBAR = "_";
    static final int        mnRES = 100;
    static final String     mnSTRING_SLASH = "/";

    /**
     * Created only on KitKat and later; each rename checks it for null and otherwise falls back to
     * File.renameTo.
     */
    private AndroidContentMaintainer mMaintainer = null;

    /**
     * Orders files by name, ignoring case; if either file is null the result is 1.
     */
    public class FileNameComparator implements Comparator<File> {
        public int compare(File f1, File f2) {
            int nRet = 1;
            if (f1 != null && f2 != null) {
                nRet = f1.getName().compareToIgnoreCase(f2.getName());
            }
            return nRet;
        }
    }

    ProgressDialog mCombineCanceldlg = null;
    BrProgressDialog brCombinedlg = null;

    /**
     * Registers with the shared converter so onResult receives its events; combineData or run
     * removes the listener again.
     */
    public CombineResult(Handler _handler,Runnable _listener,long[] _lCombineDataIdList,
                         BrProgressDialog _brCombinedlg,ProgressDialog _combineCanceldlg,
                         Context context) {
        mPdftoJpgConvt = BrImageApp.getPDFConvertInstance();
        mPdftoJpgConvt.addEventListener(this);
        mdInfoList = BrImageApp.getDInfoListInstance();
        mhandler = _handler;
        mlistener = _listener;
        mlCombineDataIdList = _lCombineDataIdList;
        brCombinedlg = _brCombinedlg;
        mCombineCanceldlg = _combineCanceldlg;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMaintainer = new AndroidContentMaintainer(context);
        }
    }

    /**
     * Clearing the queue lets a waiting sleep() return at once, and the flag stops the collect and
     * assembly loops.
     */
    public void cancel() {
        mbCancel = true;
        mlNoExtrctPDFList.clear();
    }

    public boolean getError() {
        return mbError;
    }
    /**
     * A cancel unwinds here through CancelRuntimeException, and leaves the converter's listeners
     * as combineData does. Either way, the cancel dialog is dismissed and the listener is posted.
     * Any other exception skips both.
     */
    public void run() {
        try {
            combineData();
        } catch (CancelRuntimeException e) {
            mPdftoJpgConvt.removeEventListener(this);
            System.gc();
        }
        if (mCombineCanceldlg != null) {
            mCombineCanceldlg.dismiss();
            mCombineCanceldlg = null;
        }
        // Posting runs the listener on the handler's thread once the combine has ended, whatever
        // its result.
        mhandler.post(mlistener);
    }

    /**
     * Precondition: the id list has at least one entry; its first id is the target and fixes the
     * mode. A CancelRuntimeException from any step leaves here at once, skipping putBackJpg and
     * the listener removal below; run then removes the listener itself.
     */
    public void combineData() {
        mbError = false;
        mbCancel = false;

        initCombine(mlCombineDataIdList[0]);
        // The flag must be set before the check starts and cleared only after its wait, because
        // onResult and sleep choose their behaviour from it.
        bCheckExistUnsupportedPDF = true;
        checkUnsupportedPDFInCombineList();
        sleep();
        bCheckExistUnsupportedPDF = false;
        // A single failing one-page conversion sets bExistUnsupportedPDF, and then nothing is
        // combined or deleted.
        if (!bExistUnsupportedPDF) {
            mlPDFCount = 0;
            combineProcess();
            sleep();
            if (mnJpgOrPdfFlag == mnPDF) {
                if(!mbError && !mbCancel) {
                    combinePDF();
                    deleteDInfoAndFile();
                }
            } else if (mnJpgOrPdfFlag == mnJPG) {
                if(!mbError && !mbCancel) {
                    combineJpg();
                    deleteDInfoAndFile();
                }
            }
            // Picture folders already moved into the work area go back to their documents.
            if (mbError || mbCancel) {
                putBackJpg();
            }
            // Skipped after an error or a cancel, which leave the target as it was.
            if (!brCombinedlg.isCancel() && !mbError && !mbCancel) {
                DocumentInfo dInfo = mdInfoList.get(mlCombineDataIdList[0]);
                setInfoInDocInfo(dInfo);
            }
        }
        mPdftoJpgConvt.removeEventListener(this);
    }

    /**
     * In JPG mode position 0 is skipped, since its pages already sit in the target folder; in PDF
     * mode position 0 is extracted like the rest.
     */
    void combineProcess() {
        mlPDFCount = 0;
        for (int nCnt = 0; nCnt < mlCombineDataIdList.length && !mbCancel; nCnt++) {
            // A dialog cancel unwinds by exception, while cancel() only ends the loop.
            if (brCombinedlg.isCancel()) {
                throw new CancelRuntimeException();
            }
            if (mnJpgOrPdfFlag == mnJPG) {
                if (nCnt != 0) {
                    combine(mlCombineDataIdList[nCnt],nCnt);
                }
            } else if (mnJpgOrPdfFlag == mnPDF) {
                combine(mlCombineDataIdList[nCnt],nCnt);
            }
        }
    }

    /**
     * Writes the page count, title and category through one BrSQLiteExec and commits, rolling back
     * on SQLException.
     */
    void setInfoInDocInfo(DocumentInfo _dInfo) {
        BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();
        try {
            _dInfo.setSqlExec( mBrSQLiteExec);
            if (mbNew) {
                _dInfo.setNew(0);
                _dInfo.setErrorPDForJpgFile(0);
            }
            _dInfo.setPageNumber(mnPageCount);
            _dInfo.setDocProperty(mTitle,mCategory);
            _dInfo.writeInfoinSettingFile();
            mBrSQLiteExec.commit();
        } catch (SQLException e) {
            mBrSQLiteExec.rollback();
            e.printStackTrace();
        }
    }

    /**
     * Busy-waits in 10 ms steps until the PDF queue is empty, refreshing the progress band of the
     * current phase on each pass. It returns at once if nothing was queued, and keeps waiting for
     * as long as onResult, addNextPdfDoc or cancel() leave the queue non-empty.
     */
    private void sleep() {
        while (mlNoExtrctPDFList.size() > 0) {
            if (!bCheckExistUnsupportedPDF) {
                setProgressinExtractPDF(mlPDFCount);
            }
            else {
                setProgressinCheckUnsupportedPDF(mlPDFCount);
            }
            try {
                Thread.sleep(mnSLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picture documents are moved whole into the work area; PDFs are queued for full conversion.
     */
    private void combine(long _dInfoID, int _nCombineCnt) {
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        if (dInfo.getNew() == 0) {
            mbNew = true;
        }
        if (!dInfo.isPDF()) {
            getJpgFromJpg(_dInfoID,_nCombineCnt);
        } else {
            getJpgFromPDF(_dInfoID);
        }
    }

    /**
     * mTitle starts empty, so the title and category come from the first document in list order
     * whose title is not empty. Only files ending in .pdf or .PDF are queued for a one-page test
     * conversion.
     */
    private void extractPDFforCheckDocument(long _dInfoID) {
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        if (mTitle.equals("")) {
            mTitle = dInfo.getDocProperty().getTitle();
            mCategory = dInfo.getDocProperty().getCategory();
        }
        if (dInfo.getFile().toString().endsWith(".pdf") || dInfo.getFile().toString().endsWith(".PDF")) {
            getOnePageJpgFromPDF(_dInfoID);
        }
    }

    /**
     * Deletes two levels under the work folder: the children of each entry, then the entry itself.
     */
    void clearOldFile() {
        File[] fOldFolderList = mExternalCombineWorkFolder.listFiles();
        if (fOldFolderList != null && fOldFolderList.length > 0) {
            for (int nCnt = 0 ;nCnt < fOldFolderList.length; nCnt++) {
                File[] fOldFileListFiles = fOldFolderList[nCnt].listFiles();
                if (fOldFileListFiles != null && fOldFileListFiles.length > 0) {
                    for (int nFileCnt = 0; nFileCnt < fOldFileListFiles.length; nFileCnt++) {
                        fOldFileListFiles[nFileCnt].delete();
                    }
                }
                fOldFolderList[nCnt].delete();
            }
        }
    }

    /**
     * Resets the counters, and sets the title and category to empty strings for
     * extractPDFforCheckDocument to fill. It then prepares the work area for the first document's
     * mode.
     */
    private void initCombine(long _dInfoID) {
        mlPDFCount = 0;
        mnJpgFolderCount = 0;
        mTitle = new String();
        mCategory = new String();
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        if (!dInfo.isPDF()) {
            initCombineJpg(dInfo);
        } else {
            initCombinePdf(dInfo);
        }
    }

    /**
     * Renumbers the target's pictures in name order so combineJpg can append after them, and the
     * page count starts at that number. Example: three files become 00001.jpg to 00003.jpg, and
     * the next appended page is 00004.jpg.
     */
    void initCombineJpg(DocumentInfo dInfo) {
        deletePreviousCombineDatabeforeCombine();
        mJpgFileFolder = dInfo.getFile();
        File[] fList = mJpgFileFolder.listFiles();
        Arrays.sort(fList, new FileNameComparator());
        renameList(fList);
        mnPageCount = fList.length;
        mnJpgOrPdfFlag = mnJPG;
    }

    void renameList(File[] fList) {
        for (int nCnt = 0 ;nCnt < fList.length; nCnt++) {
            File fNewFile = new File(fList[nCnt].getParent() + File.separator + String.format(mn_ARGUMENT_INT, nCnt + 1) + ".jpg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                mMaintainer.renameFile(fList[nCnt], fNewFile);
            } else {
                fList[nCnt].renameTo(fNewFile);
            }
        }
    }

    /**
     * Empties the PDF work folder and copies the target PDF there under its own name. combinePDF
     * writes into that copy and copies it back only without an error, so a failed combine leaves
     * the original untouched.
     */
    void initCombinePdf(DocumentInfo dInfo) {
        deletePreviousCombineDatabeforeCombine();
        mPDFFile = dInfo.getFile();
        if (!mExternalCombinePdfWorkFolder.exists()) {
            mExternalCombinePdfWorkFolder.mkdir();
        }
        deleteBeforeCombinePdf();
        mCombineWkPDFFile = new File(mExternalCombinePdfWorkFolder.toString() + mnSTRING_SLASH + mPDFFile.getName());
        if (!mCombineWkPDFFile.exists()) {
            try {
                mCombineWkPDFFile.createNewFile();
                FileUtility.copyFile(mCombineWkPDFFile, mPDFFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mnJpgOrPdfFlag = mnPDF;
        // In PDF mode pages are counted as combinePDF writes them.
        mnPageCount = 0;
    }

    /**
     * Same two-level delete as clearOldFile, without the empty-list check.
     */
    void deletePreviousCombineDatabeforeCombine() {
        File[] fList = mExternalCombineWorkFolder.listFiles();
        if (fList != null) {
            for (int nCnt = 0; nCnt < fList.length ;nCnt++) {
                File[] fFileList = fList[nCnt].listFiles();
                if (fFileList != null) {
                    for (int nFileCnt = 0; nFileCnt < fFileList.length; nFileCnt++) {
                        fFileList[nFileCnt].delete();
                    }
                }
                fList[nCnt].delete();
            }
        }
    }

    void deleteBeforeCombinePdf() {
        File[] fFileList = mExternalCombinePdfWorkFolder.listFiles();
        if (fFileList != null) {
            for (int nFileCnt = 0; nFileCnt < fFileList.length; nFileCnt++) {
                fFileList[nFileCnt].delete();
            }
        }
    }

    /**
     * Queues every listed document; the PDFs start one-page conversions, which sleep() then waits
     * for.
     */
    void checkUnsupportedPDFInCombineList() {
        for (int nCnt = 0; nCnt < mlCombineDataIdList.length; nCnt++) {
            extractPDFforCheckDocument(mlCombineDataIdList[nCnt]);
        }
    }

    /**
     * Starts the converter at once if the queue is empty; otherwise the id waits in the queue, and
     * addNextPdfDoc starts it when the one ahead finishes.
     */
    private void getJpgFromPDF(long _dInfoID) {
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        if (mlNoExtrctPDFList.size() == 0) {
            mlCurrExtrctPDF = dInfo.getdInfoID();
            mlPDFCount++;
            mPdftoJpgConvt.convertPDFtoJPG(dInfo.getdInfoID());
            mlNoExtrctPDFList.add(mlCurrExtrctPDF);
        } else {
            mlNoExtrctPDFList.add(dInfo.getdInfoID());
        }
    }

    /**
     * Same queueing as getJpgFromPDF, but the converter is asked for a single page, which is
     * enough for onResult to see whether the PDF converts.
     */
    private void getOnePageJpgFromPDF(long _dInfoID) {
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        if (mlNoExtrctPDFList.size() == 0) {
            mlCurrExtrctPDF = dInfo.getdInfoID();
            mPdftoJpgConvt.convertPDFtoJPG(mlCurrExtrctPDF, true);
            mlNoExtrctPDFList.add(mlCurrExtrctPDF);
        } else {
            mlNoExtrctPDFList.add(dInfo.getdInfoID());
        }
    }


    private void getJpgFromJpg(long _dInfoID, int _nCombineCnt) {
        DocumentInfo dInfo = mdInfoList.get(_dInfoID);
        File[] _fFileList = dInfo.getFilePathList();
        if (_fFileList != null) {
            moveJpg(_fFileList,_nCombineCnt);
        }
    }

    /**
     * Moves the folder holding the first listed file into a work subfolder named by position, e.g.
     * position 2 goes to 00002. The list must not be empty, since its first entry gives the
     * folder.
     */
    private void moveJpg(File[] _fFileList,int _nCombineCnt) {
        if (_fFileList != null) {
            if (!mExternalCombineWorkFolder.exists()) {
                mExternalCombineWorkFolder.mkdirs();
            }

            File fMoveFileFolder = new File(mExternalCombineWorkFolder + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, _nCombineCnt));
            File fJpgParentFolder = _fFileList[0].getParentFile();
            fMoveFileFolder.mkdirs();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                mMaintainer.renameFolder(fJpgParentFolder, fMoveFileFolder);
            } else {
                fJpgParentFolder.renameTo(fMoveFileFolder);
            }
        }
    }

    /**
     * Undoes moveJpg for a combine that ends in an error or a cancel: each picture document's
     * folder comes back from the work subfolder named by its list position.
     */
    private void putBackJpg() {
        // Starts at 1, matching combineProcess, which never moves position 0's folder. PDF
        // documents are skipped because only their extracted copies were in the work area.
        for (int nCnt = 1; nCnt < mlCombineDataIdList.length; nCnt++) {
            DocumentInfo dInfo = mdInfoList.get(mlCombineDataIdList[nCnt]);
            File fMoveFileFolder = new File(mExternalCombineWorkFolder + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, nCnt));
            if (!dInfo.isPDF() && fMoveFileFolder.exists()) {
                // Creates the document's folder path before the work subfolder is renamed onto it.
                dInfo.getFile().mkdirs();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                    mMaintainer.renameFolder(fMoveFileFolder, dInfo.getFile());
                } else {
                    fMoveFileFolder.renameTo(dInfo.getFile());
                }
            }
        }
    }

    /**
     * Only the converter's done event is handled. Any result other than success empties the queue,
     * which ends the wait in sleep(), and flags an error; during the check it also marks the set
     * as unsupported.
     */
    public void onResult(int event, int resultCode, int nPage ) {
        Log.d("brImageViewer", "onResult(" + event);
        // event 4: PDF to JPEG conversion finished, result code 0: success
        if( event == PDFToJpgConvert.EV_DONE ) {
            if( resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK ) {
                if (!bCheckExistUnsupportedPDF) {
                    moveJpgFromExtractJpg();
                } else {
                    addNextPdfDoc();
                }
                mlPDFCount++;
            }
            else {
                mlNoExtrctPDFList.clear();
                mbError = true;
                if (bCheckExistUnsupportedPDF)	bExistUnsupportedPDF = true;
            }
        }
    }

    /**
     * Moves the converter's output into the work subfolder for the position of mlCurrExtrctPDF,
     * then starts the next queued PDF. Example: an id at position 2 lands in 00002, and an id not
     * found falls back to 00000.
     */
    private void moveJpgFromExtractJpg() {
        File[] _fJpgfiles = mExternalPDFFolder.listFiles();
        if (_fJpgfiles != null) {

            int nCombineCnt = 0;
            for (int nCnt = 0; nCnt < mlCombineDataIdList.length; nCnt++) {
                if (mlCombineDataIdList[nCnt] == mlCurrExtrctPDF) {
                    nCombineCnt = nCnt;
                    break;
                }
            }

            File fMoveFileFolder = new File(mExternalCombineWorkFolder + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, nCombineCnt));
            // A stale subfolder with that name is emptied and removed so that the rename can take
            // its place.
            if (fMoveFileFolder.exists() && fMoveFileFolder.isDirectory()) {
                File[] fFileList = fMoveFileFolder.listFiles();
                if (fFileList != null && fFileList.length > 0) {
                    for (int nFileCnt = 0; nFileCnt < fFileList.length; nFileCnt++) {
                        fFileList[nFileCnt].delete();
                    }
                }
                fMoveFileFolder.delete();
            }
            fMoveFileFolder.mkdirs();
            if (!brCombinedlg.isCancel()) {
                // The whole extraction folder is renamed and then recreated empty for the next
                // conversion; after a dialog cancel the pages stay where they are.
                mExternalPDFFolder.renameTo(fMoveFileFolder);
                mExternalPDFFolder.mkdirs();
            }
        }
        addNextPdfDoc();
    }

    private void addNextPdfDoc(){
        // The cast makes this remove(Object), so the id is removed by value rather than as an
        // index.
        mlNoExtrctPDFList.remove((Long)mlCurrExtrctPDF);
        if (mlNoExtrctPDFList.size() > 0) {
            mlCurrExtrctPDF = mlNoExtrctPDFList.get(0);
            mlPDFCount++;
            // Only files ending in .pdf or .PDF are sent to the converter: one page during the
            // check, all pages otherwise.
            if (mdInfoList.get(mlCurrExtrctPDF).getFile().toString().endsWith(".pdf") || mdInfoList.get(mlCurrExtrctPDF).getFile().toString().endsWith(".PDF")){
                if (!bCheckExistUnsupportedPDF) {
                    BrImageApp.getPDFConvertInstance().convertPDFtoJPG(mlCurrExtrctPDF);
                }
                else {
                    BrImageApp.getPDFConvertInstance().convertPDFtoJPG(mlCurrExtrctPDF, true);
                }
            }
        }
    }

    /**
     * Maps the count into the 30 to 60 band. With 4 documents and a count of 2, 2*30/4 + 30 = 45;
     * a count of 5 gives 67, which is held at 60.
     */
    void setProgressinExtractPDF(long lPDFCount)
    {
        int nPrgrs = (int)(lPDFCount * mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED / mlCombineDataIdList.length + mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED);
        if (nPrgrs > mn_PROGRESS_MAX_FINISH_EXTRACT_PDF) {
            nPrgrs = mn_PROGRESS_MAX_FINISH_EXTRACT_PDF;
        }
        brCombinedlg.setProgress(nPrgrs);
    }

    /**
     * Maps mlPDFCount into the 0 to 30 band: with 3 documents and a count of 1, 1*30/3 = 10, and
     * anything past 30 is held at 30.
     */
    void setProgressinCheckUnsupportedPDF(long lPDFCount)
    {
        int nPrgrs = (int)(mlPDFCount * mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED / mlCombineDataIdList.length);
        if (nPrgrs > mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED) {
            nPrgrs = mn_PROGRESS_MAX_FINISH_CHECK_UNSUPPORTED;
        }
        brCombinedlg.setProgress(nPrgrs);
    }

    /**
     * Appends every JPG from the work subfolders, in name order, to the work PDF at resolution
     * 100. The pdf subfolder holds the work PDF itself and is skipped. On a dialog cancel or a
     * cancel() the partial PDF is closed and deleted before unwinding. A page or the PDF that
     * cannot be written, or a failed copy, is an error: the target is not replaced, or the
     * sources are kept.
     */
    private void combinePDF() {
        BrPDFCreate brPdfCreateNew = new BrPDFCreate();
        brPdfCreateNew.BrImgPdfOpen(mCombineWkPDFFile.getPath());
        File[] fJpgFileFolder = mExternalCombineWorkFolder.listFiles();
        if (fJpgFileFolder != null) {
            Arrays.sort(fJpgFileFolder, new FileNameComparator());
        }

        if (fJpgFileFolder != null) {
            mnPageCount = 0;
            for (int nCnt = 0; nCnt < fJpgFileFolder.length; nCnt++) {
                if (fJpgFileFolder[nCnt].exists() && fJpgFileFolder[nCnt].isDirectory() && !fJpgFileFolder[nCnt].equals(mExternalCombinePdfWorkFolder)) {
                    File[] fJpgFile = fJpgFileFolder[nCnt].listFiles();
                    Arrays.sort(fJpgFile, new FileNameComparator());
                    for (int nFileCnt = 0; nFileCnt < fJpgFile.length; nFileCnt++) {
                        // A failed page only flags the error; the loop carries on, and the flag
                        // later stops the copy-back.
                        if (!brPdfCreateNew.BrImgPdfFileWrite(fJpgFile[nFileCnt].getPath(), mnRES)) {
                            mbError = true;
                        }
                        if (mbCancel){
                            brPdfCreateNew.BrImgPdfClose();
                            mCombineWkPDFFile.delete();
                            throw new CancelRuntimeException();
                        }
                        if (brCombinedlg.isCancel()) {
                            brPdfCreateNew.BrImgPdfClose();
                            mCombineWkPDFFile.delete();
                            throw new CancelRuntimeException();
                        }
                        mnPageCount++;
                    }
                }
                // Maps the folder position into 60 to 100: with 4 folders, position 2 gives 2*40/4
                // + 60 = 80.
                int nPrgrs = nCnt * (mn_PROGRESS_MAX - mn_PROGRESS_MAX_FINISH_EXTRACT_PDF)/fJpgFileFolder.length + mn_PROGRESS_MAX_FINISH_EXTRACT_PDF;
                brCombinedlg.setProgress(nPrgrs);
            }
        }
        if (!brPdfCreateNew.BrImgPdfClose()) {
            mbError = true;
        }
        // Disables the dialog's cancel button from here on, before the result is copied over the
        // target.
        cancelButtonInvalid();
        try {
            if (!mbError) {
                FileUtility.copyFile(mPDFFile, mCombineWkPDFFile);
                mCombineWkPDFFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mbError = true;
        }
    }

    /**
     * Renames every JPG from the work subfolders, in name order, into the target folder, numbering
     * on from the current page count. A cancel() ends the current folder's loop, and each later
     * folder stops at its first file; a dialog cancel unwinds at once. Progress uses the same 60
     * to 100 mapping as combinePDF.
     */
    private void combineJpg() {
        File[] fJpgFileFolder = mExternalCombineWorkFolder.listFiles();
        if (fJpgFileFolder != null) {
            Arrays.sort(fJpgFileFolder, new FileNameComparator());
        }
        if (fJpgFileFolder != null) {
            for (int nCnt = 0; nCnt < fJpgFileFolder.length; nCnt++) {
                if (fJpgFileFolder[nCnt].exists() && fJpgFileFolder[nCnt].isDirectory()) {
                    File[] fJpgFile = fJpgFileFolder[nCnt].listFiles();
                    Arrays.sort(fJpgFile, new FileNameComparator());
                    for (int nFileCnt = 0; nFileCnt < fJpgFile.length; nFileCnt++) {
                        File fMoveFile = new File(mJpgFileFolder + File.separator + String.format(mn_ARGUMENT_INT, mnPageCount + 1) + ".jpg");
                        if (mbCancel){
                            break;
                        }
                        if (brCombinedlg.isCancel()) {
                            throw new CancelRuntimeException();
                        }
                        fJpgFile[nFileCnt].renameTo(fMoveFile);
                        mnPageCount++;
                    }
                }
                int nPrgrs = nCnt *(mn_PROGRESS_MAX - mn_PROGRESS_MAX_FINISH_EXTRACT_PDF)/ fJpgFileFolder.length + mn_PROGRESS_MAX_FINISH_EXTRACT_PDF;
                brCombinedlg.setProgress(nPrgrs);
            }
        }
    }

    /**
     * Removes every source except index 0 from the list and from storage, and commits once at the
     * end. It does nothing after a cancel or an error.
     */
    void deleteDInfoAndFile() {
        if (!brCombinedlg.isCancel() && !mbCancel && !mbError) {
            BrSQLiteExec mBrSQLiteExec = new BrSQLiteExec();
            try {
                if (mlCombineDataIdList.length > 1){
                    for (int nCnt = 1; nCnt < mlCombineDataIdList.length; nCnt++){
                        long lDInfoID = 	mlCombineDataIdList[nCnt];
                        DocumentInfo dInfo = mdInfoList.get( lDInfoID );
                        if ( dInfo != null ) {
                            dInfo.setSqlExec(mBrSQLiteExec);
                            // Each source's list entry and its stored data are removed, all within
                            // the one transaction committed below.
                            mdInfoList.delete( dInfo );
                            dInfo.delete();
                        }
                    }
                }
                mBrSQLiteExec.commit();
            } catch( SQLException e ) {
                mBrSQLiteExec.rollback();
                e.printStackTrace();
            }
        }
    }

    /**
     * Unchecked, so it can leave the collect and assembly loops without throws clauses; only run
     * catches it.
     */
    public class CancelRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CancelRuntimeException() {
            super();
        }

        public CancelRuntimeException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CancelRuntimeException(String detailMessage) {
            super(detailMessage);
        }

        public CancelRuntimeException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Posts through the handler, so the button is changed on the handler's thread rather than on
     * this worker thread.
     */
    private void cancelButtonInvalid() {
        mhandler.post( new Runnable() {
            public void run() {
                Button cancelButton = brCombinedlg.getButton( DialogInterface.BUTTON_NEGATIVE );
                if ( cancelButton != null ) {
                    cancelButton.setEnabled( false );
                }
            }
        });
    }

    /**
     * Holds a document id together with its position in the combine list.
     */
    class CombineCnt {
        long lDocID = 0;
        int nCombineCnt = 0;

        void setCombineCnt(long _lDocID, int _nCombineCnt) {
            lDocID = _lDocID;
            nCombineCnt = _nCombineCnt;
        }

        int getCombineCnt() {
            return nCombineCnt;
        }

        long getDocID() {
            return lDocID;
        }
    }
}
