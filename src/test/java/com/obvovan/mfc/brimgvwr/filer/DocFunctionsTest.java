/*
 * Works each function a document row's function button offers through the list, the way a user
 * taps them. chooseFunction taps a row's button and picks a menu index, and share and rotate build
 * on it. The tests check the effect on disk, in the database through db, in the list rows through
 * row, and in the intents the list starts. Shared files and built PDFs are expected in the work
 * folder. PDF pages are compared as the JPEG bytes that page extracts.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The functions a document row's function button offers: rename, share as JPEG or PDF, delete,
 * rotate right and left. DocCombineTest takes the list menu's Combine.
 */
public class DocFunctionsTest extends DocListTest {
	@Test
	public void renameStoresTitleAndCategoryAndRenamesTheFolderOrPdf() throws IOException {
		File doc = jpegDoc("Doc1", Color.RED);
		File pdf = pdfDoc("Doc2", Color.BLUE);
		// Kept to show that the renamed PDF is the same file, only moved.
		byte[] pdfBytes = read(pdf);
		ViewDocListActivity list = openList();
		chooseFunction(list, "Doc1", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText title = dialog.findViewById(R.id.dialog_edittext_title_doc);
		EditText category = dialog.findViewById(R.id.dialog_edittext_category_doc);
		Button ok = dialog.findViewById(R.id.dialog_button_ok);
		assertEquals("Doc1", title.getText().toString());
		// An empty title must disable OK, and any title must enable it again.
		title.setText("");
		assertFalse(ok.isEnabled());
		title.setText("Bill");
		category.setText("Home");
		assertTrue(ok.isEnabled());
		ok.performClick();

		waitFor(() -> row(list, "Bill") != null);
		assertNull(row(list, "Doc1"));
		// A folder document is renamed to category, underscore, title under the same parent, so
		// Home and Bill give Home_Bill.
		File renamed = new File(doc.getParentFile(), "Home_Bill");
		assertTrue(new File(renamed, "00001.jpg").isFile());
		assertFalse(doc.exists());
		assertEquals("Bill", db(renamed, "Title"));
		assertEquals("Home", db(renamed, "Category"));
		// The old path's row must be gone, not left beside the new one.
		assertNull(db(doc, "Title"));

		chooseFunction(list, "Doc2", 0);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edittext_title_doc)).setText("Card");
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		waitFor(() -> row(list, "Card") != null);
		File renamedPdf = new File(pdf.getParentFile(), "Card.pdf");
		assertArrayEquals(pdfBytes, read(renamedPdf));
		assertFalse(pdf.exists());
		assertEquals("Card", db(renamedPdf, "Title"));
		assertNull(db(pdf, "Title"));
	}

	@Test
	public void shareAsJpegCopiesThePagesUnderTheDocumentsName() throws IOException {
		File doc = jpegDoc("Two", Color.RED, Color.BLUE);
		File pdf = pdfDoc("One", Color.GREEN, Color.YELLOW);
		ViewDocListActivity list = openList();
		// Waits for the PDF's thumbnails, so that work has ended before the share reads the PDF.
		waitForThumbnails(pdf);

		Intent send = share(list, "Two", 0);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		List<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, pages.size());
		// Shared copies are named title, underscore, three-digit page number: page 1 of Two
		// becomes Two_001.jpg.
		assertShared(pages.get(0), "Two_001.jpg", read(new File(doc, "00001.jpg")));
		assertShared(pages.get(1), "Two_002.jpg", read(new File(doc, "00002.jpg")));

		// A PDF's pages come from extraction: the JPEGs the PDF holds, numbered from 1 too.
		send = share(list, "One", 0);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, pages.size());
		assertShared(pages.get(0), "One_001.jpg", page(pdf, 1));
		assertShared(pages.get(1), "One_002.jpg", page(pdf, 2));
		// The shared files are copies: the PDF keeps the pages it was read into.
		assertArrayEquals(page(pdf, 1), read(new File(BrEnvironment.mExternalPDFFolder, "00001.jpq")));
		assertArrayEquals(page(pdf, 2), read(new File(BrEnvironment.mExternalPDFFolder, "00002.jpq")));
	}

	@Test
	public void shareAsPdfBuildsOrCopiesAPdf() throws IOException {
		File doc = jpegDoc("Two", Color.RED, Color.BLUE);
		File pdf = pdfDoc("One", Color.GREEN);
		ViewDocListActivity list = openList();
		waitForThumbnails(pdf);

		// Format index 1 is PDF, so a folder document gets a PDF built from its pages in page
		// order.
		Intent send = share(list, "Two", 1);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		File built = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(BrEnvironment.mExternalWorkFolder, built.getParentFile());
		// Only the ending of the name is checked, so the built name may carry a prefix.
		assertTrue(built.getName().endsWith("Two.pdf"));
		assertArrayEquals(read(new File(doc, "00001.jpg")), page(built, 1));
		assertArrayEquals(read(new File(doc, "00002.jpg")), page(built, 2));

		send = share(list, "One", 1);
		assertEquals("application/pdf", send.getType());
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(BrEnvironment.mExternalWorkFolder, copy.getParentFile());
		// A document that is already a PDF is shared as a byte-for-byte copy in the work folder.
		assertArrayEquals(read(pdf), read(copy));
	}

	@Test
	public void deleteAfterConfirmationRemovesFilesRowAndListEntry() {
		File doc = jpegDoc("Gone", Color.RED);
		jpegDoc("Kept", Color.BLUE);
		ViewDocListActivity list = openList();
		// Item 2 is Delete, and it acts only after the confirmation's positive button.
		chooseFunction(list, "Gone", 2);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		// Kept must remain, so only the chosen document is removed.
		waitFor(() -> row(list, "Gone") == null && row(list, "Kept") != null);
		assertFalse(doc.exists());
		assertNull(db(doc, "Title"));
	}

	@Test
	public void rotateTurnsEachPagesOrientationAndRemakesTheThumbnail() throws IOException {
		File doc = jpegDoc("Turn", Color.RED, Color.BLUE);
		ViewDocListActivity list = openList();

		rotate(list, "Turn", 3);
		// Item 3 turns right, which the EXIF orientation of every page records as ROTATE_90.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(read(new File(doc, "00001.jpg"))));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(read(new File(doc, "00002.jpg"))));
		// The pages are 40 x 60; the remade thumbnail shows page 1 turned.
		Bitmap thumb = BitmapFactory.decodeFile(db(doc, "ThumbFileName"));
		assertTrue(thumb.getWidth() > thumb.getHeight());

		rotate(list, "Turn", 4);
		// Turning left from ROTATE_90 brings each page back to NORMAL, and the thumbnail back to
		// portrait.
		assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(read(new File(doc, "00001.jpg"))));
		assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(read(new File(doc, "00002.jpg"))));
		thumb = BitmapFactory.decodeFile(db(doc, "ThumbFileName"));
		assertTrue(thumb.getWidth() < thumb.getHeight());
	}

	@Test
	public void rotateRebuildsAPdfWithTurnedPages() throws IOException {
		File pdf = pdfDoc("Turn", Color.RED, Color.BLUE);
		ViewDocListActivity list = openList();
		waitForThumbnails(pdf);
		rotate(list, "Turn", 4);
		// A left turn from the PDF's unturned pages gives ROTATE_270 on both pages the rebuilt PDF
		// holds.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(page(pdf, 1)));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(page(pdf, 2)));
	}

	@Test
	public void aBrokenPdfIsRefusedWithTheUnsupportedDialog() throws IOException {
		File broken = new File(BrEnvironment.mExternalSaveFolderBase, "Bad.pdf");
		broken.getParentFile().mkdirs();
		// A PDF header followed by text that is not a PDF body.
		Files.write(broken.toPath(), "%PDF-1.4\nnot a pdf\n".getBytes("ISO-8859-1"));
		ViewDocListActivity list = openList();
		// The list's thumbnail work finds the PDF broken and marks it so.
		waitFor(() -> "2".equals(db(broken, "ErrorPDFJpg")));
		// Item 1, Share, must be refused with the unsupported-format message.
		chooseFunction(list, "Bad", 1);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(list.getString(R.string.error_pdf_not_supported_format_msg), shadowOf(error).getMessage().toString());

		// A rotate is refused alike, and leaves the thumbnail work storing its thumbnails.
		chooseFunction(list, "Bad", 3);
		error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.error_pdf_not_supported_format_msg), shadowOf(error).getMessage().toString());
		// The flag the thumbnail work stops on stays false after the refused rotate.
		assertFalse(ViewDocListActivity.mCreatePDFThumbs.stopPdfThumbsCreateSetting);
	}

	// ---- the list, as a user works it

	/** Taps the row's function button and picks an item of the menu it shows. */
	static void chooseFunction(ViewDocListActivity list, String title, int item) {
		View[] r = new View[1];
		// Retries until the row shows, storing it in a one-element array the lambda can set.
		waitFor(() -> (r[0] = row(list, title)) != null);
		r[0].findViewById(R.id.filer_selectfile_fileitem_selectfunc_button_doc).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// Menu items by index: 0 rename, 1 share, 2 delete, 3 rotate right, 4 rotate left.
		shadowOf(menu).clickOnItem(item);
	}

	/** Shares the document in the format at this index (0 JPEG, 1 PDF); returns the intent the chooser carries. */
	static Intent share(ViewDocListActivity list, String title, int format) {
		chooseFunction(list, title, 1);
		// Picks the format in the second dialog that Share opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
		Intent chooser = nextStarted(list);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The list starts a chooser, and the share intent itself travels as the chooser's
		// EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Rotates with the menu item at this index (3 right, 4 left) and waits for the progress to end. */
	static void rotate(ViewDocListActivity list, String title, int item) {
		chooseFunction(list, title, item);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The rotate shows a progress dialog at once, and its closing marks the end of the work.
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
	}

	// ---- checks

	static void assertShared(Uri uri, String name, byte[] content) throws IOException {
		File shared = new File(uri.getPath());
		// Every shared file must sit in the work folder under exactly this name.
		assertEquals(new File(BrEnvironment.mExternalWorkFolder, name), shared);
		assertArrayEquals(content, read(shared));
	}

	static int orientation(byte[] jpeg) throws IOException {
		// Returns 0 when the JPEG has no orientation tag, which matches none of the constants the
		// tests expect.
		return new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}
}
