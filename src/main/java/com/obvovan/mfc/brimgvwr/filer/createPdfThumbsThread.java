/*
 * Builds thumbnails on a background thread for the document IDs queued in mlNoThumbList, one at a
 * time. addDocIDinCreateThumbProcess makes the queue head the current ID. A PDF is first handed to
 * the shared PDF-to-JPG converter and mbstartcreateThumbs is cleared until onResult reports back;
 * other files leave the flag set at once. run() polls that flag, thumbnails the current ID, which
 * advances the queue, and commits the recorded settings in timed batches or while idle.
 * endConvertThums ends the loop, after which a last commit is made and the listener is posted to
 * the handler.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Handler;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteExec;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.ImageUtilityEx;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;

public class createPdfThumbsThread extends Thread implements PDFToJpgConvert.AsyncResult,BrEnvironment{

    /**
     * Thumbnail path: the cache folder, the source file's path hash and last-modified time in hex
     * padded to eight digits, and its length in decimal; see getCachedInfoFile.
     */
    private static final String ms_THUM_FILE_FORMAT = "%s/thum_%08x_%08x_%d.thum";
    /**
     * Values of PdfThumbsTranState; isPdfThumbsCommitEnd treats NOT_BEGIN and COMMIT_END alike, as
     * nothing pending.
     */
    private static final int TRANSACTION_START = 0x00000001;
    private static final int COMMIT_END = 0x00000002;
    private static final int NOT_BEGIN = 0x00000000;

    /**
     * Milliseconds that must pass between the previous commit and the end of a pass before
     * createPdfThumbsAutoCommit commits again.
     */
    private final long COMMIT_WAIT_MAX = 3000;

    /**
     * Milliseconds slept on each idle pass of run() and createPdfThumbs, so the loop yields
     * between polls of the flags.
     */
    private static final int mn_CREATEPDF_SLEEP_TIME = 1;

    /**
     * Time of the previous commit, or of the loop start; compared with sqlExecEndTime, when the
     * last pass ended, to decide the auto-commit.
     */
    long sqlExecStartTime;
    long sqlExecEndTime;

    /**
     * Created in run() and given to each DocumentInfo through setSqlExec, so their writes join the
     * transaction this thread commits; errorPDFtoJpg replaces it with a new one.
     */
    BrSQLiteExec mBrSQLiteExec = null;

    /**
     * When true, createThumbs writes no settings and run() commits only a pending transaction;
     * when false, settings are written per thumbnail and committed in timed batches.
     */
    volatile boolean stopPdfThumbsCreateSetting = true;
    /**
     * NOT_BEGIN until the first write, TRANSACTION_START while writes are uncommitted, and
     * COMMIT_END after a commit.
     */
    volatile int PdfThumbsTranState = NOT_BEGIN;


    Runnable mlistener = null;
    Handler mhandler = null;

    /**
     * Set by endConvertThums; run() checks it after each pass and leaves its loop.
     */
    volatile boolean mbCheckfinishcreateThumbs;
    /**
     * True when run() may thumbnail the current ID; cleared while the converter works on a PDF and
     * set again by its result, by a non-PDF file, a missing document or an empty queue.
     */
    volatile boolean mbstartcreateThumbs ;
    /**
     * Pause request; while set, run() only sleeps and flushes, and the handlers stop advancing the
     * queue.
     */
    volatile boolean mbstopcreateThumbs;
    boolean mberrorConvertPdfToJpg;

    /**
     * IDs still needing a thumbnail. The head is always the next one started by
     * addDocIDinCreateThumbProcess. Synchronized, as the list's decode threads add to it while
     * this thread and the converter's results take from it.
     */
    List<Long> mlNoThumbList = Collections.synchronizedList(new LinkedList<Long>());

    /**
     * Creates a new thread that creates the PDF thumbnails.
     *
     * @param _handler the handler the listener is posted to when finished.
     * @param _listener the listener run when all thumbnails are created.
     */
    public createPdfThumbsThread(Handler _handler, Runnable _listener) {

        /** call super class method. */
        super();

        mbCheckfinishcreateThumbs = false;
        mbstartcreateThumbs = true;
        mbstopcreateThumbs = false ;
        mberrorConvertPdfToJpg = false;

        mlCurrExtrctPDFAndCreateThum = 0;

        mlistener = _listener;
        mhandler = _handler;
        // Registers for conversion results; enterPDFConvJpg registers again for each conversion,
        // and the pause and end paths remove the registration.
        BrImageApp.getPDFConvertInstance().addEventListener(this);

    }

    /**
     * After committing, the three-second auto-commit window restarts from now.
     */
    private void createPdfThumbsCommit(){
        //	トランザクション開始中であればコミットする
        if(PdfThumbsTranState == TRANSACTION_START){

            mBrSQLiteExec.commit();
            sqlExecStartTime = System.currentTimeMillis();
            PdfThumbsTranState = COMMIT_END;

        }

    }

    /**
     * Commits whether or not anything was written. For example, a commit at 1000 and a pass ending
     * at 4200 give 3200, at least 3000, so it commits and restarts the window at the current time.
     */
    private void createPdfThumbsAutoCommit(){
        //	commit後の経過時間が３秒未満であれば処理しない
        if(sqlExecEndTime - sqlExecStartTime >= COMMIT_WAIT_MAX){

            mBrSQLiteExec.commit();
            sqlExecStartTime = System.currentTimeMillis();
            PdfThumbsTranState = COMMIT_END;

        }

    }


    /*
     * (非 Javadoc)
     * スレッド実行のエントリポイントです
     *  すべてのサムネイルを作成し終わるまで繰り返します。
     * @see java.lang.Runnable#run()
     */
    public void run() {
        /** set thread priority */
        android.os.Process.setThreadPriority(
                android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Created on this thread before the loop, so the commits in run() use this executor.
        mBrSQLiteExec = new BrSQLiteExec();

        try {

            // Starts the first auto-commit window.
            sqlExecStartTime = System.currentTimeMillis();

            while (true) {

                // A pass runs only when a thumbnail is ready to make and no pause is requested;
                // otherwise the thread sleeps and commits any pending writes.
                if(mbstartcreateThumbs == true && mbstopcreateThumbs == false){

                    /** call PDF covert method. */
                    try {
                        createPdfThumbs();
                        // Marks when the pass ended, for createPdfThumbsAutoCommit's elapsed-time
                        // check.
                        sqlExecEndTime = System.currentTimeMillis();

                        if(stopPdfThumbsCreateSetting){

                            createPdfThumbsCommit();

                        }else{

                            createPdfThumbsAutoCommit();

                        }
                    } catch (InterruptedException e) {
                        // An interrupt only ends this pass; the loop keeps going until
                        // mbCheckfinishcreateThumbs is set.
                        e.printStackTrace();
                    }

                }else{
                    try {

                        Thread.sleep(mn_CREATEPDF_SLEEP_TIME);
                        createPdfThumbsCommit();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked after each pass or sleep, so a finish request takes effect within one
                // iteration.
                if(mbCheckfinishcreateThumbs == true){
                    break;

                }
            }

            // Final commit, made whatever the transaction state.
            mBrSQLiteExec.commit();

        } catch (SQLException e) {

            // A database error ends the loop; the listener below is still posted.
            e.printStackTrace();

        }

        /** post to listener. */
        mhandler.post(mlistener);

    }


    static final int mn_VIEW_UPDATE_CNT = 5;

    /*
     *
     *  現在変換中のドキュメントのサムネイルを作成します。
     *  ドキュメントが見つからなければ、次のドキュメントの変換へ進みます。
     */
    private void createPdfThumbs() throws InterruptedException {
        // A null result means the document is gone, so its ID is dropped and the next queued one
        // is started.
        DocumentInfo dInfo  = BrImageApp.getDInfoListInstance().get(mlCurrExtrctPDFAndCreateThum);

        if(dInfo == null){
            try{
                mlNoThumbList.remove((Long)mlCurrExtrctPDFAndCreateThum);
                addDocIDinCreateThumbProcess();
            }catch(ConcurrentModificationException e){
                e.printStackTrace();
            }
            // No current document (ID 0 once the queue is empty): pause as run() does while idle.
            Thread.sleep(mn_CREATEPDF_SLEEP_TIME);

        }else{
            // A document with no pages is skipped without advancing the queue, so the same ID is
            // looked up again on the next pass.
            if(dInfo != null && dInfo.getPageNumber() > 0){
                createThumbs(dInfo);
            }

            // Lets an interrupt end the pass in run().
            throwExceptionIfInterrupted();
        }

    }

    public int getNoThumbListSize(){

        int nRet = 0;
        if(mlNoThumbList != null){

            nRet = mlNoThumbList.size();

        }

        return nRet;

    }

    public void addNoThumbList(long lDocID){

        mlNoThumbList.add(lDocID);

    }

    /**
     * An index outside the list throws rather than returning 0.
     */
    public long getNoThumbList(int nIndex){

        long lRet = 0;

        if(mlNoThumbList != null){

            lRet = mlNoThumbList.get(nIndex);

        }

        return lRet;

    }

    long mlCurrExtrctPDFAndCreateThum ;

    /**
     * Sets the ID run() handles next, without touching the queue or starting a conversion.
     */
    public void setCurrCreateThumfromDoc(long lDocID){
        mlCurrExtrctPDFAndCreateThum = lDocID;
    }

    /**
     * Thumbnails the first file in the document's file list, then advances the queue unless
     * paused. A document without files is dropped from the queue.
     */
    void createThumbs( DocumentInfo dInfo ){

        // Routes the document's setting writes through this thread's executor so they join its
        // transaction.
        dInfo.setSqlExec(mBrSQLiteExec);

        File[] fFileList  = dInfo.getFilePathList();

        if( fFileList == null || fFileList.length == 0 ){
            // Nothing to thumbnail: the ID is dropped and the next one started, as for a document
            // that is no longer listed.
            try{
                mlNoThumbList.remove((Long)mlCurrExtrctPDFAndCreateThum);
                addDocIDinCreateThumbProcess();
            }catch(ConcurrentModificationException e){
                e.printStackTrace();
            }
            return;
        }
        // The name is derived from the document's own file, so it changes when that file is
        // modified or changes size.
        File fthumFile = getCachedInfoFile( fFileList[0], dInfo.getFile() );

        // A failure to create the file is only printed; saveThumbImage is still tried.
        if(!fthumFile.exists() ){
            try {
                fthumFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        saveThumbImage( fthumFile, fFileList[0] );
        // For a PDF, the listed files are deleted once the first has been thumbnailed.
        if( dInfo.isPDF() ){
            deleteFileList(fFileList);
        }

        dInfo.setThumFile( fthumFile.getPath() );
        // Settings are written only in batching mode; the state change lets run() and
        // isPdfThumbsCommitEnd see uncommitted writes.
        if(stopPdfThumbsCreateSetting == false){

            //記憶したサムネイル情報をDBにまとめてコミットする
            dInfo.writeInfoinSettingFile();
            PdfThumbsTranState = TRANSACTION_START;

        }

        // When paused, the ID stays at the queue head, so resumeConvertProcess starts it again;
        // setting the flag makes checkdoConvertProcess report the pause as reached.
        if(mbstopcreateThumbs == false){

            try{

                mlNoThumbList.remove((Long)mlCurrExtrctPDFAndCreateThum);
                addDocIDinCreateThumbProcess();

            }catch(ConcurrentModificationException e){
                e.printStackTrace();
            }

        }else{

            mbstartcreateThumbs = true;
            BrImageApp.getPDFConvertInstance().removeEventListener(this);

        }

    }


    /**
     * Null entries are skipped and delete results are ignored.
     */
    private void deleteFileList(File[] fFileList){
        int nPage = fFileList.length;
        for(int nCnt = 0; nCnt < nPage; nCnt++){
            if(fFileList[nCnt] == null){
                continue;
            }

            fFileList[nCnt].delete();

        }
    }

    public void notifyCreateThum() {

        mbstartcreateThumbs  = true;
    }


    public void stopConvertProcess(){

        mbstopcreateThumbs = true;

    }

    public void resumeConvertProcess(){

        mbstopcreateThumbs = false;
        BrImageApp.getPDFConvertInstance().addEventListener(this);
        addDocIDinCreateThumbProcess();
    }

    /**
     * True only when a pause is requested and mbstartcreateThumbs is set, meaning no conversion
     * awaits its result; false while running or while a paused conversion is still pending.
     */
    public boolean checkdoConvertProcess(){
        boolean bRet = false;;

        if(mbstopcreateThumbs == false ){

            bRet = false;

        }else if(mbstartcreateThumbs == true){

            bRet = true;

        }

        return bRet;

    }

    void removePDFtoJpgEvent(){
        mbstartcreateThumbs = true;
        BrImageApp.getPDFConvertInstance().removeEventListener(this);
    }

    /**
     * Uses a fresh executor and commits its own write at the end, apart from run()'s batching; the
     * failed ID is removed first, so the queue advances even if the document is gone.
     */
    public void errorPDFtoJpg(){

        mBrSQLiteExec = new BrSQLiteExec();
        try{

            mlNoThumbList.remove((Long)mlCurrExtrctPDFAndCreateThum);
            DocumentInfo errdocInfo = BrImageApp.getDInfoListInstance().get(mlCurrExtrctPDFAndCreateThum);

            if(errdocInfo != null){
                errdocInfo.setSqlExec(mBrSQLiteExec);
                errdocInfo.setErrorPDForJpgFile(DocumentInfo.mnDOCUMENTINFO_ID_ERROR_PDF_JPG);
                errdocInfo.writeInfoinSettingFile();

            }

            if(mbstopcreateThumbs == false){

                addDocIDinCreateThumbProcess();

            }else{

                mbstartcreateThumbs = true;
                BrImageApp.getPDFConvertInstance().removeEventListener(this);

            }

            mBrSQLiteExec.commit();

        }catch(SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Drops the current ID without marking the document, then advances or pauses as the other
     * handlers do.
     */
    public void pendingPDFtoJpg(){

        mlNoThumbList.remove((Long)mlCurrExtrctPDFAndCreateThum);

        if(mbstopcreateThumbs == false){

            addDocIDinCreateThumbProcess();

        }else{

            mbstartcreateThumbs = true;
            BrImageApp.getPDFConvertInstance().removeEventListener(this);

        }

    }

    //  mlNoThumbListより,未だサムネイルを作成していないDocIDを取得し、PDF変換を開始させる。
    //  次のサムネイルを作成するファイルが無ければ、そのまま処理を終了させる。
    void addDocIDinCreateThumbProcess(){

        // An empty queue or a missing document sets mbstartcreateThumbs, so run() handles the
        // current ID directly; an empty queue also clears that ID, so run() idles instead of
        // thumbnailing the last document again. A document whose file is null leaves the flag
        // unchanged.
        if(mlNoThumbList != null &&  mlNoThumbList.size() > 0){

            // The head leaves the queue only when its thumbnail is done or its conversion fails,
            // so a pause retries it.
            mlCurrExtrctPDFAndCreateThum = mlNoThumbList.get(0);
            DocumentInfo docInfo = BrImageApp.getDInfoListInstance().get(mlCurrExtrctPDFAndCreateThum);

            if(docInfo != null){

                File fFile = docInfo.getFile();

                if(fFile != null){

                    enterPDFConvJpg(fFile);

                }

            }else{

                mbstartcreateThumbs = true;

            }

        }else{

            mlCurrExtrctPDFAndCreateThum = 0;
            mbstartcreateThumbs = true;

        }

    }

    public void enterPDFConvJpg(File fFile){

        // Only the .pdf and .PDF endings count; for example report.Pdf is thumbnailed directly as
        // an image file.
        if(fFile.toString().endsWith(".pdf") || fFile.toString().endsWith(".PDF")){

            // Converts the current ID, not fFile, so the caller must set
            // mlCurrExtrctPDFAndCreateThum first.
            BrImageApp.getPDFConvertInstance().convertPDFtoJPG(mlCurrExtrctPDFAndCreateThum, true);
            BrImageApp.getPDFConvertInstance().addEventListener(this);
            // Holds run() off until onResult sets the flag again.
            mbstartcreateThumbs  = false;

        }else{

            mbstartcreateThumbs  = true;

        }

    }

    /**
     * run() leaves its loop after the current pass, and the cleared queue and ID stop further
     * work.
     */
    void endConvertThums(){

        mbCheckfinishcreateThumbs = true;
        mlCurrExtrctPDFAndCreateThum = 0;
        if(mlNoThumbList != null){
            mlNoThumbList.clear();
        }
        mbstartcreateThumbs  = false;
        mbstartcreateThumbs  = true;
        BrImageApp.getPDFConvertInstance().removeEventListener(this);

    }

    // スレッドを割り込んで中断可能にするため、スレッドが割り込まれていないかどうかのチェック
    private void throwExceptionIfInterrupted() throws InterruptedException {
        if(Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /*
     * PDF変換の結果通知
     */
    public void onResult(int event, int resultCode, int nPage) {

        // Events other than EV_DONE are ignored; OK lets run() thumbnail the pages, not-supported
        // marks the document as failed, and any other code drops the ID.
        if(event == PDFToJpgConvert.EV_DONE){
            if(resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_OK){

                notifyCreateThum();

            }else if(resultCode == PDFToJpgConvert.CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED){

                errorPDFtoJpg();

            }else{

                pendingPDFtoJpg();

            }

        }

    }

    /*
     * サムネイルファイルのファイルパスを取得します
     * @param file サムネイルの基となるファイル
     * @param fOrgnFile パスの生成に使う元ファイル
     */
    private File getCachedInfoFile(File file, File fOrgnFile) {

        // For example, hash 0x1a2b, modified time 0x5f and length 2048 in folder /c give
        // /c/thum_00001a2b_0000005f_2048.thum; a negative hash prints as eight-digit two's
        // complement, such as ffffffff for -1.
        return new File(String.format(ms_THUM_FILE_FORMAT, BrEnvironment.mExternalThumbcacheFolder, fOrgnFile.getAbsolutePath().hashCode(), fOrgnFile.lastModified(), fOrgnFile.length()));

    }


    /**
     * イメージからサムネイルを作成します
     * @param saveThumbFile 保存対象のファイル
     * @param srcImageFile 保存対象となるイメージ
     */
    static void saveThumbImage(File saveThumbFile, File srcImageFile) {
        // Null arguments or a null bitmap leave the thumb file as it is, which may be the empty
        // file from createThumbs.
        if (saveThumbFile == null || srcImageFile == null) {
            return;
        }
        final Bitmap _bitmap = ImageUtilityEx.getThumbnailBitmapCheckExif(srcImageFile);
        if(_bitmap != null) {
            ImageUtilityEx.savePNG(saveThumbFile, _bitmap);
            // Recycled right after saving to release its pixel memory.
            _bitmap.recycle();
        }

    }

    public boolean isPdfThumbsCommitEnd(){
        // True when no written settings await a commit.
        return (PdfThumbsTranState == NOT_BEGIN || PdfThumbsTranState == COMMIT_END);
    }



}//END
