/*
 * Converts one stored PDF into per-page image files on a single background worker and reports
 * progress to registered listeners through a Handler. convertPDFtoJPG stops any earlier worker.
 * The new worker then gets each page's byte range from EditPDF, copies each range into the
 * document's page file list, and dispatches EV_UPLOADED once, EV_GETIMAGE per page and EV_DONE
 * last. Listeners live in a static map shared by all instances, and mLastError keeps the final
 * code for listeners that register later.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class PDFToJpgConvert {
	public static final int CREATE_JPG_IMAGE_RC_OK = 0;
	public static final int CREATE_JPG_IMAGE_RC_PAGE = 1;
	public static final int CREATE_JPG_IMAGE_RC_ERROR = -1;
	public static final int CREATE_JPG_IMAGE_RC_INTERRUPTED = -2;
	public static final int CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED = -3;
	public static final int CREATE_JPG_IMAGE_RC_UNKNOWN = -4;

	/**
	 * Events in the order a run sends them: EV_UPLOADED once with the page total, EV_GETIMAGE per
	 * page with its 1-based number, then EV_DONE with page 0. For 3 pages that is UPLOADED(3),
	 * GETIMAGE 1, 2 and 3, then DONE(0).
	 */
	public static final int EV_UPLOADED = 2;
	public static final int EV_GETIMAGE = 3;
	public static final int EV_DONE = 4;

	private static final String TAG = "PDFToJpgConvert";
	/**
	 * Longest wait in milliseconds for an old worker to end in abort().
	 */
	private static final long JOIN_TMOUT_MAX = 1000;
	private static final int THREAD_PRIO = 3;

	/**
	 * Built without a Looper argument, so callbacks run on the Looper of the thread that first
	 * initializes this class.
	 */
	protected static Handler mHandler = new Handler();
	/**
	 * Keyed by listener.toString(), so listeners with equal strings replace each other. Insertion
	 * order fixes the order in which callbacks are posted.
	 */
	protected static Map<String,AsyncResult> mCbList = new LinkedHashMap<String, AsyncResult>();

	private Thread mThread = null;
	/**
	 * Stays RC_UNKNOWN from the start of a run until that run's EV_DONE is dispatched.
	 */
	private int mLastError = CREATE_JPG_IMAGE_RC_UNKNOWN;

	public synchronized void convertPDFtoJPG(long ldocInfoID) {
		convertPDFtoJPG (ldocInfoID, false);
	}

	public synchronized void convertPDFtoJPG(long ldocInfoID, final boolean trueIfTopPageOnly) {
		// Runs inside this method's lock, so no second start can come between stopping the old
		// worker and storing the new one.
		abort();
		final DocumentInfo dInfo = BrImageApp.getDInfoListInstance().get(ldocInfoID);
		final File fPdfFile = dInfo.getFile();

		mLastError = CREATE_JPG_IMAGE_RC_UNKNOWN;
		mThread = new Thread( new Runnable () {
			@Override
			public void run() {
				Log.i(TAG, "convertPDFtoJPG start " + fPdfFile.toString());
				try {
					doExecute ();
					dispatchEvent(EV_DONE, CREATE_JPG_IMAGE_RC_OK, 0);
				} catch ( InterruptedException e ) {
					dispatchEvent(EV_DONE, CREATE_JPG_IMAGE_RC_INTERRUPTED, 0);
				} catch (NotSupportedFileException e) {
					// NotSupportedFileException is caught ahead of IOException and gets its own
					// code, while I/O and JSON failures both end as RC_ERROR.
					Log.w(TAG, "convertPDFtoJPG#Thread@2", e);
					dispatchEvent(EV_DONE, CREATE_JPG_IMAGE_RC_ERROR_NOTSUPPORTED, 0);
				} catch (IOException e) {
					Log.w(TAG, "convertPDFtoJPG#Thread@3", e);
					dispatchEvent(EV_DONE, CREATE_JPG_IMAGE_RC_ERROR, 0);
				} catch (JSONException e) {
					Log.w(TAG, "convertPDFtoJPG#Thread@4", e);
					dispatchEvent(EV_DONE, CREATE_JPG_IMAGE_RC_ERROR, 0);
				}
				Log.i(TAG, "convertPDFtoJPG end");
			}
			void doExecute () throws InterruptedException, IOException, JSONException {
				Context context = BrImageApp.getInstance().getApplicationContext();
				// One entry per page; a null entry is reported as an EV_GETIMAGE error and the
				// loop goes on to the next page.
				EditPDF.PageInfo [] pageinfoArray = EditPDF.getJpgfromPDF (context, fPdfFile);
				int totalPages = pageinfoArray.length;
				int pno = 0;
				// The page count is stored on the document before EV_UPLOADED announces it.
				dInfo.setPageNumberFromPdfConvert (totalPages);

				dispatchEvent(EV_UPLOADED, CREATE_JPG_IMAGE_RC_OK, totalPages);
				File [] flist = dInfo.getFilePathList();

				String pdfFileString = fPdfFile.getAbsolutePath();
				for (pno=0; pno < totalPages; ++pno) {
					// Interruption is checked once per page and stays set, so the EV_DONE with
					// RC_INTERRUPTED that follows is not sent (see dispatchEvent).
					if ( Thread.currentThread().isInterrupted() ) {
						throw new InterruptedException();
					}
					EditPDF.PageInfo pageinfo = pageinfoArray[pno];
					if ( pageinfo == null ) {
						dispatchEvent(EV_GETIMAGE, CREATE_JPG_IMAGE_RC_ERROR, pno+1);
					} else {
						// Copies pageinfo.length bytes from pageinfo.offset of the PDF into the
						// page file; a return of 0 counts as success.
						int rc = EditPDF.partialCopy (flist[pno].toString(), pdfFileString, pageinfo.offset, pageinfo.length);
						dispatchEvent(EV_GETIMAGE, (rc == 0 ? CREATE_JPG_IMAGE_RC_OK : CREATE_JPG_IMAGE_RC_ERROR), pno+1);
						// Stops after the first page that was actually copied, so with a null
						// first entry the second page is copied instead.
						if (trueIfTopPageOnly) {
							break;
						}
					}
				}
			}
		}, "PDFToJpgConvert#convertPDFtoJPG");
		mThread.setPriority(THREAD_PRIO);
		mThread.start();
	}

	/**
	 * Interrupts a live worker and waits up to JOIN_TMOUT_MAX for it. mThread is cleared whether
	 * or not the worker ended.
	 */
	private synchronized void abort() {
		if ( mThread != null ) {
			if ( mThread.isAlive() != true ) {
				mThread = null;		// force break
			} else {
				mThread.interrupt();
				try {
					mThread.join(JOIN_TMOUT_MAX);
				} catch (InterruptedException e) {
				}
				mThread = null;
			}
		}
	}

	public interface AsyncResult extends EventListener {
		void onResult (int event, int resultCode, int nPage);
	}

	/**
	 * Returns the last run's final code, so a listener added after EV_DONE still learns the
	 * result; it is RC_UNKNOWN during a run or before any run.
	 */
	public synchronized int addEventListener (AsyncResult listener) {
		mCbList.put(listener.toString(), listener);
		return mLastError;
	}

	public synchronized void removeEventListener (AsyncResult listener) {
		mCbList.remove(listener.toString());
	}

	public synchronized void removeEventListener () {
		mCbList.clear();
	}

	/**
	 * Callbacks are posted, not called, so they run later on the Handler's thread. mLastError is
	 * already set when they run. A worker that abort() interrupted or gave up on sends nothing:
	 * the listeners wait for the run that replaced it. The interrupted one returns at once, so
	 * abort() need not wait out its timeout.
	 */
	protected void dispatchEvent (final int ev, final int rc, final int nPage) {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		synchronized (this) {
			if (mThread != Thread.currentThread()) {
				return;
			}
			if (ev == EV_DONE) {
				mLastError = rc;
			}
			Collection<AsyncResult> _set = mCbList.values();
			Iterator<AsyncResult> _it = _set.iterator();
			while( _it.hasNext() ) {
				final AsyncResult _listener = _it.next();
				mHandler.post (new Runnable () {
					@Override
					public void run() {
						_listener.onResult(ev, rc, nPage);
					}
				});
			}
		}
	}

	/**
	 * Not synchronized, and once abort() has cleared mThread it reports false even if the old
	 * worker is still running.
	 */
	public boolean isAlivePDFtoJPGThread() {

		boolean bRet = false;

		if( mThread != null && mThread.isAlive()) {

			bRet = true;
		}

		return bRet;

	}

};
