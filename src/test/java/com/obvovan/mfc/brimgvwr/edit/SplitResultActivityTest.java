/*
 * Drives the split screen from start to finish under Robolectric. A document is opened from the
 * list into the editor, and the editor's cut button starts SplitResultActivity. A positive answer
 * to the confirmation then performs the split. Each test checks the files on disk, the rows read
 * back through row, the editor's title after a resume and the list's titles. openSplit registers
 * free space before its tap, so the space check reads the number each test chose. confirmSplit
 * waits for the screen to finish before any result is read.
 */
package com.obvovan.mfc.brimgvwr.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.viewer.PreviewZoomView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class SplitResultActivityTest extends EditorFixture {
	/**
	 * JPEG documents are folders under this folder, named by title, with one numbered file per
	 * page.
	 */
	static final File IMAGES = BrEnvironment.mIPS_IMAGE_FILE_Folder;
	/**
	 * PDF documents sit here as single files named by title.
	 */
	static final File SCANS = BrEnvironment.mExternalScanSaveFolder;

	@Test
	public void splittingAJpegDocumentLeavesTwoDocuments() {
		// The assertions below take the three pages to be 50, 60 and 70 pixels wide, which is how
		// each moved page is told apart after the split.
		File folder = writeJpegDoc("Report", 3);
		EditResultActivity editor = openEditor(openFromList(folder, 1));
		// Opened on page 1, the split falls after that page: page 1 is on the left and page 2
		// starts the right side.
		SplitResultActivity split = openSplit(editor, 1 << 20);
		assertEquals("1", label(split, R.id.splitterLeftPageView));
		assertEquals("2", label(split, R.id.splitterRightPageView));
		assertEquals(Collections.singletonList(new File(folder, "00001.jpg").getPath()), pathsOf(split, R.id.splitterLeftImageView));
		assertEquals(Collections.singletonList(new File(folder, "00002.jpg").getPath()), pathsOf(split, R.id.splitterRightImageView));

		confirmSplit(split, "Report(1)", "Report(2)");
		File first = new File(IMAGES, "Report(1)");
		File second = new File(IMAGES, "Report(2)");
		assertFalse(folder.exists());
		assertEquals(Arrays.asList("00001.jpg"), names(first));
		assertEquals(50, widthOf(new File(first, "00001.jpg")));
		assertEquals(Arrays.asList("00001.jpg", "00002.jpg"), names(second));
		assertEquals(60, widthOf(new File(second, "00001.jpg")));
		assertEquals(70, widthOf(new File(second, "00002.jpg")));
		// Each row holds the title and the page count: "Report(1) 1" is the one page, and
		// "Report(2) 2" is the two pages left over.
		assertEquals("Report(1) 1", row(first, "Title, PageNumber"));
		assertEquals("Report(2) 2", row(second, "Title, PageNumber"));
		assertNull(row(folder, "Title"));

		// Pausing and resuming makes the editor read its document again, and it now shows the
		// first part.
		mEditorController.pause().resume();
		assertEquals("Report(1)", ((TextView) editor.findViewById(R.id.viewEditorTitleView)).getText().toString());
		backToList();
		assertEquals(Arrays.asList("Report(1)", "Report(2)"), listedTitles());
	}

	@Test
	public void splittingAPdfLeavesTwoPdfs() throws Exception {
		File[] pages = writePdfDoc("Invoice", 3);
		File pdf = new File(SCANS, "Invoice.pdf");
		// Opened on page 2 of 3, so the first part holds pages 1 and 2 and the second part holds
		// only page 3.
		EditResultActivity editor = openEditor(openFromList(pdf, 2));
		SplitResultActivity split = openSplit(editor, 1 << 20);
		assertEquals("2", label(split, R.id.splitterLeftPageView));
		assertEquals("3", label(split, R.id.splitterRightPageView));
		// A PDF's pages are shown from the .jpq files extracted into the PDF folder, not from the
		// PDF itself.
		assertEquals(Collections.singletonList(new File(BrEnvironment.mExternalPDFFolder, "00003.jpq").getPath()),
				pathsOf(split, R.id.splitterRightImageView));

		confirmSplit(split, "Invoice(1)", "Invoice(2)");
		File first = new File(SCANS, "Invoice(1).pdf");
		File second = new File(SCANS, "Invoice(2).pdf");
		assertFalse(pdf.exists());
		assertTrue(pdfHolds(first, pages[0], pages[1]));
		assertTrue(pdfHolds(second, pages[2]));
		assertEquals("Invoice(1) 2", row(first, "Title, PageNumber"));
		assertEquals("Invoice(2) 1", row(second, "Title, PageNumber"));
		// The second part is a new document, so it must have a thumbnail that decodes.
		assertNotNull(BitmapFactory.decodeFile(listed(second).getThumbFile().getPath()));
		assertNull(row(pdf, "Title"));

		backToList();
		// Checked again after the list reloads, so the list's own work must leave the first part's
		// pages as they were.
		assertTrue(pdfHolds(first, pages[0], pages[1]));
		assertEquals(Arrays.asList("Invoice(1)", "Invoice(2)"), listedTitles());
	}

	@Test
	public void tooLittleSpaceShowsTheErrorAndSplitsNothing() {
		writePdfDoc("Invoice", 2);
		File pdf = new File(SCANS, "Invoice.pdf");
		long size = pdf.length();
		EditResultActivity editor = openEditor(openFromList(pdf, 1));
		// With zero free blocks, the OK tap must stop at the disk-full error before any file is
		// written.
		SplitResultActivity split = openSplit(editor, 0);
		split.findViewById(R.id.splitterOkButton).performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(split.getString(R.string.error_disk_full_title), shadowOf(error).getTitle().toString());
		// The original keeps its exact length, and no first part appears.
		assertEquals(size, pdf.length());
		assertFalse(new File(SCANS, "Invoice(1).pdf").exists());
	}

	@Test
	public void aSplitNeverTakesTheNameOfAnotherDocument() {
		File folder = writeJpegDoc("Report", 2);
		// A document already titled Report(2), holding one page 50 wide, shows whether the offered
		// name takes over its folder.
		File other = writeJpegDoc("Report(2)", 1);
		EditResultActivity editor = openEditor(openFromList(folder, 1));
		confirmSplit(openSplit(editor, 1 << 20), "Report(1)", "Report(2)");
		assertEquals(Arrays.asList("00001.jpg"), names(other));
		assertEquals(50, widthOf(new File(other, "00001.jpg")));
		assertEquals("Report(2) 1", row(other, "Title, PageNumber"));
		DocumentInfo second = null;
		for (int i = 0; BrImageApp.getDInfoListInstance().get(i) != null; i++) {
			DocumentInfo d = BrImageApp.getDInfoListInstance().get(i);
			if (d.getDocProperty().getTitle().equals("Report(2)") && !d.getFile().equals(other)) {
				second = d;
			}
		}
		// The new second part holds the old page 2, which is 60 wide, in a file of its own.
		assertEquals(60, widthOf(new File(second.getFile(), "00001.jpg")));
		assertEquals("Report(2) 1", row(second.getFile(), "Title, PageNumber"));
	}

	/** Taps the editor's cut button with this many free blocks on storage and opens the split screen it starts. */
	SplitResultActivity openSplit(EditResultActivity editor, int freeBlocks) {
		// Registers 1<<20 total blocks, with freeBlocks both free and available, for external
		// storage before the tap, so the split screen's space check reads these counts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeBlocks, freeBlocks);
		editor.findViewById(R.id.viewEditorCutButton).performClick();
		// The intent the editor started is built into a live SplitResultActivity and taken through
		// its setup.
		return Robolectric.buildActivity(SplitResultActivity.class, nextStarted(editor)).setup().get();
	}

	/** Taps OK, checks the names the confirmation offers, agrees and waits for the split to end. */
	static void confirmSplit(SplitResultActivity split, String first, String second) {
		split.findViewById(R.id.splitterOkButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the split_after string filled with both offered names, so a wrong name
		// fails here before anything is split.
		assertEquals(split.getString(R.string.dialog_msg_split_after, first, second), shadowOf(confirm).getMessage().toString());
		clickDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
		// The split runs on after the tap, so the test waits for the screen to finish before
		// reading any result.
		waitFor(split::isFinishing);
	}

	static String label(SplitResultActivity split, int id) {
		return ((TextView) split.findViewById(id)).getText().toString();
	}

	static java.util.List<String> pathsOf(SplitResultActivity split, int id) {
		// Gives the image paths a preview shows, used to check which page files each side reads.
		return ((PreviewZoomView) split.findViewById(id)).getBitmapPaths();
	}
}
