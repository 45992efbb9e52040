/*
 * Gives the list tests a shared fixture. Before each test it reports free room on the external
 * storage, and openList is overridden only to remember the list it returns, so that closeList can
 * destroy that same activity afterwards. The document builders write JPEG pages into the scan
 * folder or pack them into a PDF, and page pulls a JPEG back out of a PDF by its markers. row,
 * waitForThumbnails and db read the list's views and its database. db polls until a read-only
 * query succeeds, and waitForThumbnails is built on db, so both block in waitFor until their
 * condition holds.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Base of the tests that work documents from the list: a device with room to spare, documents
 * made as scans and the app leave them, and the list closed after each test as the system closes
 * it, so that its thumbnail thread does not run on into the next test.
 */
public abstract class DocListTest extends AppTest {
	/**
	 * The list last opened through openList, or null when the test opened none; closeList destroys
	 * only this one.
	 */
	private ViewDocListActivity mList;

	@Before
	public void setUpDevice() {
		// 1 GB free on the device's storage, where the app measures it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
	}

	@Override
	protected ViewDocListActivity openList() {
		// Remembers the opened list so that closeList can destroy it; the activity itself is
		// returned unchanged.
		return mList = super.openList();
	}

	@After
	public void closeList() {
		// Taken before the destroy, so the thread waited on is the one the test left running,
		// whatever the destroy does to the static field.
		Thread thumbs = ViewDocListActivity.mCreatePDFThumbs;
		if (mList != null) {
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(mList);
		}
		if (thumbs != null) {
			// Waits until that thread has ended, so no thumbnail work from this test touches the
			// next test's files or database.
			waitFor(() -> !thumbs.isAlive());
		}
	}

	/** A JPEG document as a scan leaves it: a folder of pages, 40 x 60 each, one colour a page. */
	static File jpegDoc(String name, int... colors) {
		File doc = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, name);
		// Pages are named from 00001.jpg upward, one per colour, so three colours give 00001.jpg
		// to 00003.jpg.
		for (int i = 0; i < colors.length; i++) {
			writeJpeg(new File(doc, String.format("%05d.jpg", i + 1)), 40, 60, colors[i]);
		}
		return doc;
	}

	/** A PDF document in Brother/, built from JPEG pages as the app builds PDFs. */
	static File pdfDoc(String name, int... colors) {
		// The pages go to a temporary folder named after the document, are packed into the PDF and
		// are then deleted, so only the PDF is left.
		File pages = new File(BrEnvironment.mExternalTempFolder, "pages-" + name);
		File[] files = new File[colors.length];
		for (int i = 0; i < colors.length; i++) {
			files[i] = new File(pages, String.format("%05d.jpg", i + 1));
			writeJpeg(files[i], 40, 60, colors[i]);
		}
		File pdf = new File(BrEnvironment.mExternalSaveFolderBase, name + ".pdf");
		writePdf(pdf, files);
		delete(pages);
		return pdf;
	}

	/** The n-th JPEG a PDF holds (from its start marker to its end marker); null if it holds fewer. */
	static byte[] page(File pdf, int n) throws IOException {
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		int from = -1;
		for (int i = 0; i < n; i++) {
			// from starts at -1, so the first search starts at byte 0; each later search starts
			// one past the previous start marker, so n = 2 finds the second one.
			from = indexOf(bytes, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, from + 1);
			if (from < 0) {
				return null;
			}
		}
		// The copy runs from the start marker through the first end marker after it, the + 2
		// keeping that marker's two bytes.
		return Arrays.copyOfRange(bytes, from, indexOf(bytes, new byte[] {(byte) 0xFF, (byte) 0xD9}, from) + 2);
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	// ---- the list

	/** The list row showing this title, once the list has laid it out. */
	static View row(ViewDocListActivity list, String title) {
		ListView lv = list.findViewById(R.id.filer_selectfile_listview_doc);
		// Only rows laid out as children are searched, so a row scrolled out of view gives null,
		// as a missing row does.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.filer_selectfile_fileitem_titlename_doc);
			if (t != null && title.contentEquals(t.getText())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Waits, as a user waits for the thumbnails, until the list's thumbnail work has done these
	 * documents. A function that pauses that work while a PDF is being read for it holds the
	 * screen until its 20 s limit.
	 */
	static void waitForThumbnails(File... docs) {
		// A document counts as done once its database row has a ThumbFileName; a document with no
		// row keeps the wait going.
		waitFor(() -> Arrays.stream(docs).allMatch(doc -> db(doc, "ThumbFileName") != null));
	}

	// ---- checks

	/**
	 * A column of the document's row, or null without a row. The app's threads hold the
	 * database in transactions for short spells, so a locked read is tried again.
	 */
	static String db(File doc, String column) {
		// The file is opened anew, read-only, on every try, so the test holds it open only for the
		// length of one read.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("brimgvwr.db");
		String[] result = new String[1];
		waitFor(() -> {
			// The lambda gives false on a lock error so that waitFor tries again, and true once
			// the query has run, even when no row matched.
			try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = d.rawQuery("select " + column + " from fileInfo where FileName = ?", new String[] {doc.getPath()})) {
				result[0] = c.moveToFirst() ? c.getString(0) : null;
				return true;
			} catch (SQLiteException e) {
				return false;
			}
		});
		// result is an array so the lambda can set it; it stays null when no row matched.
		return result[0];
	}
}
