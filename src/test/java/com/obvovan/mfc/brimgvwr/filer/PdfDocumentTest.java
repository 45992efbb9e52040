/*
 * Tests PDFs in the document list by opening the real list over PDFs written to storage and
 * waiting on its background work. rowOf polls the list's static document list for a title. bind
 * asks the adapter for a fresh row view so its icons can be read. storedError reads the
 * ErrorPDFJpg column through the app's own open helper. Each test calls closeList itself before
 * storedError, so the thumbnail thread has stopped before the database is read; the @After call
 * then finds mList null and does nothing.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static com.obvovan.mfc.brimgvwr.edit.PdfPagesTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.PdfPagesTest;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteOpenHelper;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.ifiler.ImageFilerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;

/** PDF documents in the list: their thumbnails, opening them, and rebuilding a changed one. */
public class PdfDocumentTest extends AppTest {
	private ViewDocListActivity mList;

	/** Closes the list as the system destroys it, which ends its thumbnail thread. */
	@After
	public void closeList() throws InterruptedException {
		if (mList != null) {
			Thread thumbs = ViewDocListActivity.mCreatePDFThumbs;
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(mList);
			mList = null;
			if (thumbs != null) {
				// Waits at most 5 s; a thread still running after that is left to run.
				thumbs.join(5000);
			}
		}
	}

	/**
	 * Source pages are written under src/, each 10 pixels wider than the one before (50, 60, 70,
	 * ...) and 70 high, so the pages differ in size as well as colour.
	 */
	private File[] jpegs(int... colors) {
		File[] pages = new File[colors.length];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new File(mStorage, "src/p" + (i + 1) + ".jpg");
			writeJpeg(pages[i], 50 + 10 * i, 70, colors[i]);
		}
		return pages;
	}

	/** Position of the document's row once the list shows it. */
	private static int rowOf(String title) {
		// An array so that the lambda can set the found position.
		int[] row = {-1};
		waitFor(() -> {
			// The null check lets the poll start before the list has built mvList.
			for (int i = 0; ViewDocListActivity.mvList != null && i < ViewDocListActivity.mvList.size(); i++) {
				DocumentInfo dInfo = ViewDocListActivity.mvList.getDocumentInfo(i);
				if (dInfo != null && title.equals(dInfo.getDocProperty().getTitle())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	/** The row as the list binds it. */
	private View bind(int position) {
		ListView listView = mList.findViewById(R.id.filer_selectfile_listview_doc);
		// With null as convertView the adapter makes a new row, so its views show the document's
		// present state and not a recycled row's.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String storedError(File pdf) {
		// Uses the app's open helper rather than opening the file by path, and reads once without
		// retrying, so callers close the list before calling it.
		SQLiteDatabase db = new BrSQLiteOpenHelper(BrImageApp.getInstance()).getReadableDatabase();
		try (Cursor c = db.rawQuery("select ErrorPDFJpg from fileInfo where FileName = ?", new String[] {pdf.getPath()})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void aPdfRowShowsItsFirstPageAndAnUnsupportedPdfIsMarkedBroken() throws Exception {
		// Invoice has red then blue pages, so a thumbnail taken from its first page is red in the
		// middle.
		writePdf(new File(mStorage, "Brother/Scan/Invoice.pdf"), jpegs(Color.RED, Color.BLUE));
		File broken = new File(mStorage, "Brother/Broken.pdf");
		// A PDF whose image uses FlateDecode, which the test expects the list to mark broken.
		PdfPagesTest.writeOtherPdf(broken, "\n", "/FlateDecode", PdfPagesTest.flatePixels());
		mList = openList();
		int invoiceRow = rowOf("Invoice");
		int brokenRow = rowOf("Broken");
		DocumentInfo invoice = ViewDocListActivity.mvList.getDocumentInfo(invoiceRow);
		DocumentInfo brokenDoc = ViewDocListActivity.mvList.getDocumentInfo(brokenRow);

		// One wait covers both documents: the invoice needs a non-empty thumbnail file, and the
		// broken one the error value 2 that these tests assert for broken PDFs.
		waitFor(() -> invoice.getThumbFile() != null && invoice.getThumbFile().length() > 0
				&& brokenDoc.getErrorPDForJpgFile() == 2);
		Bitmap thumb = BitmapFactory.decodeFile(invoice.getThumbFile().getPath());
		int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		// Red above 200 and blue below 60 at the centre allow for JPEG loss but reject the blue
		// second page; the message shows the pixel in hex.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);

		View row = bind(invoiceRow);
		// A good PDF shows its thumbnail and hides the broken mark; the broken one does the
		// reverse, using INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, row.findViewById(R.id.filer_selectfile_fileitem_filethumbnail_doc).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.filer_selectfile_fileitem_file_broken_doc).getVisibility());
		row = bind(brokenRow);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.filer_selectfile_fileitem_filethumbnail_doc).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.filer_selectfile_fileitem_file_broken_doc).getVisibility());
		// Closed first so that the thumbnail thread has stopped before the stored value is read.
		closeList();
		assertEquals("2", storedError(broken));
	}

	@Test
	public void aPdfFileThatIsNoPdfAtAllIsMarkedBroken() throws Exception {
		File junk = new File(mStorage, "Brother/Scan/junk.pdf");
		// mkdirs is needed because no other file has made the folder yet.
		junk.getParentFile().mkdirs();
		Files.write(junk.toPath(), "not a pdf at all".getBytes("ISO-8859-1"));
		mList = openList();
		DocumentInfo junkDoc = ViewDocListActivity.mvList.getDocumentInfo(rowOf("junk"));

		// The file reaches 2, the same value as the unsupported PDF, though it has no PDF
		// structure at all.
		waitFor(() -> junkDoc.getErrorPDForJpgFile() == 2);
		// rowOf is called again and a fresh row is bound, so the check reads the row's state after
		// the error was set.
		assertEquals(View.VISIBLE, bind(rowOf("junk")).findViewById(R.id.filer_selectfile_fileitem_file_broken_doc).getVisibility());
		closeList();
		assertEquals("2", storedError(junk));
	}

	@Test
	public void openingAPdfExtractsItsPagesAndAChangedOneIsRebuiltOnReturn() throws Exception {
		// Three pages of growing width in red, green and blue, so each extracted page can be
		// matched byte for byte with its source.
		File[] pages = jpegs(Color.RED, Color.GREEN, Color.BLUE);
		File pdf = new File(mStorage, "Brother/Scan/Invoice.pdf");
		writePdf(pdf, pages);
		mList = openList();
		int position = rowOf("Invoice");
		DocumentInfo invoice = ViewDocListActivity.mvList.getDocumentInfo(position);
		// The user taps the row once it shows its thumbnail.
		waitFor(() -> invoice.getThumbFile() != null && invoice.getThumbFile().length() > 0);

		ListView listView = mList.findViewById(R.id.filer_selectfile_listview_doc);
		// performItemClick goes through the list's item listener as a tap does; the started
		// activity is then polled for, since it need not be there at once.
		shadowOf(listView).performItemClick(position);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (started[0] = shadowOf(mList).getNextStartedActivityForResult()) != null);
		assertEquals(ImageFilerActivity.class.getName(), started[0].intent.getComponent().getClassName());
		// The grid finds its document by the id passed in this extra.
		assertEquals(invoice.getdInfoID(), started[0].intent.getLongExtra(".extra.docinfokey", 0));

		ActivityController<ImageFilerActivity> filer = Robolectric.buildActivity(ImageFilerActivity.class, started[0].intent).setup();
		// Waits for the PDF-to-JPEG thread to finish before the extracted pages are read.
		waitFor(() -> !BrImageApp.getPDFConvertInstance().isAlivePDFtoJPGThread());
		File[] extracted = invoice.getFilePathList();
		assertEquals(3, extracted.length);
		for (int i = 0; i < 3; i++) {
			// Each extracted page has exactly the bytes that were packed, so bytes are compared
			// rather than pixels.
			assertArrayEquals(bytes(pages[i]), bytes(extracted[i]));
		}

		// Page 2 is deleted as the page grid deletes it, and the grid closes.
		invoice.deletePage(new int[] {2});
		// The grid is finished and taken down to destroyed before the list receives its result,
		// the order a returning user produces.
		filer.get().finish();
		filer.pause().stop().destroy();
		shadowOf(mList).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);

		// The wait takes threadDeleteJpg going null as the sign that the list's rebuild of the PDF
		// has ended.
		waitFor(() -> mList.threadDeleteJpg == null);
		// After the rebuild the error value is 1 and the page count 2; the PDF holds pages 1 and 3
		// unchanged, in that order.
		assertEquals(1, invoice.getErrorPDForJpgFile());
		assertEquals(2, invoice.getPageNumber());
		byte[][] read = PdfPagesTest.pagesOf(pdf);
		assertEquals(2, read.length);
		assertArrayEquals(bytes(pages[0]), read[0]);
		assertArrayEquals(bytes(pages[2]), read[1]);
		assertTrue(invoice.getThumbFile().length() > 0);
		closeList();
		// Read after closeList, as in the other tests, so that no thread is still writing the row.
		assertEquals("1", storedError(pdf));
	}
}
