/*
 * Splits one stored scan document into two at a page index on a worker thread, then posts a
 * listener to a handler. The original is looked up by ID, and its page images are sorted by path.
 * They are then copied into two work folders as 00001.jpg onward: the first mnPage pages into one
 * folder and the rest into the other. For an image-folder document, the first folder replaces the
 * original's pages and the second is moved to a new folder as a new document; for a PDF, two new
 * PDFs are written from the two image sets. The first part keeps the original DocumentInfo with
 * "(1)" added to its title, while the second gets a new record titled with "(2)" that is added to
 * the shared list. One BrSQLiteExec, shared by every record touched, is committed once at the end.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.AndroidContentMaintainer;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.CopyFile;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;
import com.obvovan.mfc.brimgvwr.generic.createNewDocPath;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Runs as its own Thread, so all file and database work here happens off the handler's thread.
 */
public class SplitResult extends Thread implements BrEnvironment, PDFToJpgConvert.AsyncResult {

    /**
     * Created in InitSplit and handed to the original and to each new DocumentInfo, so all their
     * writes are committed together by the single commit in SplitDocument.
     */
    BrSQLiteExec mBrSQLiteExec = null;
    Runnable mlistener = null;
    Handler mhandler = null;
    PDFToJpgConvert mPdftoJpgConvt = null;
    BrPDFCreate mBrPDFCreate = new BrPDFCreate();
    /**
     * ID used to fetch the original from the shared DocumentInfoList.
     */
    long mlDInfoID = 0;
    /**
     * Number of pages that stay in the first part: indexes 0 to mnPage-1 go before the split,
     * mnPage onward after it. With 5 pages and mnPage 2, the parts get 2 and 3 pages.
     */
    int mnPage = 0;
    int mnArgDocBeforeSplitPage = 0;
    int mnArgDocAfterSplitPage = 0;
    DocumentInfoList mdInfoList = null;
    /**
     * The DocumentInfo being split; loaded in InitSplit and reused as the first part's record.
     */
    DocumentInfo mOrgnDocInfo = null;

    private Context mContext = null;
    /**
     * Return codes of checkIPSorUSB, choosing which pair of setting and image folders is used: 0
     * for the IPS folders, 1 for the scan-to-USB ones.
     */
    private static int mnIPS = 0;
    private static int mnUSB = 1;

    /**
     * Suffixes appended both to titles and to the prohibit-free names used for file prefixes:
     * "(1)" marks the part before the split, "(2)" the part after it.
     */
    public static final String M_S_ADD_TITLE_1 = "(1)";
    public static final String M_S_ADD_TITLE_2 = "(2)";
    /**
     * Milliseconds added to the current time for the new image-folder document's folder time, scan
     * date and last-modified fields.
     */
    public static final long mlADD_CURRENTTIME = 10;
    /**
     * Passed as the resolution argument for each page written by BrImgPdfFileWrite.
     */
    public static final int mn_RES = 100;
    /**
     * Cache file name: folder, then the hash of the source file's absolute path and its
     * last-modified time, both in hex padded to at least eight digits, then its length in decimal.
     * A hash of 0x1a2b, time 255 and length 4096 give thum_00001a2b_000000ff_4096.thum.
     */
    private static final String ms_THUM_FILE_FORMAT = "%s/thum_%08x_%08x_%d.thum";
    public static final String M_S_FOLDERNAME_SPLITBEFORE = "/SplitBefore";
    public static final String M_S_FOLDERNAME_SPLITAFTER = "/SplitAfter";
    public static final String M_S_ADD_TITLE_ARGUMENT = "(%d)";
    public static final String msz_ARGUMENT_INT = "%03d";
    /**
     * Page names in the work folders; page 1 becomes 00001.jpg, so plain string order matches page
     * order up to 99999 pages.
     */
    private static final String ms_THUM_INDEX_FORMAT_5 = "%05d";

    private AndroidContentMaintainer mMaintainer = null;


    /**
     * Registers this object as a listener on the app-wide PDF converter and takes the shared
     * document list. The content maintainer is made only on API 19 and later; every later move or
     * delete falls back to plain File calls when it is null.
     */
    public SplitResult(Handler _handler, Runnable _listener, long _lDInfoID, int _nPage, Context context){

        mPdftoJpgConvt = BrImageApp.getPDFConvertInstance();
        mPdftoJpgConvt.addEventListener(this);
        mdInfoList = BrImageApp.getDInfoListInstance();
        mhandler = _handler;
        mlistener = _listener;
        mlDInfoID = _lDInfoID;
        mnPage = _nPage;
        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMaintainer = new AndroidContentMaintainer(mContext);
        }
    }

    public void setSplitPage(int _nArgDocBeforeSplitPage, int _nArgDocAfterSplitPage){
        mnArgDocBeforeSplitPage = _nArgDocBeforeSplitPage;
        mnArgDocAfterSplitPage = _nArgDocAfterSplitPage;
    }


    @Override
    public void onResult(int event, int resultCode, int nPage) {

    }

    @Override
    public void run() {
        // The listener is posted only after splitting returns, so it runs on the handler's thread.
        // An SQLException is caught inside, but any other runtime exception ends the thread before
        // the post.
        splitResult();
        mhandler.post(mlistener);

    }
    void splitResult(){
        // InitSplit must run first: it loads mOrgnDocInfo and creates mBrSQLiteExec, both of which
        // SplitDocument uses throughout.
        InitSplit();
        SplitDocument();
    }

    void InitSplit(){
        mOrgnDocInfo = mdInfoList.get(mlDInfoID);
        mBrSQLiteExec = new BrSQLiteExec();
        mOrgnDocInfo.setSqlExec(mBrSQLiteExec);

        // Clearing both work folders keeps leftover pages of an earlier split from being listed as
        // pages of this one, since each part is built from whatever its folder holds.
        deleteFileUnderSplitBeforeFolder();
        deleteFileUnderSplitAfterFolder();


    }

    /**
     * Deletes only the plain files directly inside the folder; subfolders are not entered, and a
     * failed delete is ignored.
     */
    void deleteFileUnderSplitBeforeFolder(){

        File[] fFileList = null;
        File fSplitBeforeFolder = null;

        fSplitBeforeFolder = new File(mExternalSplitWorkFolder + M_S_FOLDERNAME_SPLITBEFORE);
        if(fSplitBeforeFolder.exists()){

            fFileList = fSplitBeforeFolder.listFiles();

            if(fFileList != null && fFileList.length > 0){
                for(int nCnt = 0; nCnt < fFileList.length; nCnt++){
                    fFileList[nCnt].delete();
                }

            }}
    }

    /**
     * Same steps as deleteFileUnderSplitBeforeFolder, applied to the after-split folder.
     */
    void deleteFileUnderSplitAfterFolder(){

        File[] fFileList = null;
        File fSplitAfterFolder = null;

        fSplitAfterFolder = new File(mExternalSplitWorkFolder + M_S_FOLDERNAME_SPLITAFTER);
        if(fSplitAfterFolder.exists()){

            fFileList = fSplitAfterFolder.listFiles();

            if(fFileList != null && fFileList.length > 0){
                for(int nCnt = 0; nCnt < fFileList.length; nCnt++){
                    fFileList[nCnt].delete();
                }

            }}
    }

    /**
     * Moves fPathList[0..mnPage-1] into sFilePath1, renamed 00001.jpg onward, creating an empty
     * target first if none exists. Returns the path of the first target, or null when mnPage is 0;
     * fPathList must hold at least mnPage entries.
     */
    String splitJpgFileBeforeSelectPage(File[] fPathList, String sFilePath1){

        int nCntIndex = 0;
        String sNewFile = null;
        String sNewFilePath = null;
        File fNewFile = null;

        for(int nCnt = 0 ; nCnt < mnPage; nCnt++){

            sNewFile = sFilePath1 + File.separator  + String.format(ms_THUM_INDEX_FORMAT_5, nCntIndex + 1) + ".jpg";
            if(nCnt == 0){
                sNewFilePath = sNewFile;
            }
            fNewFile = new File(sNewFile);
            if (fNewFile.exists() == false) {
                try {
                    fNewFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fPathList[nCnt].renameTo(fNewFile);

            nCntIndex = nCntIndex + 1;
        }

        return sNewFilePath;
    }

    /**
     * Moves entries from index mnPage to the end into sFilePath2, numbered again from 00001.jpg.
     * With 5 files and mnPage 2, indexes 2, 3 and 4 become 00001.jpg to 00003.jpg. Returns the
     * first target's path, or null if nothing lies past mnPage.
     */
    String splitJpgFileAfterSelectPage(File[] fPathList, String sFilePath2){

        int nCntIndex = 0;
        String sNewFile = null;
        String sNewFilePath = null;
        File fNewFile = null;


        for(int nCnt = mnPage; nCnt < fPathList.length; nCnt++){

            sNewFile = sFilePath2  + File.separator  + String.format(ms_THUM_INDEX_FORMAT_5, nCntIndex + 1) + ".jpg";
            if(nCnt == mnPage){
                sNewFilePath = sNewFile;
            }
            fNewFile = new File(sNewFile);
            if (fNewFile.exists() == false) {
                try {
                    fNewFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fPathList[nCnt].renameTo(fNewFile);
            nCntIndex = nCntIndex + 1;
        }

        return sNewFilePath;
    }

    /**
     * Finishes the second image-folder document: stamps its folder time and makes its thumbnail
     * from the first listed image. It sets the page count to the folder's file count, writes the
     * setting file and adds the record to the shared list.
     */
    void createJpgSetFile(DocumentInfo dInfo, String sCategory, String sTitle){

        File fMoveFolder = null;
        String sThumFile = null;
        File fFirstImagePath = null;
        long lCurrentTime2 = 0;

        fMoveFolder = dInfo.getFile();
        // The same time value goes to the folder, the scan date and the last-modified field, so
        // all three agree.
        lCurrentTime2 = System.currentTimeMillis() + mlADD_CURRENTTIME;
        fMoveFolder.setLastModified(lCurrentTime2);
        // The folder must hold at least one image, because fFirstImagePath is passed on without a
        // check.
        if(fMoveFolder.listFiles() != null && fMoveFolder.listFiles().length > 0){
            fFirstImagePath = fMoveFolder.listFiles()[0];
        }

        // The thumbnail name is keyed on the folder itself (path hash, the time just set, length),
        // so the folder's time must be set before this call.
        sThumFile = createThumFile(fFirstImagePath, fFirstImagePath.getParentFile());


        dInfo.setThumFile(sThumFile);
        dInfo.setCurrentPage(0);
        dInfo.setScanDate(lCurrentTime2);
        dInfo.setLastModified(lCurrentTime2);
        dInfo.setPageNumber(fMoveFolder.listFiles().length);
        dInfo.setErrorPDForJpgFile(0);
        dInfo.setNew(1);
        dInfo.writeInfoinSettingFile();
        mdInfoList.add(dInfo);
    }

    /**
     * Moves the after-split work folder to a new document folder and returns an unsaved
     * DocumentInfo for it. The folder prefix comes from createNewDocPath, using the prohibit-free
     * category and title plus "(2)" with ".jpg", inside the IPS or USB folders chosen by
     * checkIPSorUSB.
     */
    DocumentInfo createSetFileAndDocumentInfo(File fImageAfterSplitFolder, String sCategoryWithoutProhibit, String sTitleWithoutProhibit, String sCategory, String sTitle){

        String sSettingFolderPath = null;
        String sImageFolderPath = null;
        String sCategoryWithoutProhibitRename = null;
        String sTitleWithoutProhibitRename = null;
        String szFormat = null;
        String szFilePrefix = null;
        String sMoveFolder = null;
        File fMoveFolder = null;

        if (checkIPSorUSB() == mnIPS) {
            sSettingFolderPath = mIPS_SETTING_FILE_Folder.toString();
            sImageFolderPath = mIPS_IMAGE_FILE_Folder.toString();
        } else {
            sSettingFolderPath = mSCAN_TO_USB_SETTING_FILE_Folder.toString();
            sImageFolderPath = mSCAN_TO_USB_IMAGE_FILE_Folder.toString();
        }

        sCategoryWithoutProhibitRename = sCategoryWithoutProhibit;
        sTitleWithoutProhibitRename = sTitleWithoutProhibit + M_S_ADD_TITLE_2;
        szFormat = ".jpg";

        szFilePrefix = createNewDocPath.createNewFilePrefix(sSettingFolderPath, sImageFolderPath, sCategoryWithoutProhibitRename, sTitleWithoutProhibitRename, szFormat);
        sMoveFolder = createNewDocPath.createNewJpgFolderPath(sImageFolderPath, szFilePrefix);
        fMoveFolder = new File(sMoveFolder);
        // mkdirs creates the new folder and its parents before the move.
        fMoveFolder.mkdirs();


        // On API 19 and later the maintainer performs the move; otherwise File.renameTo does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
            mMaintainer.renameFolder(fImageAfterSplitFolder, fMoveFolder);
        } else {
            fImageAfterSplitFolder.renameTo(fMoveFolder);
        }

        DocumentInfo dInfo = new DocumentInfo(fMoveFolder, mContext);

        dInfo.setSqlExec(mBrSQLiteExec);
        dInfo.setFile(sMoveFolder);
        dInfo.setDocProperty(sTitle + M_S_ADD_TITLE_2, sCategory);
        return dInfo;
    }


    /**
     * Rebuilds the original image-folder document from the before-split pages, then creates the
     * second document from the after-split pages. Title and category are read before "(1)" is set,
     * so the second document's "(2)" is built from the unchanged title.
     */
    void splitJpgDoc(File fImageBeforeSplitFolder, File fImageAfterSplitFolder){

        String sOrgnlTitle = null;
        String sOrgnlCategory = null;
        String sOrgnlTitleWithoutProhibit = null;
        String sOrgnlCategoryWithoutProhibit = null;

        sOrgnlTitle = mOrgnDocInfo.getDocProperty().getTitle();
        sOrgnlCategory = mOrgnDocInfo.getDocProperty().getCategory();
        sOrgnlTitleWithoutProhibit = mOrgnDocInfo.getDocProperty().getTitleWithoutProhibit();
        sOrgnlCategoryWithoutProhibit = mOrgnDocInfo.getDocProperty().getCategoryWithoutProhibit();
        if(fImageBeforeSplitFolder != null && fImageAfterSplitFolder != null){

            // Every current page of the original is deleted first, so its folder can be replaced
            // by the before-split work folder; the pages survive only as the copies made in
            // copyFileintoSplitFolder.
            File[] fFileList = mOrgnDocInfo.getFilePathList();

            for(int nCnt = 0 ; nCnt < fFileList.length; nCnt++){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                    mMaintainer.deleteFile(fFileList[nCnt]);
                } else {
                    fFileList[nCnt].delete();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                // The work folder is moved onto the original's path, so the original keeps its
                // location and record while its content becomes the first mnPage pages.
                mMaintainer.renameFolder(fImageBeforeSplitFolder, mOrgnDocInfo.getFile());
            } else {
                fImageBeforeSplitFolder.renameTo(mOrgnDocInfo.getFile());
            }

            mOrgnDocInfo.setDocProperty(sOrgnlTitle + M_S_ADD_TITLE_1, sOrgnlCategory);

            long lCurrentTime1 = System.currentTimeMillis();
            mOrgnDocInfo.getFile().setLastModified(lCurrentTime1);
            mOrgnDocInfo.setLastModified(lCurrentTime1);
            // Current page is set to mnPage, while the page count is taken from the folder listing
            // after the move.
            mOrgnDocInfo.setCurrentPage(mnPage);
            mOrgnDocInfo.setPageNumber(mOrgnDocInfo.getFile().listFiles().length);
            mOrgnDocInfo.writeInfoinSettingFile();

            // The second document is made only after the first is written, and
            // createSetFileAndDocumentInfo moves the after-split folder away.
            DocumentInfo dInfo = createSetFileAndDocumentInfo(fImageAfterSplitFolder, sOrgnlCategoryWithoutProhibit, sOrgnlTitleWithoutProhibit, sOrgnlCategory, sOrgnlTitle);

            createJpgSetFile(dInfo, sOrgnlCategory, sOrgnlTitle);

        }

    }

    /**
     * Writes the two halves as new PDFs next to the original PDF, which is deleted, and points the
     * original's record at the first one. Both lists must be in page order, as SplitDocument sorts
     * them, because pages are written in list order.
     */
    void splitPDFDoc(File[] fSplitBeforePathList, File[] fSplitAfterPathList, int nIPSorUSB){

        BrPDFCreate brCreatePDF = null;
        String sSettingFolderPath = null;
        String sImageFolderPath = null;
        String sCategoryWithoutProhibitRename = null;
        String sTitleWithoutProhibitRename = null;
        String szFormat = null;
        String szFilePrefix = null;
        String sSettingFilePath = null;
        String sPDF1FilePath = null;
        String sPDF2FilePath = null;
        String sThumFile = null;
        String sTitle = null;
        String sCategory = null;

        if(nIPSorUSB == mnIPS){
            sSettingFolderPath = mIPS_SETTING_FILE_Folder.toString();
        }else{
            sSettingFolderPath = mSCAN_TO_USB_SETTING_FILE_Folder.toString();
        }

        // Both new PDFs go into the folder holding the original, whichever setting folder is
        // chosen.
        sImageFolderPath = mOrgnDocInfo.getFile().getParent();
        sCategoryWithoutProhibitRename = mOrgnDocInfo.getDocProperty().getCategoryWithoutProhibit();
        sTitleWithoutProhibitRename = mOrgnDocInfo.getDocProperty().getTitleWithoutProhibit() + M_S_ADD_TITLE_2;
        szFormat = ".pdf";
        szFilePrefix = createNewDocPath.createNewFilePrefix(sSettingFolderPath, sImageFolderPath, sCategoryWithoutProhibitRename, sTitleWithoutProhibitRename, szFormat);
        sSettingFilePath = createNewDocPath.createNewSettingFilePath(sSettingFolderPath, szFilePrefix);
        if(mOrgnDocInfo.getFile() != null){
            // The original PDF is deleted before the new files are written; getFile() still
            // returns its path, which supplies the parent folder used below.
            mOrgnDocInfo.getFile().delete();
        }

        brCreatePDF = new BrPDFCreate();
        // The second half is written first, into the original's folder under a new prefix; its
        // page images are deleted once its thumbnail has been made from the first of them.
        sPDF2FilePath = createNewDocPath.createNewPDFFilePath(mOrgnDocInfo.getFile().getParent(), szFilePrefix);
        brCreatePDF.BrImgPdfOpen(sPDF2FilePath);
        for(int nCnt = 0; nCnt < fSplitAfterPathList.length; nCnt++){
            brCreatePDF.BrImgPdfFileWrite(fSplitAfterPathList[nCnt].toString(), mn_RES);
        }
        brCreatePDF.BrImgPdfClose();

        // Called while the original title has no "(1)" yet, so the new record's title is the
        // original plus "(2)".
        createPDFSetFile(fSplitAfterPathList, sPDF2FilePath, sSettingFilePath);
        for(int nCnt = 0; nCnt < fSplitAfterPathList.length; nCnt++){
            fSplitAfterPathList[nCnt].delete();
        }

        // The first part's PDF is written only when there are before-split pages.
        if(fSplitBeforePathList.length > 0){

            sCategoryWithoutProhibitRename = mOrgnDocInfo.getDocProperty().getCategoryWithoutProhibit();
            sTitleWithoutProhibitRename = mOrgnDocInfo.getDocProperty().getTitleWithoutProhibit() + M_S_ADD_TITLE_1;
            szFilePrefix = createNewDocPath.createNewFilePrefix(sSettingFolderPath, sImageFolderPath, sCategoryWithoutProhibitRename, sTitleWithoutProhibitRename, szFormat);
            createNewDocPath.createNewSettingFilePath(sSettingFolderPath, szFilePrefix);


            sPDF1FilePath = createNewDocPath.createNewPDFFilePath(mOrgnDocInfo.getFile().getParent(), szFilePrefix);
            brCreatePDF.BrImgPdfOpen(sPDF1FilePath);
            for(int nCnt = 0; nCnt < fSplitBeforePathList.length; nCnt++){
                brCreatePDF.BrImgPdfFileWrite(fSplitBeforePathList[nCnt].toString(), mn_RES);
            }
            brCreatePDF.BrImgPdfClose();
        }

        // From here on, the original record describes the first PDF: its file, time, title with
        // "(1)", thumbnail from the first before-split page and page count mnPage.
        mOrgnDocInfo.setFile(sPDF1FilePath);
        mOrgnDocInfo.setLastModified(new File(sPDF1FilePath).lastModified());
        sTitle = mOrgnDocInfo.getDocProperty().getTitle() + M_S_ADD_TITLE_1;
        sCategory = mOrgnDocInfo.getDocProperty().getCategory();
        // The thumbnail name depends on the PDF's path, time and length, so it is made only after
        // BrImgPdfClose has finished the file.
        sThumFile = createThumFile(fSplitBeforePathList[0], new File(sPDF1FilePath));
        mOrgnDocInfo.setThumFile(sThumFile);
        mOrgnDocInfo.setDocProperty(sTitle, sCategory);
        mOrgnDocInfo.setPageNumber(mnPage);
        mOrgnDocInfo.writeInfoinSettingFile();

    }

    /**
     * Builds and saves the record for the second PDF and adds it to the shared list, but only when
     * the DocumentInfo built from the path reports no file; otherwise nothing is written. Its ID
     * is set from the PDF's last-modified time, and its page count is the number of images
     * written.
     */
    void createPDFSetFile(File[] fPathList, String sPDF2FilePath, String sSettingFilePath){

        String sThumFile = null;

        DocumentInfo dInfo = new DocumentInfo(sPDF2FilePath, mContext);
        if(dInfo.getFile() == null){
            dInfo.setSqlExec(mBrSQLiteExec);
            dInfo.setFile(sPDF2FilePath);
            sThumFile = createThumFile(fPathList[0], new File(sPDF2FilePath));
            dInfo.setThumFile(sThumFile);
            dInfo.setLastModified(new File(sPDF2FilePath).lastModified());
            dInfo.setNewDInfoID(new File(sPDF2FilePath).lastModified());
            dInfo.setCurrentPage(0);
            dInfo.setErrorPDForJpgFile(0);
            dInfo.setNew(1);
            dInfo.setDocProperty(mOrgnDocInfo.getDocProperty().getTitle() + M_S_ADD_TITLE_2, mOrgnDocInfo.getDocProperty().getCategory());
            dInfo.setScanDate(new File(sPDF2FilePath).lastModified());
            dInfo.setPageNumber(fPathList.length);
            dInfo.writeInfoinSettingFile();
            mdInfoList.add(dInfo);
        }

    }

    /**
     * Creates the cache file named from fOrgnlFile if it does not exist, then fills it with a
     * thumbnail drawn from fImageFile. The cache path is returned even when no thumbnail could be
     * drawn, in which case the file may be empty.
     */
    String createThumFile(File fImageFile, File fOrgnlFile){

        File fthumFile = null;

        fthumFile = getCachedInfoFile(fImageFile, fOrgnlFile);
        if(fthumFile.exists() == false){
            try {
                fthumFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveThumbImage(fthumFile, fImageFile);

        return fthumFile.getPath();

    }

    /**
     * Fills the two work folders from the original's pages, finishes as an image-folder split or a
     * PDF split, then commits the shared SQL executor once for all record changes. Only
     * SQLException is caught here; it skips the commit and is printed.
     */
    void SplitDocument() {


        try {

            File fSplitBeforeFolder = new File(mExternalSplitWorkFolder + M_S_FOLDERNAME_SPLITBEFORE);
            File fSplitAfterFolder  = new File(mExternalSplitWorkFolder + M_S_FOLDERNAME_SPLITAFTER);
            fSplitBeforeFolder.mkdirs();
            fSplitAfterFolder.mkdirs();

            File[] fPathList = mOrgnDocInfo.getFilePathList();

            splitImageFile(fPathList, fSplitBeforeFolder, fSplitAfterFolder, mOrgnDocInfo.isPDF());


            // Listed after copying, so these arrays hold the work files; listFiles gives no
            // defined order, which is why the PDF branch sorts them.
            File[] fSplitBeforeFileList = fSplitBeforeFolder.listFiles();
            File[] fSplitAfterFileList = fSplitAfterFolder.listFiles();

            if (!mOrgnDocInfo.isPDF()) {

                splitJpgDoc(fSplitBeforeFolder, fSplitAfterFolder);

            } else {

                // Make PDF
                int nIPSorUSB = checkIPSorUSB();

                // Sorting by name puts 00001.jpg before 00002.jpg, so the PDF pages keep their
                // order.
                Arrays.sort(fSplitBeforeFileList, new FileNameComparator());
                Arrays.sort(fSplitAfterFileList, new FileNameComparator());

                splitPDFDoc(fSplitBeforeFileList, fSplitAfterFileList, nIPSorUSB);

            }

            mBrSQLiteExec.commit();

        } catch (SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Picks the storage set for the original. An image-folder document counts as IPS when its path
     * contains the IPS image folder, and a PDF when its parent folder ends with the external
     * scan-save folder; anything else is USB.
     */
    int checkIPSorUSB(){

        int nRet = mnIPS;

        if (!mOrgnDocInfo.isPDF()) {
            if (mOrgnDocInfo.getFile().getPath().contains(mIPS_IMAGE_FILE_Folder.toString()))
                nRet = mnIPS;

            else
                nRet = mnUSB;

        } else {
            if (mOrgnDocInfo.getFile().getParent().endsWith(mExternalScanSaveFolder.toString()))
                nRet = mnIPS;
            else
                nRet = mnUSB;
        }

        return nRet;
    }

    /**
     * Sorts the original's pages by path, makes sure both work folders exist and copies the pages
     * into them. Nothing happens for a null or empty list, or when the pages' parent folder is
     * gone.
     */
    void splitImageFile(File[] fPathList,  File fSplitBeforeFolder, File fSplitAfterFolder, boolean bPDF){

        if(fPathList != null && fPathList.length > 0){

            Arrays.sort(fPathList, new FileNameComparator());

            File fFileParentFolder = fPathList[0].getParentFile();
            if(fSplitBeforeFolder.exists() == false){
                fSplitBeforeFolder.mkdirs();
            }
            if(fSplitAfterFolder.exists() == false){
                fSplitAfterFolder.mkdirs();
            }

            if(fFileParentFolder.exists()){

                copyFileintoSplitFolder(fPathList, fSplitBeforeFolder, fSplitAfterFolder, bPDF);
            }

        }

    }

    /**
     * Orders files by full path, ignoring case, and returns 1 if either is null. Zero-padding
     * matters here: "00002.jpg" sorts before "00010.jpg", while "2.jpg" would sort after "10.jpg".
     */
    public class FileNameComparator implements Comparator<File> {
        public int compare(File f1, File f2) {
            int nRet = 0;

            if(f1 != null && f2 != null){
               nRet =  f1.getPath().compareToIgnoreCase(f2.getPath());
            }else{
                nRet =  1;
            }

            return nRet;
        }
    }

    /**
     * Pages at indexes 0 to mnPage-1 go to the before folder and the rest to the after folder,
     * each renumbered from 00001.jpg; mnPage must not exceed the page count. With 5 pages and
     * mnPage 2, index 3 becomes 3-2+1, so 00002.jpg in the after folder.
     */
    void copyFileintoSplitFolder(File[] fPathList, File fSplitBeforeFolder, File fSplitAfterFolder, boolean bPDF){

        File fOutFile = null;

        if(fSplitBeforeFolder.exists()){
            for (int nCnt = 0; nCnt < mnPage; nCnt++) {
                fOutFile = new File(fSplitBeforeFolder.getPath() + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, nCnt + 1) + ".jpg");
                CopyFile.copyFile(fPathList[nCnt], fOutFile);
            }
        }

        if(fSplitAfterFolder.exists()){
            for (int nCnt = mnPage; nCnt < fPathList.length; nCnt++) {
                fOutFile = new File(fSplitAfterFolder.getPath() + File.separator + String.format(ms_THUM_INDEX_FORMAT_5, nCnt - mnPage + 1) + ".jpg");
                // For an image-folder document both halves are copies, leaving the originals for
                // splitJpgDoc to delete; for a PDF, the after-split pages are moved out by
                // renameTo instead.
                if(bPDF == false){
                    CopyFile.copyFile(fPathList[nCnt], fOutFile);
                }else{
                    fPathList[nCnt].renameTo(fOutFile);
                }
            }
        }

    }

    /**
     * The key uses the original file's path, time and length, so a changed or rewritten file gets
     * a new cache name; the image argument plays no part in the name.
     */
    private File getCachedInfoFile(File file, File fOrgnFile) {
        return new File(String.format(ms_THUM_FILE_FORMAT, mExternalThumbcacheFolder,
                fOrgnFile.getAbsolutePath().hashCode(), fOrgnFile.lastModified(), fOrgnFile.length()));
    }

    /**
     * Does nothing when either file is null or no bitmap can be read; the bitmap is recycled right
     * after it is saved as PNG, to free its pixels.
     */
    static void saveThumbImage(File saveThumbFile, File srcImageFile) {
        if(saveThumbFile != null && srcImageFile != null){
            final Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcImageFile);
            if(_bitmap!= null){
                ImageUtilityEx.savePNG(saveThumbFile, _bitmap);
                _bitmap.recycle();
            }

        }
    }
}
