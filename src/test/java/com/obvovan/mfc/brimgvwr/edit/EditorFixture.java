/*
 * Shared steps for editor tests: write a JPEG or PDF document, open it from the list, make a page
 * current, start the editor, and later return to the list. The fields carry state between those
 * steps: mList and mGridIntent from openFromList are needed by openEditor and backToList, so
 * openFromList must run first. Helpers also read back the fileInfo row, page widths, folder names
 * and a PDF's image order.
 */
package com.obvovan.mfc.brimgvwr.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteOpenHelper;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings a document to the page editor the way the app does: the list finds it, a tap on its row
 * opens it (a PDF's pages are extracted then), the page grid leaves the tapped page current, and
 * the viewer's edit menu starts the editor with the document's key.
 */
abstract class EditorFixture extends AppTest {
	/**
	 * The list opened by openFromList; openEditor uses it as the intent's context.
	 */
	ViewDocListActivity mList;
	/**
	 * The intent the row tap started; backToList returns a result for it.
	 */
	Intent mGridIntent;
	ActivityController<EditResultActivity> mEditorController;

	/** A JPEG document in the scan image folder; page n is 40 + 10 n pixels wide. */
	static File writeJpegDoc(String title, int pages) {
		File folder = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, title);
		for (int n = 1; n <= pages; n++) {
			// Widths 50, 60 and 70 for pages 1 to 3 let a test tell the pages apart after
			// renumbering; all are 60 high.
			writeJpeg(new File(folder, String.format("%05d.jpg", n)), 40 + 10 * n, 60, Color.BLUE);
		}
		return folder;
	}

	/**
	 * A PDF in the scan folder made from JPEG pages kept where the app does not look; page n is
	 * 40 + 10 n pixels wide. Returns the pages.
	 */
	File[] writePdfDoc(String title, int pages) {
		File[] jpegs = new File[pages];
		for (int n = 1; n <= pages; n++) {
			// The source pages sit under mStorage/pages, so that only the PDF is listed.
			jpegs[n - 1] = new File(mStorage, "pages/" + title + n + ".jpg");
			writeJpeg(jpegs[n - 1], 40 + 10 * n, 60, Color.RED);
		}
		writePdf(new File(BrEnvironment.mExternalScanSaveFolder, title + ".pdf"), jpegs);
		return jpegs;
	}

	/**
	 * Opens the list, taps the document's row, waits for a PDF's pages and leaves the given page
	 * current as the page grid's tap does.
	 */
	DocumentInfo openFromList(File file, int page) {
		mList = openList();
		mGridIntent = tapRow(mList, file);
		// The row tap passes the document's key; the document itself is taken from the app's
		// shared list.
		DocumentInfo doc = BrImageApp.getDInfoListInstance().get(mGridIntent.getLongExtra(".extra.docinfokey", 0));
		// Fails if the tap hit another document's row.
		assertEquals(file, doc.getFile());
		if (doc.isPDF()) {
			PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();
			// A PDF's pages are extracted by a background thread, and the editor needs them on
			// disk.
			waitFor(() -> !convert.isAlivePDFtoJPGThread());
		}
		doc.setCurrentPage(page);
		return doc;
	}

	/** Starts the editor with the intent the viewer's edit menu builds. */
	EditResultActivity openEditor(DocumentInfo doc) {
		// The same extra name the viewer sets; only the key is passed.
		Intent intent = new Intent(mList, EditResultActivity.class);
		intent.putExtra(".extra.docinfokey", doc.getdInfoID());
		mEditorController = Robolectric.buildActivity(EditResultActivity.class, intent).setup();
		EditResultActivity editor = mEditorController.get();
		// The editor loads pages with a dialog showing; waiting until it hides means the pages are
		// ready.
		waitFor(() -> !editor.mLoadingDialog.isShowing());
		return editor;
	}

	/** Hands the page grid's end back to the list, as the system does once the grid closes. */
	void backToList() {
		// Robolectric hands RESULT_OK for the grid intent to the list's onActivityResult.
		shadowOf(mList).receiveResult(mGridIntent, Activity.RESULT_OK, null);
		// Waiting until the PDF folder is empty or gone lets the list's work on the result finish
		// before the test checks it.
		waitFor(() -> {
			File[] left = BrEnvironment.mExternalPDFFolder.listFiles();
			return left == null || left.length == 0;
		});
	}

	/** Titles of the list's document rows, in order. */
	List<String> listedTitles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = ((ListView) mList.findViewById(R.id.filer_selectfile_listview_doc)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DocumentInfo d = (DocumentInfo) adapter.getItem(i);
			// Non-document rows give null and are skipped.
			if (d != null) {
				titles.add(d.getDocProperty().getTitle());
			}
		}
		return titles;
	}

	/** The listed document kept in this file, or null. */
	static DocumentInfo listed(File file) {
		// Indexes are walked from 0 until get returns null.
		for (int i = 0; BrImageApp.getDInfoListInstance().get(i) != null; i++) {
			DocumentInfo doc = BrImageApp.getDInfoListInstance().get(i);
			if (file.equals(doc.getFile())) {
				return doc;
			}
		}
		return null;
	}

	/** These columns of the file's fileInfo row, joined by spaces, or null when it has none. */
	static String row(File file, String columns) {
		SQLiteDatabase db = new BrSQLiteOpenHelper(BrImageApp.getInstance()).getReadableDatabase();
		// The path is bound as a parameter; the column list is pasted into the query, so it must
		// be column names of fileInfo.
		try (Cursor c = db.rawQuery("select " + columns + " from fileInfo where FileName = ?",
				new String[] {file.getPath()})) {
			// No row for the file gives null, which tests use to check that a row was removed.
			if (!c.moveToFirst()) {
				return null;
			}
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				row.append(' ').append(c.getString(i));
			}
			return row.toString();
		} finally {
			// Each call opens and closes its own connection.
			db.close();
		}
	}

	static int widthOf(File page) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the header is read, so the width comes without decoding pixels.
		BitmapFactory.decodeFile(page.getPath(), options);
		return options.outWidth;
	}

	/** Names of the files in the folder, sorted. */
	static List<String> names(File folder) {
		List<String> names = new ArrayList<>();
		String[] list = folder.list();
		if (list != null) {
			for (String name : list) {
				names.add(name);
			}
		}
		// Sorting with null uses natural order, so zero-padded names come out in page order.
		names.sort(null);
		return names;
	}

	/** Whether the PDF holds exactly these JPEG files as its page images, in this order. */
	static boolean pdfHolds(File pdf, File... pages) throws IOException {
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		int from = 0;
		for (File page : pages) {
			// Each page is searched from where the previous one was found, so pages out of order
			// fail.
			from = indexOf(bytes, Files.readAllBytes(page.toPath()), from);
			if (from < 0) {
				return false;
			}
		}
		int images = 0;
		// Counting image objects rejects a PDF with more images than the pages given.
		for (int i = indexOf(bytes, "/Subtype /Image".getBytes(), 0); i >= 0; i = indexOf(bytes, "/Subtype /Image".getBytes(), i + 1)) {
			images++;
		}
		return images == pages.length;
	}
}
