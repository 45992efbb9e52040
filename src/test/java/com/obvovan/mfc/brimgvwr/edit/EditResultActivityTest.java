/*
 * Tests the page editor's rotate, delete and cut buttons on JPEG documents and on PDF pages,
 * checking the files on disk, the EXIF orientation written, the preview's rotation and the
 * fileInfo row. Each test reaches the editor through EditorFixture, so the list, page grid and PDF
 * extraction run as they do in the app.
 */
package com.obvovan.mfc.brimgvwr.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.viewer.PreviewZoomView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

public class EditResultActivityTest extends EditorFixture {

	@Test
	public void rotatingAJpegPageTurnsItsExifOrientationRightwards() throws Exception {
		// Page 2 of three is made current before the editor starts.
		DocumentInfo doc = openFromList(writeJpegDoc("Report", 3), 2);
		EditResultActivity editor = openEditor(doc);
		PreviewZoomView view = editor.findViewById(R.id.viewEditorImageView);
		File page = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, "Report/00002.jpg");

		// The page has no Orientation tag: the first step right is a quarter turn.
		int[] steps = {6, 3, 8, 1};
		int[] shown = {PreviewZoomView.sRotation90, PreviewZoomView.sRotation180,
				PreviewZoomView.sRotation270, PreviewZoomView.sRotation0};
		for (int i = 0; i < steps.length; i++) {
			editor.findViewById(R.id.viewEditorRightRotateButton).performClick();
			assertEquals(steps[i], orientation(page));
			assertEquals(shown[i], view.getBitmapRotation());
		}
		// Rotating does not move the current page.
		assertEquals("2", row(doc.getFile(), "CurrentPage"));
		// Page 1 still reads 50 pixels wide (40 + 10 x 1).
		assertEquals(50, widthOf(new File(page.getParentFile(), "00001.jpg")));
	}

	@Test
	public void rotatingAPdfPageTurnsItsExtractedPageLeftwards() throws Exception {
		writePdfDoc("Invoice", 2);
		DocumentInfo doc = openFromList(new File(BrEnvironment.mExternalScanSaveFolder, "Invoice.pdf"), 1);
		EditResultActivity editor = openEditor(doc);
		PreviewZoomView view = editor.findViewById(R.id.viewEditorImageView);
		// A PDF page is rotated in its extracted .jpq copy, not in the PDF.
		File page = new File(BrEnvironment.mExternalPDFFolder, "00001.jpq");

		// Left turns run the same cycle backwards.
		int[] steps = {8, 3, 6, 1};
		int[] shown = {PreviewZoomView.sRotation270, PreviewZoomView.sRotation180,
				PreviewZoomView.sRotation90, PreviewZoomView.sRotation0};
		for (int i = 0; i < steps.length; i++) {
			editor.findViewById(R.id.viewEditorLeftRotateButton).performClick();
			assertEquals(steps[i], orientation(page));
			assertEquals(shown[i], view.getBitmapRotation());
		}
		// Page 2 was not current, so its orientation must stay as extracted.
		assertEquals(0, orientation(new File(BrEnvironment.mExternalPDFFolder, "00002.jpq")));
		// Both values in one string: current page 1 of 2 pages.
		assertEquals("1 2", row(doc.getFile(), "CurrentPage, PageNumber"));
	}

	@Test
	public void deletingJpegPagesRenumbersTheRestAndTheLastOneRemovesTheDocument() {
		File folder = writeJpegDoc("Report", 3);
		DocumentInfo doc = openFromList(folder, 2);
		EditResultActivity editor = openEditor(doc);

		// Deleting page 2 of 3 moves the old page 3, 70 pixels wide, to 00002.jpg.
		deleteCurrentPage(editor);
		assertEquals(Arrays.asList("00001.jpg", "00002.jpg"), names(folder));
		assertEquals(50, widthOf(new File(folder, "00001.jpg")));
		assertEquals(70, widthOf(new File(folder, "00002.jpg")));
		assertEquals("2", row(folder, "PageNumber"));
		PreviewZoomView view = editor.findViewById(R.id.viewEditorImageView);
		assertEquals(2, view.getTotalPageNum());

		// Two more deletes remove the remaining pages; the last one removes the document and
		// closes the editor.
		deleteCurrentPage(editor);
		deleteCurrentPage(editor);
		assertTrue(editor.isFinishing());
		assertFalse(folder.exists());
		// The list drops the document only after the page grid's result reaches it.
		backToList();
		// No fileInfo row is left for the folder.
		assertNull(row(folder, "Title"));
		assertFalse(listedTitles().contains("Report"));
	}

	@Test
	public void deletingPdfPagesRenumbersTheRestAndTheLastOneRemovesThePdf() {
		writePdfDoc("Invoice", 2);
		DocumentInfo doc = openFromList(new File(BrEnvironment.mExternalScanSaveFolder, "Invoice.pdf"), 1);
		File pdf = doc.getFile();
		EditResultActivity editor = openEditor(doc);

		deleteCurrentPage(editor);
		// The old page 2, 60 pixels wide, is now the only .jpq.
		assertEquals(Arrays.asList("00001.jpq"), names(BrEnvironment.mExternalPDFFolder));
		assertEquals(60, widthOf(new File(BrEnvironment.mExternalPDFFolder, "00001.jpq")));
		assertEquals("1", row(pdf, "PageNumber"));
		// One page is left, so the editor stays open.
		assertFalse(editor.isFinishing());

		deleteCurrentPage(editor);
		assertTrue(editor.isFinishing());
		assertFalse(pdf.exists());
		backToList();
		assertNull(row(pdf, "Title"));
		assertFalse(listedTitles().contains("Invoice"));
	}

	@Test
	public void cutIsOfferedBeforeTheLastPageOnlyAndDeleteAwaitsItsConfirmation() {
		File folder = writeJpegDoc("Report", 2);
		DocumentInfo doc = openFromList(folder, 2);
		EditResultActivity editor = openEditor(doc);
		View cut = editor.findViewById(R.id.viewEditorCutButton);
		// The last page is current, so cut is hidden.
		assertEquals(View.INVISIBLE, cut.getVisibility());
		// performClick runs the listener even on a hidden view, so this checks that the handler
		// itself starts nothing.
		cut.performClick();
		assertNull(shadowOf(editor).getNextStartedActivity());

		editor.findViewById(R.id.viewEditorDeleteButton).performClick();
		// Cancelling the confirmation must leave both files.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("00001.jpg", "00002.jpg"), names(folder));

		// Moving to page 1 makes the page before the last current, where cut is offered.
		editor.findViewById(R.id.viewEditorLeftPageButton).performClick();
		assertEquals(View.VISIBLE, cut.getVisibility());
		cut.performClick();
		Intent split = shadowOf(editor).getNextStartedActivity();
		assertEquals(SplitResultActivity.class.getName(), split.getComponent().getClassName());
		// The split screen gets the same document key the editor was started with.
		assertEquals(doc.getdInfoID(), split.getLongExtra(".extra.docinfokey", 0));
		assertEquals(1, doc.getCurentPage());
	}

	/**
	 * Fails unless the confirmation shows the delete-pages message, then agrees to it.
	 */
	static void deleteCurrentPage(EditResultActivity editor) {
		editor.findViewById(R.id.viewEditorDeleteButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.error_ifiler_delete_selected_pages_msg),
				shadowOf(confirm).getMessage().toString());
		clickDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
	}

	static int orientation(File page) throws Exception {
		// -1 when the tag is absent.
		return new ExifInterface(page.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	}
}
