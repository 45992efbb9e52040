/*
 * Sets up each Robolectric test on an empty, mounted shared storage and gives subclasses steps
 * that drive the app as a user would: start and agree, open the list, tap a row, click dialog
 * buttons. waitFor is the common sync point: it runs main-looper tasks and polls, so results that
 * background threads post to the main thread land before a check. mOpenedList links openList to
 * the @After step, which destroys that list and waits for its thumbnail thread.
 */
package com.obvovan.mfc.brimgvwr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the app runs in Robolectric on a mounted, emptied shared storage.
 * BrEnvironment fixes its paths once per class loader, so the tests use its paths, not the
 * current test's default storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/**
	 * Root of the shared storage the app writes into; subclasses place scans and source pages
	 * under it.
	 */
	protected File mStorage;
	private ViewDocListActivity mOpenedList;

	@Before
	public void setUpStorage() {
		// The parent of the save folder base is taken as the storage root, so emptying it clears
		// everything the app wrote in earlier tests.
		mStorage = BrEnvironment.mExternalSaveFolderBase.getParentFile();
		delete(mStorage);
		// The state is set before the application's onCreate runs again, so that run sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((BrImageApp) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** Leaves the last list opened, so its thumbnail thread does not run into the next test. */
	@After
	public void leaveOpenedList() throws InterruptedException {
		if (mOpenedList != null && !mOpenedList.isDestroyed()) {
			// The thread is read before the destroy, so it can still be joined whatever the
			// destroy does with the static field.
			Thread thumbs = ViewDocListActivity.mCreatePDFThumbs;
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(mOpenedList);
			if (thumbs != null) {
				// Bounded at five seconds, so a stuck thread cannot hang the test run.
				thumbs.join(5000);
			}
		}
	}

	/**
	 * Depth-first: children go before their folder, since File.delete does not remove a non-empty
	 * folder; listFiles gives null for plain or missing files, and delete failures are ignored.
	 */
	protected static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Runs the main looper until the condition holds, for at most 60 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Idling before each check runs whatever background threads have posted to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			try {
				// Sleeping gives real time to background threads, which idling the looper does
				// not.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void clickDialogButton(AlertDialog dialog, int which) {
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		// Idling runs the work the click posted, so the caller sees its effects at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from its launcher activity and agrees to the licence as a user does. */
	protected SplashActivity startAndAgree() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// On an emptied storage the latest dialog is the licence prompt.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return splash;
	}

	/**
	 * Starts the app, agrees to the licence, opens the list the splash starts and, on a first
	 * start, cancels the scan tips, as a user does.
	 */
	protected ViewDocListActivity openList() {
		Intent intent = nextStarted(startAndAgree());
		ViewDocListActivity list = Robolectric.buildActivity(ViewDocListActivity.class, intent).setup().get();
		mOpenedList = list;
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		// A later start may show no tips, so a missing or closed dialog is passed over.
		if (tips != null && tips.isShowing()) {
			clickDialogButton(tips, DialogInterface.BUTTON_NEGATIVE);
		}
		return list;
	}

	/** Writes a real JPEG of one colour. */
	protected static void writeJpeg(File file, int width, int height, int color) {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda, which cannot assign a local.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// Robolectric also logs each start in a queue for results: that copy is taken out too, so
		// a later look for a result's start does not find this one.
		waitFor(() -> {
			ShadowActivity.IntentForResult copy = shadowOf(activity).getNextStartedActivityForResult();
			return copy != null && copy.intent.filterEquals(next[0]);
		});
		return next[0];
	}

	/** Where part first stands in bytes at or after from, or -1. */
	protected static int indexOf(byte[] bytes, byte[] part, int from) {
		// The loop stops at bytes.length - part.length so bytes[i + j] stays in range; a part
		// longer than bytes yields -1 at once.
		outer:
		for (int i = from; i <= bytes.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (bytes[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Builds a PDF from JPEG pages with the app's own BrPDFCreate, as share, rotate, split and combine do. */
	protected static void writePdf(File pdf, File... pages) {
		pdf.getParentFile().mkdirs();
		com.obvovan.mfc.brimgvwr.edit.BrPDFCreate create = new com.obvovan.mfc.brimgvwr.edit.BrPDFCreate();
		// Each step's false return fails the test at once, naming the file involved.
		if (!create.BrImgPdfOpen(pdf.getPath())) {
			fail("cannot open " + pdf);
		}
		for (File page : pages) {
			if (!create.BrImgPdfFileWrite(page.getPath(), 100)) {
				fail("cannot write " + page);
			}
		}
		if (!create.BrImgPdfClose()) {
			fail("cannot close " + pdf);
		}
	}

	/** Waits for the list to show the document at this path, taps its row as a user does and returns the intent the list starts. */
	protected static Intent tapRow(ViewDocListActivity list, File doc) {
		android.widget.ListView rows = list.findViewById(R.id.filer_selectfile_listview_doc);
		int[] row = {-1};
		waitFor(() -> {
			// The adapter can still be null or short while the list loads, so the search is
			// repeated by waitFor.
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
				Object item = rows.getAdapter().getItem(i);
				if (item instanceof com.obvovan.mfc.brimgvwr.generic.DocumentInfo
						&& ((com.obvovan.mfc.brimgvwr.generic.DocumentInfo) item).getFile().getAbsolutePath().equals(doc.getAbsolutePath())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		// No row view is passed; position and id both carry the row index to the list's click
		// handler.
		rows.performItemClick(null, row[0], row[0]);
		return nextStarted(list);
	}
}
