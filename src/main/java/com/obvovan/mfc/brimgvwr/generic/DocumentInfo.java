/*
 * Holds the state of one scanned document and keeps it in step with a SQLite table and the
 * in-memory parallel lists of SettingInfoList. A document is either a folder of page images with
 * five-digit names, or a single PDF whose page images sit under those names in the shared
 * mExternalPDFFolder. Construction loads the row keyed by the document path through the inner
 * readAndwriteSettingFile, then the check methods parse each stored string into a field. Page
 * deletion renames files so the pages stay numbered from 00001 with no gaps, and title or category
 * changes rename the folder or PDF after them. setSqlExec must be called before
 * writeInfoinSettingFile or any delete, because both paths use mSqlExec, and they share one
 * transaction through a static flag on ViewDocListActivity.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class DocumentInfo implements BrEnvironment,Serializable{

    final static String SETTING_FILE_KEY_FILE_NAME="FileName ";
    final static String SETTING_FILE_KEY_ERROR_PDF_JPG="ErrorPDFJpg ";
    final static String SETTING_FILE_KEY_THUM_FILE_NAME="ThumbFileName ";
    final static String SETTING_FILE_KEY_PAGE_NUMBER="PageNumber ";
    final static String SETTING_FILE_KEY_CURRENT_PAGE="CurrentPage ";
    final static String SETTING_FILE_KEY_SCAN_DATE="ScanDate ";
    final static String SETTING_FILE_KEY_NEW="New ";
    final static String SETTING_FILE_KEY_TITLE="Title ";
    final static String SETTING_FILE_KEY_CATEGORY="Category ";

    final static String SETTING_FILE_KEY_END = "\r\n";


    static final String msz_STRING_SPACE = " ";
    static final String mSTRING_PAR_LEFT = "(";
    static final String mSTRING_PAR_RIGHT = ")";
    static final String msz_STRING_UNDERBAR = "_";
    /**
     * Page file names are zero-padded to five digits so that name order matches page order: page
     * 12 becomes 00012, which sorts after 00009 under FileNameComparator.
     */
    static final String msz_ARGUMENT_INT = "%05d";
    static final String msz_ARGUMENT_INT_03 = "%03d";
    /**
     * Unpadded format for the collision counter in "(n)" name suffixes, so the second clash gives
     * "_(2)".
     */
    static final String msz_ARGUMENT_INT_NONE = "%d";



    /**
     * Statement parameter positions of the insert statement, used by the binds in
     * writeAddSettingFile.
     */
    private static final int FileName_Index = 1;
    private static final int ErrorPDFJpg_Index = 2;
    private static final int ThumFile_Index = 3;
    private static final int PageNumber_Index = 4;
    private static final int CurrentPage_Index = 5;
    private static final int ScanDate_Index = 6;
    private static final int New_Index = 7;
    private static final int Title_Index = 8;
    private static final int Category_Index = 9;

    /**
     * Name of the folder under mExternalTempFolder that renameList empties and recreates.
     */
    public final static String msFOLDER_PATH_JPG_RENAME="JpgRename";

    public static final int mn_ADD_SPACE = 2;


    public static final int mnDOCUMENTINFO_ID_NEW = 0;
    public static final int mnDOCUMENTINFO_ID_NO_NEW = 1;
    public static final int mnDOCUMENTINFO_ID_NEW_NO_THUMBNAIL_PDF_JPG = 0;
    public static final int mnDOCUMENTINFO_ID_PDF_JPG = 1;
    public static final int mnDOCUMENTINFO_ID_ERROR_PDF_JPG = 2;

    /**
     * Stays null until setSqlExec supplies an executor; writeAddSettingFile, deleteSettingFile and
     * beginTransaction all call through it.
     */
    private BrSQLiteExec mSqlExec = null;

    private static final long serialVersionUID = 1L;

    /**
     * Hash code of the absolute path, widened to long, so a document reopened from the same path
     * gets the same id; 0 makes getdInfoID compute it again.
     */
    long mlDInfoID = 0;
    File mfFile = null;
    /**
     * Folder that holds the page files: the document folder itself for an image document, the
     * shared mExternalPDFFolder for a PDF.
     */
    File mfViewFilePath = null;
    File mfThumFile = null;
    /**
     * Stored page count; for an image document getPageNumber treats -1 as unknown and counts the
     * files instead.
     */
    int mnPageNumber= 0;
    int mnCurrentPage = 0;
    int mnNew = 0;
    long mlScanDate = 0;
    long mlLastModified = 0;
    /**
     * Set only by setPageNumberFromPdfConvert and read by getLastModifiedPdfCreated.
     */
    long mlLastModifiedPdfUploaded = 0;
    int mnErrorPDForJpg = 0;
    DocProperty mdocProperty = null;
    String msCategory = null;

    /**
     * Created only on KitKat or later; file deletes and renames go through it when present and
     * fall back to plain File calls otherwise.
     */
    private AndroidContentMaintainer mMaintainer = null;


    /**
     * Title and category of the document; the name builders in readAndwriteSettingFile read them
     * to form the folder or PDF name.
     */
    public class DocProperty {
        String msTitle = null;
        String msCategory = null;
        DocProperty(String _sTitle, String _sCategory){
            msTitle = _sTitle;
            msCategory = _sCategory;
        }
        public String getTitle(){
            return msTitle;
        }
        /**
         * Runs the title through the checkChar replacements from the inside out, replaceAst first
         * and replacSpace last; the result is the title part of folder and PDF names.
         * checkDocProperty turns a missing title into "" at load, so the chain gets a string then.
         */
        public String getTitleWithoutProhibit(){
            return checkChar.replacSpace(
                    checkChar.replacDblPnt(
                            checkChar.replacDblQuo(
                                    checkChar.replacBackBar(
                                            checkChar.replacBackPar(
                                                    checkChar.replacPar(
                                                            checkChar.replacSlash(
                                                                    checkChar.replaceQues(
                                                                            checkChar.replaceBack(
                                                                                    checkChar.replaceAst(msTitle))))))))));
        }
        public String getCategory(){
            return msCategory;
        }
        /**
         * Same replacement chain for the category; when the result is empty, the name builders
         * leave out both the category and its underscore.
         */
        public String getCategoryWithoutProhibit(){
            return checkChar.replacSpace(
                    checkChar.replacDblPnt(
                            checkChar.replacDblQuo(
                                    checkChar.replacBackBar(
                                            checkChar.replacBackPar(
                                                    checkChar.replacPar(
                                                            checkChar.replacSlash(
                                                                    checkChar.replaceQues(
                                                                            checkChar.replaceBack(
                                                                                    checkChar.replaceAst(msCategory))))))))));
        }
        public void setTitle(String _sTitle){
            msTitle = _sTitle;
        }
        public void setCategory(String _sCategory){
            msCategory = _sCategory;
        }
    }

    /**
     * Created in documentInfoSet; the public methods that use it check for null first.
     */
    readAndwriteSettingFile mreadAndwriteSettingFile = null;

    public DocumentInfo(File _fFile, Context context) {
        documentInfoSet(_fFile, context);
    }

    /**
     * Builds a File from the path string and then runs the same setup as the File constructor.
     */
    public DocumentInfo(String _sFile, Context context) {
        File fFile = new File(_sFile);

        documentInfoSet(fFile, context);
    }

    /**
     * The reader has to exist before the check calls, since each one parses a single cached
     * column; a column that is null leaves its field at the default. checkFile sets mfFile, which
     * isPDF depends on.
     */
    private void documentInfoSet(File _fFile, Context context) {
        mreadAndwriteSettingFile = new readAndwriteSettingFile(_fFile);
        checkFile();
        checkThumFile();
        checkPageNumber();
        checkCurrentPage();
        checkScanDate();
        checkNew();
        checkDocProperty();
        checkErrorPDFJpg();

        // mMaintainer stays null below KitKat, and every file operation checks both the version
        // and null before it uses it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMaintainer = new AndroidContentMaintainer(context);
        }
    }
    /**
     * Always leaves mdocProperty non-null and puts "" in place of any missing value; a row with
     * title "Memo" and no category gives ("Memo", "").
     */
    void checkDocProperty(){
        String sTitle = mreadAndwriteSettingFile.getTitle();
        String sCategory = mreadAndwriteSettingFile.getCategory();
        if((sTitle != null) && (sCategory != null)){
            mdocProperty = new DocProperty(sTitle, sCategory);
        }else if((sTitle != null) && (sCategory == null)){
            mdocProperty = new DocProperty(sTitle, "");
        }else if((sTitle == null) && (sCategory != null)){
            mdocProperty = new DocProperty("", sCategory);
        }else{
            mdocProperty = new DocProperty("", "");
        }
    }

    /**
     * Does nothing when the row has no FileName, so mfFile stays null and isPDF returns false.
     * Otherwise it sets the view folder by type and takes the id from the path hash and the
     * timestamp from the disk.
     */
    void checkFile(){
        String sFile= mreadAndwriteSettingFile.getFileName();

        if(sFile != null){
            mfFile = new File(sFile);
            if(isPDF() == false) {
                mfViewFilePath = mfFile;
            }else{
                mfViewFilePath = BrEnvironment.mExternalPDFFolder;
            }

            mlDInfoID = (long)mfFile.getAbsolutePath().hashCode();
            mlLastModified = mfFile.lastModified();
        }
    }

    void checkPageNumber(){
        String sPageNumber= mreadAndwriteSettingFile.getPageNumber();
        if(sPageNumber != null){
            // The cache stores this column via String.valueOf(int), so it parses back;
            // Integer.parseInt throws NumberFormatException on text that is not a number.
            mnPageNumber = Integer.parseInt(sPageNumber);
        }
    }

    void checkErrorPDFJpg(){
        String sErrorPDFJpg= mreadAndwriteSettingFile.getErrorPDFJpg();
        if(sErrorPDFJpg != null){
            mnErrorPDForJpg = Integer.parseInt(sErrorPDFJpg);
        }
    }

    void checkThumFile(){
        String sThumFile= mreadAndwriteSettingFile.getThumFile();
        if(sThumFile!= null){
            mfThumFile = new File(sThumFile);
        }
    }

    void checkCurrentPage(){
        String sCurrentPage= mreadAndwriteSettingFile.getCurrentPage();
        if(sCurrentPage != null){
            mnCurrentPage = Integer.parseInt(sCurrentPage);
        }
    }

    void checkScanDate(){
        String sScanDate= mreadAndwriteSettingFile.getScanDate();
        if(sScanDate != null){
            // Stored via String.valueOf(long), so Long.parseLong reads back the same millisecond
            // value.
            mlScanDate =Long.parseLong(sScanDate);
        }
    }

    void checkNew() {
        String sNew= mreadAndwriteSettingFile.getNew();
        if(sNew != null){
            mnNew =Integer.parseInt(sNew);
        }
    }

    public DocProperty getDocProperty(){
        return mdocProperty;
    }

    /**
     * The new title and category must be set first, because renameSettingFileforSameTitle builds
     * its candidate names from mdocProperty. Its collision count then picks the suffix for the PDF
     * or folder rename.
     */
    public void setDocProperty(String _sTitle, String _sCategory){
        mdocProperty.setTitle(_sTitle);
        mdocProperty.setCategory(_sCategory);

        int nCntRename = mreadAndwriteSettingFile.renameSettingFileforSameTitle();
        if(isPDF() == true) {
            mreadAndwriteSettingFile.renamePdf(mdocProperty, nCntRename);
        }else{
            mreadAndwriteSettingFile.renameJpg(mdocProperty, nCntRename);
        }
    }

    public File getFile() {
        return mfFile;
    }

    public File getFilePath() {
        return mfViewFilePath;
    }

    /**
     * For an image document, waits on the shared abort flag, lists the folder, and when the file
     * count differs from a positive mnPageNumber, renames the sorted files to 00001.jpg upward and
     * lists them again. Example: mnPageNumber 3 with files 00001, 00002, 00004 and 00005 gives
     * 00001 to 00004. For a PDF, it builds mnPageNumber paths in the shared folder without
     * checking whether they exist; a count of 0 gives an empty array and a negative count gives
     * null.
     */
    public File[] getFilePathList() {
        File[] fFList = null;
        File[] fFileList = null;
        if(isPDF() == false) {
            renameListAbort();
            fFList = mfFile.listFiles();
            // Renumbering is skipped when the count is unknown (-1) or zero, or already matches
            // the files on disk.
            if ((fFList != null) && (fFList.length > 0) && (mnPageNumber > 0) && (mnPageNumber != fFList.length)) {
                Arrays.sort(fFList, new FileNameComparator());
                renameList(fFList);
                fFileList = mfFile.listFiles();
            }else {
                fFileList = fFList;
            }
            if ((fFileList != null) && (fFileList.length > 0)) {
                // Sorted again because listFiles gives no defined order.
                Arrays.sort(fFileList, new FileNameComparator());
            }
            // Releases the static flag that renameListAbort spins on.
            ViewDocListActivity.renameListAbort = false;
        }else{
            if (mnPageNumber >= 0) {
                fFileList = new File[mnPageNumber];
                if (fFileList != null) {
                    for (int nCnt = 0; nCnt < mnPageNumber; nCnt++) {
                        // Page n of a PDF maps to its five-digit name with ".jpq" in
                        // mExternalPDFFolder, so page 1 is 00001.jpq.
                        fFileList[nCnt] = new File(mExternalPDFFolder + File.separator + String.format(msz_ARGUMENT_INT, (nCnt + 1)) + ".jpq");
                    }
                }
            }
        }
        return fFileList;
    }

    // Busy-waits until another rename of the list has finished.
    private void renameListAbort(){
        while(ViewDocListActivity.renameListAbort == true){
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it renames each file, in the order given,
     * to its 1-based five-digit name with ".jpg" in mfFile and returns the folder listed again.
     */
    File[]  renameList(File[]  fList) {
        File[] fRetFList = null;

        if ((fList != null) && (fList.length > 0)) {
            String sMoveFolder = BrEnvironment.mExternalTempFolder.getPath() + File.separator + msFOLDER_PATH_JPG_RENAME;
            File fMoveFolder = new File(sMoveFolder);
            File[] fFileList = fMoveFolder.listFiles();

            if ((fFileList != null) && (fFileList.length > 0)) {
                for (int nCnt = 0; nCnt < fFileList.length; nCnt++) {
                    fFileList[nCnt].delete();
                }
            }
            // File.delete removes a directory only when it is empty, which is why the files in it
            // are deleted first.
            fMoveFolder.delete();
            fMoveFolder.mkdirs();
            for (int nCnt = 0; nCnt < fList.length; nCnt++) {
                // Every file gets ".jpg" whatever its extension was before.
                File fNewFile = new File(mfFile.toString() + File.separator + String.format(msz_ARGUMENT_INT, (nCnt + 1)) + ".jpg");
                fList[nCnt].renameTo(fNewFile);
            }
            fRetFList = mfFile.listFiles();
        }
        return fRetFList;
    }



    public File getThumbFile() {
        return mfThumFile;
    }

    /**
     * Only an exact ".pdf" or ".PDF" suffix counts, so ".Pdf" is treated as an image document; a
     * null mfFile gives false.
     */
    public boolean isPDF() {
        boolean bRet = false;
        if (mfFile != null) {
            if (mfFile.toString().endsWith(".pdf") || mfFile.toString().endsWith(".PDF")) {
                bRet = true;
            }
        }
        return bRet;
    }

    public int getPageNumber(){
        if(isPDF() == false) {
            // An unknown count of -1 fails the positive-count test in getFilePathList, so that
            // call only lists and sorts and does not rename.
            if ((mnPageNumber == -1) && (getFilePathList() != null)) {
                mnPageNumber = getFilePathList().length;
            }
        }
        return mnPageNumber;
    }

    public long getdInfoID() {
        // Computed lazily for an instance whose row had no FileName; it needs mfFile to be set by
        // then.
        if(mlDInfoID == 0) {
            mlDInfoID = (long) mfFile.getAbsolutePath().hashCode();
        }
        return mlDInfoID;
    }

    public void setPageNumber(int _nPageNumber) {
        // The timestamp moves only when the count really changes, so setting the same value again
        // leaves it alone.
        if(_nPageNumber != mnPageNumber) {
            updateLastModified();
        }
        mnPageNumber = _nPageNumber;
    }

    public void setPageNumberFromPdfConvert(int _nPageNumber) {
        if(_nPageNumber != mnPageNumber) {
            // A change coming from PDF conversion also records the time for
            // getLastModifiedPdfCreated.
            mlLastModifiedPdfUploaded = updateLastModified();
        }
        mnPageNumber = _nPageNumber;
    }

    /**
     * A null path is ignored. This updates the timestamp and view folder but not mlDInfoID or the
     * reader's mfImageFile, so the setting row stays keyed under the old path.
     */
    public void setFile(String _sFile){
        if(_sFile != null){
            mfFile = new File(_sFile);
            // File.lastModified gives 0 when the path does not exist, and getLastModified then
            // reads the disk again on each call.
            setLastModified(mfFile.lastModified());
            if(isPDF() == false) {
                mfViewFilePath = mfFile;
            }else{
                mfViewFilePath = BrEnvironment.mExternalPDFFolder;
            }
        }
    }

    /**
     * Null clears the thumbnail, so writeAddSettingFile binds none and caches "".
     */
    public void setThumFile(String _sThumFile){
        if(_sThumFile != null){
            mfThumFile = new File(_sThumFile);
        }else {
            mfThumFile = null;
        }
    }

    /**
     * Page numbers are 1-based here, matching the page arguments of deletePage.
     */
    public int getCurentPage(){
        return mnCurrentPage;
    }

    public void setCurrentPage(int _nCurrentPage){
        mnCurrentPage = _nCurrentPage;
    }

    public long getScanDate() {
        return mlScanDate;
    }

    public void setScanDate(long _lScanDate) {
        mlScanDate =  _lScanDate;
    }

    public int getNew() {
        return mnNew;
    }

    public void setNew(int nNew) {
        mnNew = nNew;
    }

    public long getLastModified(){
        // Zero or negative means not yet known, so the disk time is read and kept.
        if(mlLastModified <= 0) {
            mlLastModified = mfFile.lastModified();
        }
        return mlLastModified;
    }

    public long getLastModifiedPdfCreated(){
        return mlLastModifiedPdfUploaded;
    }

    /**
     * Writes the timestamp to the file on disk as well as to the field. The id is recomputed from
     * the path alone, so it changes only if mfFile was renamed.
     */
    public void setNewDInfoID(long _lLastModified) {
        mlLastModified = _lLastModified;
        mfFile.setLastModified(mlLastModified);
        mlDInfoID = (long)mfFile.getAbsolutePath().hashCode();
    }

    public void setErrorPDForJpgFile(int _nErrorPDForJpg) {
        mnErrorPDForJpg = _nErrorPDForJpg;
    }

    public int getErrorPDForJpgFile() {
        return mnErrorPDForJpg;
    }

    public void setLastModified(long _lLastModified) {
        mlLastModified = _lLastModified;
    }

    /**
     * Change Last Modified to System.currentTimeMillis
     *
     * @return last modified.
     */
    public long updateLastModified(){
        // Changes only the field, not the file on disk; setNewDInfoID is the method that writes
        // the time to disk.
        mlLastModified = System.currentTimeMillis();

        return mlLastModified;
    }


    /**
     * Deletes 1-based page _nDeletePage and shifts each later page down one name: with four pages,
     * deleting 2 removes 00002, then 00003 becomes 00002 and 00004 becomes 00003. The thumbnail is
     * deleted first. A page number outside 1 to the page count throws
     * ArrayIndexOutOfBoundsException on the list.
     */
    public void deletePage(int _nDeletePage){
        if(mfThumFile != null){
            mfThumFile.delete();
            mfThumFile = null;
        }
        File[] fFileList = getFilePathList();
        String ext;
        if(isPDF() == true) {
            ext = ".jpq";
        }else{
            ext = ".jpg";
        }
        int nDeletePage = _nDeletePage -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
            mMaintainer.deleteFile(fFileList[nDeletePage]);
        }else {
            fFileList[nDeletePage].delete();
        }
        // The decrement is overwritten by the assignment at the end, which derives the count from
        // the list taken before the delete.
        mnPageNumber--;
        if(isPDF() == false) {
            for (int nCnt = nDeletePage + 1; nCnt < fFileList.length; nCnt++) {
                // Index nCnt is page nCnt+1, so the name format nCnt gives the page number it
                // moves to: index 2, which is 00003, becomes 00002.
                File newFile = new File(mfViewFilePath, String.format(msz_ARGUMENT_INT, nCnt) + ext);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                     mMaintainer.renameFile(fFileList[nCnt], newFile);
                }else {
                    fFileList[nCnt].renameTo(newFile);
                }
            }
        }else{
            // PDF page images are renamed with File.renameTo and never through mMaintainer.
            for (int nCnt = nDeletePage + 1; nCnt < fFileList.length; nCnt++) {
                File newFile = new File(mfViewFilePath, String.format(msz_ARGUMENT_INT, nCnt) + ext);
                fFileList[nCnt].renameTo(newFile);
            }
        }
        // Only when the deleted page is the current one and not page 1: deleting the last page
        // moves back one, otherwise the number stays and now shows the page that followed.
        if ((_nDeletePage == getCurentPage()) && (nDeletePage>0)) {
            if(_nDeletePage == fFileList.length) {
                setCurrentPage(_nDeletePage - 1);
            }else{
                setCurrentPage(_nDeletePage);
            }
        }
        updateLastModified();
        mnPageNumber = fFileList.length - 1;
    }

    /**
     * Delete pages.
     *
     * @param _nDeletePageArray array of the number of pages to be deleted.
     * @throws InterruptedException thrown by interrupt
     */
    public void deletePage(int[] _nDeletePageArray) throws InterruptedException {
        // Removes the thumbnail before deleting any page.
        if (mfThumFile != null) {
            mfThumFile.delete();
            mfThumFile = null;
        }
        // The page numbers refer to this list, taken before any deletion, so deleting 2 and then 3
        // removes the original pages 2 and 3 whatever order the array has.
        File[] fFileList = getFilePathList();

        try {
            for (int nPageNo: _nDeletePageArray) {
                // Checked before each deletion, so an interrupt stops the loop between files.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                    mMaintainer.deleteFile(fFileList[nPageNo - 1]);
                } else {
                    fFileList[nPageNo - 1].delete();
                }
            }
        } finally {
            // cleanup
            renumberPhysicalFiles(fFileList);
        }
    }

    /**
     * Renumber physical files.
     *
     * @param fFileList file paths.
     */
    private void renumberPhysicalFiles(File[] fFileList) {
        int currentPage = getCurentPage();
        int dstPage = 0;
        for (int ii = 0; ii < currentPage; ii++) {
            if (!fFileList[ii].exists()) {
                currentPage--;
            }
        }
        for (int ii = 0; ii < fFileList.length; ii++) {
            File orgFile = fFileList[ii];
            if (!orgFile.exists()) {
                continue;
            }
            // A file whose index already equals its target slot keeps its name, so only the files
            // after the first gap are renamed.
            if (ii != dstPage) {
                String ext;
                if (isPDF() == true) {
                    ext = ".jpq";
                } else {
                    ext = ".jpg";
                }
                if (!isPDF()) {
                    File newFile = new File(mfViewFilePath, String.format(msz_ARGUMENT_INT, dstPage + 1) + ext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                        mMaintainer.renameFile(orgFile, newFile);
                    } else {
                        orgFile.renameTo(newFile);
                    }
                } else {
                    File newFile = new File(mfViewFilePath, String.format(msz_ARGUMENT_INT, dstPage + 1) + ext);
                    orgFile.renameTo(newFile);
                }
            }
            dstPage++;
        }
        // When every page before and at the current one is deleted, the current page falls back to
        // 1.
        if (currentPage < 1) {
            currentPage = 1;
        }
        setCurrentPage(currentPage);
        mnPageNumber = dstPage;
        updateLastModified();
    }


    /**
     * For an image document, every page file is deleted, then its folder, also when no page is
     * left. For a PDF, only the PDF file is deleted. The setting row is removed in both cases.
     */
    public void delete(){
        File fParentFolder = mfFile;
        // The first page's parent is used as the folder, and it is deleted after its pages because
        // File.delete removes only empty directories.
        if(isPDF() == false) {
            File[] fFileList = getFilePathList();
            if (fFileList != null) {
                for (int nCnt = 0; nCnt < fFileList.length; nCnt++) {
                    if(nCnt == 0){
                        fParentFolder = fFileList[0].getParentFile();
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mMaintainer != null) {
                        mMaintainer.deleteFile(fFileList[nCnt]);
                    }else {
                        fFileList[nCnt].delete();
                    }
                }
                if(fParentFolder != null){
                    fParentFolder.delete();
                }

            }
        }else{
            File fFile = getFile();
            if(fFile != null){
                fFile.delete();
            }
        }

        // The row is removed for both document types, whatever the file deletions returned.
        if(mreadAndwriteSettingFile != null) {
            mreadAndwriteSettingFile.deleteSettingFile();
        }

    }

    public void split(int _nSplitPage){

    }

    public void insert(int _nInsertPage, DocumentInfo _documentInfo){

    }

    public void rotate(){

    }

    public void rotatePage(int _nRotatePage, int _nRotate){

    }
    public void setSqlExec(BrSQLiteExec sqlExec) {
        // A null argument is ignored, so an executor that is already set is kept.
        if(sqlExec != null) {
            mSqlExec = sqlExec;
        }
    }

    public void writeInfoinSettingFile(){
        if(mreadAndwriteSettingFile != null) {
            mreadAndwriteSettingFile.setSettingFileInfo();
        }
    }

    public void deleteInfoSettingFile(){
        if(mreadAndwriteSettingFile != null) {
            mreadAndwriteSettingFile.deleteSettingFile();
        }
    }

    public String getSettingFilePath(){
        // A single space means there is no reader, as with the inner getSettingFilePath.
        String szSettingPath = " ";
        if(mreadAndwriteSettingFile != null) {
            szSettingPath = mreadAndwriteSettingFile.getSettingFilePath();
        }

        return szSettingPath;
    }

    /**
     * Orders files by full path, ignoring case; since the pages share one folder this is name
     * order, and the five-digit padding makes it page order.
     */
    public class FileNameComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            int nRet = 1;
            if((file1 != null)&&(file2 != null)){
                nRet = file1.getPath().compareToIgnoreCase(file2.getPath());
            }
            return nRet;
        }

    }

    /**
     * Mirrors one row of the setting table as the strings held in SettingInfoList. The row is
     * keyed by mfImageFile, and the renames update it together with the outer mfFile.
     */
    class readAndwriteSettingFile{
        String msTbl_FileName = null;
        String msTbl_ErrorPDFJpg = null;
        String msTbl_ThumFile = null;
        String msTbl_PageNumber = null;
        String msTbl_CurrentPage = null;
        String msTbl_ScanDate = null;
        String msTbl_New = null;
        String msTbl_Title = null;
        String msTbl_Category = null;
        File mfImageFile = null;
        String msSettingString = null;
        static final  String mSPECIAL_CHAR_CRN = "&crn";
        static final  String mSTRING_CRN = ";";

        readAndwriteSettingFile(File _fFile){
            mfImageFile = _fFile;
            readSettingFile();
        }

        /**
         * Looks up the path's index in SettingInfoList's parallel lists and copies each column at
         * that index. With no row (index < 0) every field stays null, so the check methods keep
         * their defaults.
         */
        void readSettingFile(){
            if((mfImageFile != null) && (mfImageFile.equals("") == false)) {
                try {
                    int index = SettingInfoList.getListIndex(mfImageFile.toString());

                    if(index >= 0) {
                        msTbl_FileName = SettingInfoList.msTbl_FileName.get(index);
                        msTbl_ErrorPDFJpg = SettingInfoList.msTbl_ErrorPDFJpg.get(index);
                        msTbl_ThumFile = SettingInfoList.msTbl_ThumFile.get(index);
                        msTbl_PageNumber = SettingInfoList.msTbl_PageNumber.get(index);
                        msTbl_CurrentPage = SettingInfoList.msTbl_CurrentPage.get(index);
                        msTbl_ScanDate = SettingInfoList.msTbl_ScanDate.get(index);
                        msTbl_New = SettingInfoList.msTbl_New.get(index);
                        msTbl_Title = SettingInfoList.msTbl_Title.get(index);
                        msTbl_Category = SettingInfoList.msTbl_Category.get(index);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Binds the fields to the insert statement and runs it, then replaces the cached row. The
         * thumbnail, title and category are bound only when not null, and in the cache a missing
         * value is stored as "". The row is keyed by the outer mfFile.
         */
        void writeAddSettingFile(){
            if((mfFile != null) && (mfFile.equals("") == false)){

                try {
                    // Opens the shared transaction only when no earlier write or delete has opened
                    // it.
                    beginTransaction();
                    SQLiteStatement sqlState = mSqlExec.getSqlInsert();

                    sqlState.bindString(FileName_Index, mfFile.toString());
                    sqlState.bindString(ErrorPDFJpg_Index, String.valueOf(mnErrorPDForJpg));
                    if(mfThumFile != null) {
                        sqlState.bindString(ThumFile_Index, mfThumFile.toString());
                    }
                    sqlState.bindString(PageNumber_Index, String.valueOf(mnPageNumber));
                    sqlState.bindString(CurrentPage_Index, String.valueOf(mnCurrentPage));
                    sqlState.bindString(ScanDate_Index, String.valueOf(mlScanDate));
                    sqlState.bindString(New_Index, String.valueOf(mnNew));
                    if(mdocProperty.getTitle() != null) {
                        sqlState.bindString(Title_Index, mdocProperty.getTitle());
                    }
                    if(mdocProperty.getCategory() != null) {
                        sqlState.bindString(Category_Index, mdocProperty.getCategory());
                    }
                    sqlState.execute();

                    // The old cached entry for the path is removed first, so the path appears once
                    // and the appends below stay at one index in every list.
                    SettingInfoList.deleteList(mfFile.toString());

                    SettingInfoList.msTbl_FileName.add(mfFile.toString());
                    SettingInfoList.msTbl_ErrorPDFJpg.add(String.valueOf(mnErrorPDForJpg));
                    if(mfThumFile != null) {
                        SettingInfoList.msTbl_ThumFile.add(mfThumFile.toString());
                    }else{
                        SettingInfoList.msTbl_ThumFile.add("");
                    }
                    SettingInfoList.msTbl_PageNumber.add(String.valueOf(mnPageNumber));
                    SettingInfoList.msTbl_CurrentPage.add(String.valueOf(mnCurrentPage));
                    SettingInfoList.msTbl_ScanDate.add(String.valueOf(mlScanDate));
                    SettingInfoList.msTbl_New.add(String.valueOf(mnNew));
                    if(mdocProperty.getTitle() != null) {
                        SettingInfoList.msTbl_Title.add(mdocProperty.getTitle());
                    }else{
                        SettingInfoList.msTbl_Title.add("");
                    }
                    if(mdocProperty.getCategory() != null) {
                        SettingInfoList.msTbl_Category.add(mdocProperty.getCategory());
                    }else{
                        SettingInfoList.msTbl_Category.add("");
                    }
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }

        public String getFileName(){
            return msTbl_FileName;
        }

        public String getErrorPDFJpg(){
            return msTbl_ErrorPDFJpg;
        }

        public String getThumFile(){
            return msTbl_ThumFile;
        }

        public String getPageNumber(){
            return msTbl_PageNumber;
        }

        public String getCurrentPage(){
            return msTbl_CurrentPage;
        }

        public String getScanDate(){
            return msTbl_ScanDate;
        }

        public String getNew(){
            return msTbl_New;
        }

        public String getTitle(){
            return msTbl_Title;
        }

        public String getCategory() {
            return msTbl_Category;
        }


        public void setSettingFileInfo() {
            writeAddSettingFile();
        }

        /**
         * Returns 0 when the name built from the current title and category is free, or already
         * belongs to this document. Otherwise it tries "_(1)", "_(2)", ... until no file exists.
         * Example: title "Memo", no category, with other documents already named "Memo" and
         * "Memo_(1)", returns 2, and renameJpg then uses "Memo_(2)".
         */
        int renameSettingFileforSameTitle(){
            int nCntRename = 0;
            String sFilePath;
            // The parent part is cut at the last separator, so the stored path must contain one.
            int nSepPos = mfImageFile.getPath().lastIndexOf(File.separator);
            sFilePath = mfImageFile.getPath();
            String sFileExtention = null;
            if(DocumentInfo.this.isPDF() == true) {
                // Starting lastIndexOf at the length searches the whole path, so this takes the
                // text from the last dot, such as ".pdf".
                sFileExtention = sFilePath.substring(sFilePath.lastIndexOf(".", sFilePath.length()), sFilePath.length());
            }
            sFilePath = createNewFilePath(nSepPos, sFileExtention);

            File fNewFile = new File(sFilePath);
            // Compares names only, so re-saving a document under its own title does not count as a
            // clash.
            if((fNewFile.exists() == true) && (fNewFile.getName().equals(DocumentInfo.this.mfFile.getName()) == false)) {
                while (fNewFile.exists() == true){
                    nCntRename++;
                    if(DocumentInfo.this.isPDF() == true) {
                        if(DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit().length() > 0){
                            sFilePath = mfImageFile.getPath().substring(0, nSepPos) + File.separator + DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit()+ msz_STRING_UNDERBAR + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT + sFileExtention;
                        }else {
                            sFilePath = mfImageFile.getPath().substring(0, nSepPos) + File.separator + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT + sFileExtention;
                        }
                    }else{
                        if(DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit().length() > 0){
                            sFilePath = mfImageFile.getPath().substring(0, nSepPos) + File.separator + DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT;
                        }else {
                            sFilePath = mfImageFile.getPath().substring(0, nSepPos) + File.separator + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT;
                        }
                    }
                    fNewFile = new File(sFilePath);
                }
            }
            return nCntRename;
        }

        /**
         * Builds the collision-free base name: the parent path plus "category_title", or just the
         * title when the category is empty, and the extension for a PDF only, since an image
         * document is a folder.
         */
        String createNewFilePath(int nSepPos, String sFileExtention) {
            String sFilePath;
            sFilePath = mfImageFile.getPath().substring(0, nSepPos);

            if (DocumentInfo.this.isPDF() == true) {
                if (DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit().length() > 0) {
                    sFilePath += File.separator + DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + sFileExtention;
                } else {
                    sFilePath += File.separator + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit() + sFileExtention;
                }
            } else {
                if (DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit().length() > 0) {
                    sFilePath += File.separator + DocumentInfo.this.mdocProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit();
                } else {
                    sFilePath += File.separator + DocumentInfo.this.mdocProperty.getTitleWithoutProhibit();
                }
            }
            return sFilePath;
        }

        /**
         * Builds the new folder name, with the "_(n)" suffix when nCntRename is positive. When it
         * differs from the current folder, it drops the row under the old path, points both path
         * fields at the new folder and moves the folder. No row is written for the new path here.
         */
        private void renameJpg(DocProperty docProperty, int nCntRename) {
            File fParentFolder = mfImageFile;
            String sNewFolder;
            int nPosSep = fParentFolder.toString().lastIndexOf(File.separator);
            if(nCntRename <= 0) {
                if(docProperty.getCategoryWithoutProhibit().length() > 0) {
                    sNewFolder = fParentFolder.toString().substring(0, nPosSep) + File.separator + docProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + docProperty.getTitleWithoutProhibit();
                }else{
                    sNewFolder = fParentFolder.toString().substring(0, nPosSep) + File.separator + docProperty.getTitleWithoutProhibit();
                }
            }else{
                if(docProperty.getCategoryWithoutProhibit().length() > 0) {
                    sNewFolder = fParentFolder.toString().substring(0, nPosSep) + File.separator + docProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + docProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT;
                }else{
                    sNewFolder = fParentFolder.toString().substring(0, nPosSep) + File.separator + docProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT;
                }
            }
            File fNewFolder = new File(sNewFolder);
            if(fParentFolder.equals(fNewFolder) == false) {
                // The row is keyed by path, so it has to be removed while mfImageFile still holds
                // the old path.
                deleteSettingFile();
                fNewFolder.mkdirs();
                DocumentInfo.this.mfFile = fNewFolder;
                mfImageFile = fNewFolder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentInfo.this.mMaintainer != null) {
                    DocumentInfo.this.mMaintainer.renameFolder(fParentFolder, fNewFolder);
                }else{
                    fParentFolder.renameTo(fNewFolder);
                }
            }
        }

        /**
         * The new name keeps the PDF's own extension, ".pdf" or ".PDF", as the name that
         * renameSettingFileforSameTitle checks.
         */
        private void renamePdf(DocProperty docProperty, int nCntRename) {
            // Same naming as renameJpg, but placed in the PDF's parent folder with the extension
            // appended.
            String sNewFileName;
            File fParentFolder = mfImageFile.getParentFile();
            String sFileExtention = mfImageFile.getPath().substring(mfImageFile.getPath().lastIndexOf("."));
            if(nCntRename <= 0) {
                if(docProperty.getCategoryWithoutProhibit().length() > 0) {
                    sNewFileName = fParentFolder.toString() + File.separator + docProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + docProperty.getTitleWithoutProhibit() + sFileExtention;
                }else{
                    sNewFileName = fParentFolder.toString() + File.separator + docProperty.getTitleWithoutProhibit() + sFileExtention;
                }
            }else{
                if(docProperty.getCategoryWithoutProhibit().length() > 0) {
                    sNewFileName = fParentFolder.toString() + File.separator + docProperty.getCategoryWithoutProhibit() + msz_STRING_UNDERBAR + docProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT + sFileExtention;
                }else{
                    sNewFileName = fParentFolder.toString() + File.separator + docProperty.getTitleWithoutProhibit() + msz_STRING_UNDERBAR + mSTRING_PAR_LEFT + String.format(msz_ARGUMENT_INT_NONE, nCntRename) + mSTRING_PAR_RIGHT + sFileExtention;
                }
            }
            File fNewFile = new File(sNewFileName);
            if(mfImageFile.equals(fNewFile) == false) {
                // Removed while mfImageFile still holds the old path that keys the row.
                deleteSettingFile();
                try {
                    fNewFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                DocumentInfo.this.mfFile.renameTo(fNewFile);
                DocumentInfo.this.mfFile = fNewFile;
                mfImageFile.renameTo(fNewFile);
                mfImageFile = fNewFile;
            }
        }

        /**
         * Deletes the row for mfImageFile from the table and the cache and clears msTbl_FileName;
         * the other cached columns keep their values.
         */
        public void deleteSettingFile(){
            if((mfImageFile != null) && (mfImageFile.equals("") == false)) {
                try {
                    beginTransaction();
                    SQLiteStatement sqlState = mSqlExec.getSqlDelete();

                    sqlState.bindString(1, mfImageFile.toString());
                    sqlState.execute();

                    SettingInfoList.deleteList(mfImageFile.toString());

                    msTbl_FileName = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The flag is static on ViewDocListActivity and shared by every instance, so only the
         * first caller opens a transaction and later writes and deletes join it. This method never
         * clears the flag.
         */
        private void beginTransaction(){
            if(ViewDocListActivity.beginTransactionFlg == false) {
                mSqlExec.beginTransaction();
                ViewDocListActivity.beginTransactionFlg = true;
            }

        }
        /**
         *  Get setting file path.
         *
         * @return Setting file path("Space": It means there is no setting file.)
         */
        public String getSettingFilePath(){
            String sRetPath = " ";
            if(mfImageFile != null){
                sRetPath = mfImageFile.getPath();
            }
            return sRetPath;
        }
    }
}
