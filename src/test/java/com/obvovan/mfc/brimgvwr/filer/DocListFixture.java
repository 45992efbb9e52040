/*
 * Shared helpers for tests of the document list under Robolectric: opening the list, waiting for
 * its search to end, reading its rows as strings, leaving it, and writing JPEG page folders and
 * PDFs into the test storage. Every list opened through opened() is recorded in mLists, so
 * leaveLists() pauses, stops and destroys whichever lists are still alive after each test. leave()
 * also joins the thumbnail thread, so that thread's last database commit has landed before a test
 * reads fileInfo.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.SplashActivity;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The document list as a user meets it: opened from the splash, left (paused, stopped and
 * destroyed) and started again, its rows read as they are shown.
 */
abstract class DocListFixture extends AppTest {
	private final List<Activity> mLists = new ArrayList<>();

	/**
	 * Runs before every test so the list's free-space check passes by default: 262144 available
	 * blocks of 4 KB make 1 GB, out of 1048576 blocks in all. A test that wants low space
	 * registers other stats afterwards.
	 */
	@Before
	public void setUpDevice() {
		// 1 GB free where the app measures the storage.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
	}

	@After
	public void leaveLists() {
		// Lists already destroyed by restart() or by a test's own leave() are skipped, so each
		// list is left at most once.
		for (Activity list : mLists) {
			if (!list.isDestroyed()) {
				leave(list);
			}
		}
	}

	/** Opens the list as a user does and waits until its search has ended. */
	ViewDocListActivity list() {
		// The list is recorded before the wait, so @After still leaves it if the wait fails.
		ViewDocListActivity list = opened(openList());
		waitForSearch();
		return list;
	}

	/** Notes a list the test opened, so that it is left at the end. */
	<T extends Activity> T opened(T list) {
		mLists.add(list);
		return list;
	}

	/** Leaves the list, then starts the app again: the splash goes on by itself. */
	ViewDocListActivity restart(ViewDocListActivity list) {
		// A test may call leave() itself before restarting, as it must to read fileInfo in
		// between, so a destroyed list is not left twice.
		if (!list.isDestroyed()) {
			leave(list);
		}
		// The splash is set up and the intent it starts next is used to build the new list, so the
		// list starts as it does from the splash.
		Intent intent = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		return opened(Robolectric.buildActivity(ViewDocListActivity.class, intent).setup().get());
	}

	/** Pauses, stops and destroys the list, and waits for its thumbnail thread's last commit. */
	static void leave(Activity list) {
		// The thread is read before the lifecycle calls, so the join waits on the thread that ran
		// while this list was alive.
		Thread thumbnails = ViewDocListActivity.mCreatePDFThumbs;
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(list);
		instrumentation.callActivityOnStop(list);
		instrumentation.callActivityOnDestroy(list);
		if (thumbnails != null) {
			try {
				// The join is bounded at 10 seconds so a thread that never ends cannot hang the
				// test; an interrupt becomes a test failure.
				thumbnails.join(10000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the list's search has ended: its last progress dialog is gone. */
	static void waitForSearch() {
		// The condition holds only while the latest dialog is a progress dialog that has closed; a
		// scan-tips or error alert shown later keeps it false.
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof ProgressDialog && !dialog.isShowing();
		});
	}

	static ListView listView(Activity list) {
		return list.findViewById(R.id.filer_selectfile_listview_doc);
	}

	/** The row the list shows at the position. */
	static View row(Activity list, int position) {
		ListView view = listView(list);
		// A null convertView makes the adapter build a fresh row each time, so each call reflects
		// the current state; building the row is also what asks for its thumbnail.
		return view.getAdapter().getView(position, null, view);
	}

	/** Every row of the list: "# header" or "title", with " (New)" while the New mark shows. */
	static List<String> rows(Activity list) {
		List<String> rows = new ArrayList<>();
		// With no adapter there are no rows, for example when low free space stops the list before
		// it is filled.
		int count = listView(list).getAdapter() == null ? 0 : listView(list).getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			View row = row(list, i);
			TextView header = row.findViewById(R.id.filer_selectfile_listitem_foldername);
			// Only header rows carry the folder-name view, which tells them apart from file rows:
			// a header "Home" becomes "# Home", and a file "Report" whose mark is visible becomes
			// "Report (New)".
			if (header != null) {
				rows.add("# " + header.getText());
			} else {
				boolean isNew = row.findViewById(R.id.filer_selectfile_fileitem_readed_sign_doc).getVisibility() == View.VISIBLE;
				rows.add(((TextView) row.findViewById(R.id.filer_selectfile_fileitem_titlename_doc)).getText() + (isNew ? " (New)" : ""));
			}
		}
		return rows;
	}

	/** A folder of JPEG pages 00001.jpg, 00002.jpg, ... of the colours. */
	File jpegDoc(String path, int... colors) {
		File folder = new File(mStorage, path);
		for (int i = 0; i < colors.length; i++) {
			// Pages are numbered from 1 with five digits: two colours give 00001.jpg and
			// 00002.jpg, each a 60 by 80 image filled with its colour.
			writeJpeg(new File(folder, String.format("%05d.jpg", i + 1)), 60, 80, colors[i]);
		}
		return folder;
	}

	/** A one-page PDF as the app writes it. */
	File pdf(String path) {
		// The page image is written to the storage root and deleted once the PDF is written, so
		// only the PDF remains.
		File page = new File(mStorage, "page.jpg");
		writeJpeg(page, 60, 80, Color.GRAY);
		File pdf = new File(mStorage, path);
		writePdf(pdf, page);
		page.delete();
		return pdf;
	}

	void assertPages(String folder, String... pages) {
		// File.list() returns null for a missing folder, and the sort then fails the test with a
		// NullPointerException.
		String[] names = new File(mStorage, folder).list();
		Arrays.sort(names);
		assertEquals(Arrays.asList(pages), Arrays.asList(names));
	}

	/** One column of every fileInfo row. */
	static List<String> fileInfo(String column) {
		// The column name is placed straight into the SQL, so callers pass a plain name such as
		// "Title". Values come in the table's order, so callers sort them when the order is not
		// fixed.
		SQLiteDatabase db = new BrSQLiteOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<String> values = new ArrayList<>();
		try (Cursor c = db.rawQuery("select " + column + " from fileInfo", null)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		db.close();
		return values;
	}
}
