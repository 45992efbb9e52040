/*
 * Tests the page grid by driving it as a user does: a document is written to storage, the list is
 * opened, its row is tapped and the grid is built from the intent the list starts. thumb reads the
 * bitmap a cell shows, and isColor compares its centre pixel with a page's colour, allowing for
 * JPEG loss. Cells are filled by the grid's background loading, so most checks poll with waitFor
 * until the cells are ready. The public helpers writePdfDoc, waitForListedPdf and isColor are also
 * used by the viewer tests.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.viewer.ImageViewerActivity;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class ImageFilerActivityTest extends AppTest {
	/**
	 * Page n is drawn in COLORS[(n - 1) % 6], so page 7 is red again and page 40 takes COLORS[3],
	 * yellow.
	 */
	static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN};

	@Test
	public void theGridShowsASquareThumbnailCellPerPageAndATapOpensTheViewer() {
		File doc = writeDoc("Report", 3);
		ImageFilerActivity grid = openGrid(doc);
		GridView gv = grid.findViewById(R.id.ifiler_gridview);
		assertEquals(3, gv.getAdapter().getCount());
		// Cells fill in the background, so all three are polled for before their colours are
		// checked; each cell is square whatever the page's 640 x 900 shape.
		waitFor(() -> thumb(gv, 0) != null && thumb(gv, 1) != null && thumb(gv, 2) != null);
		for (int i = 0; i < 3; i++) {
			assertColor(COLORS[i], thumb(gv, i));
			View cell = gv.getChildAt(i);
			assertEquals(cell.getWidth(), cell.getHeight());
		}

		// Position 1 is the second page, which the viewer receives as current page 2, since page
		// numbers start at 1.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		Intent viewer = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets only the document id, which is looked up in the app's shared
		// DocumentInfo list to see which document and page were set.
		DocumentInfo info = BrImageApp.getDInfoListInstance().get(viewer.getLongExtra(".extra.docinfokey", 0));
		assertEquals(doc, info.getFile());
		assertEquals(2, info.getCurentPage());

		// Back from the viewer the grid shows its pages again.
		shadowOf(grid).receiveResult(viewer, Activity.RESULT_CANCELED, null);
		// assertSame shows that the grid kept its GridView on return and did not rebuild its
		// layout.
		assertSame(grid.findViewById(R.id.ifiler_gridview), gv);
		waitFor(() -> gv.getAdapter() != null && thumb(gv, 2) != null);
	}

	@Test
	public void aPdfsCellsFillAsItsPagesAreExtracted() {
		File pdf = writePdfDoc(3);
		// A one-page JPEG document beside it: opening it from the list stops the list's PDF
		// thumbnails, which extract a PDF's top page for a while and delete it again.
		File other = writeDoc("Other", 1);
		ViewDocListActivity list = openList();
		tapRow(list, other);
		PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();
		// Waits until the list's thumbnail extraction has finished and left the PDF folder empty,
		// so the grid starts with no extracted pages.
		DocumentInfo info = waitForListedPdf(pdf);

		// The grid opens before the extraction that a tap on the row starts has run.
		Intent intent = new Intent(list, ImageFilerActivity.class).putExtra(".extra.docinfokey", info.getdInfoID());
		// The grid is built straight from an intent, with no row tap, so no extraction has run yet
		// and the first cell has no thumbnail.
		GridView gv = Robolectric.buildActivity(ImageFilerActivity.class, intent).setup().get().findViewById(R.id.ifiler_gridview);
		assertNull(thumb(gv, 0));
		// Extraction is started by hand; the grid must take up the pages as they appear and end
		// with three filled cells.
		convert.convertPDFtoJPG(info.getdInfoID());
		waitFor(() -> gv.getChildCount() == 3 && thumb(gv, 0) != null && thumb(gv, 1) != null && thumb(gv, 2) != null);
		for (int i = 0; i < 3; i++) {
			assertColor(COLORS[i], thumb(gv, i));
		}
	}

	@Test
	public void selectedPagesAreDeletedAfterConfirmationAndTheRestRenumbered() throws IOException {
		File doc = writeDoc("Report", 5);
		// The old bytes of each page are kept, so the renumbered files can be shown to be pages 1,
		// 3 and 5 unchanged.
		byte[][] before = new byte[5][];
		for (int i = 0; i < 5; i++) {
			before[i] = Files.readAllBytes(new File(doc, String.format("%05d.jpg", i + 1)).toPath());
		}
		ImageFilerActivity grid = openGrid(doc);
		GridView gv = grid.findViewById(R.id.ifiler_gridview);
		TextView selected = grid.findViewById(R.id.ifiler_select_pages);
		View selectArea = grid.findViewById(R.id.ifiler_selectbuttons_area);
		View editArea = grid.findViewById(R.id.ifiler_editorbuttons_area);
		// Waiting for the last cell means all five cells are laid out and loaded before selection
		// starts.
		waitFor(() -> thumb(gv, 4) != null);

		// A long press enters selection with the pressed page chosen; Back leaves it.
		gv.getChildAt(2).performLongClick();
		assertEquals(View.VISIBLE, selectArea.getVisibility());
		assertEquals(View.VISIBLE, editArea.getVisibility());
		assertEquals("1 page(s) selected", selected.getText().toString());
		// Back is sent as a down and an up; it leaves selection without finishing the grid.
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, selectArea.getVisibility());
		assertFalse(grid.isFinishing());

		// The menu enters it too; taps select, "select half" takes the even pages, "clear" none.
		shadowOf(grid).clickMenuItem(R.id.imageEditingMenu);
		assertEquals("0 page(s) selected", selected.getText().toString());
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		assertEquals("1 page(s) selected", selected.getText().toString());
		// clear drops the tapped page; cancel then leaves selection and hides the editor buttons.
		grid.findViewById(R.id.ifiler_selectarea_btn_selectclear).performClick();
		assertEquals("0 page(s) selected", selected.getText().toString());
		grid.findViewById(R.id.ifiler_editorbuttons_btn_cancel).performClick();
		assertEquals(View.GONE, editArea.getVisibility());

		shadowOf(grid).clickMenuItem(R.id.imageEditingMenu);
		grid.findViewById(R.id.ifiler_selectarea_btn_selecthalf).performClick();
		// On five pages the even ones are 2 and 4, hence two selected.
		assertEquals("2 page(s) selected", selected.getText().toString());
		grid.findViewById(R.id.ifiler_editorbuttons_btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.error_ifiler_delete_selected_pages_msg), shadowOf(ask).getMessage().toString());
		// No file is deleted while the confirmation is open.
		assertEquals(5, doc.list().length);
		clickDialogButton(ask, DialogInterface.BUTTON_POSITIVE);

		// Until the grid has reloaded them, cells may still show the old thumbnails.
		waitFor(() -> gv.getAdapter().getCount() == 3 && isColor(COLORS[0], thumb(gv, 0))
				&& isColor(COLORS[2], thumb(gv, 1)) && isColor(COLORS[4], thumb(gv, 2)));
		assertEquals(View.GONE, editArea.getVisibility());
		String[] names = doc.list();
		// The remaining files are renamed to close the gaps, 00001 to 00003; the order of
		// File.list is not fixed, hence the sort.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"00001.jpg", "00002.jpg", "00003.jpg"}, names);
		assertArrayEquals(before[0], Files.readAllBytes(new File(doc, "00001.jpg").toPath()));
		assertArrayEquals(before[2], Files.readAllBytes(new File(doc, "00002.jpg").toPath()));
		assertArrayEquals(before[4], Files.readAllBytes(new File(doc, "00003.jpg").toPath()));
	}

	@Test
	public void deletingEveryPageClosesTheGridAndDeleteWithNothingChosenOnlyLeavesSelection() {
		File doc = writeDoc("Report", 2);
		ImageFilerActivity grid = openGrid(doc);
		GridView gv = grid.findViewById(R.id.ifiler_gridview);
		View editArea = grid.findViewById(R.id.ifiler_editorbuttons_area);
		waitFor(() -> gv.getChildCount() == 2);
		// The latest dialog before any delete, kept to show that a delete with nothing chosen
		// opens no new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		shadowOf(grid).clickMenuItem(R.id.imageEditingMenu);
		grid.findViewById(R.id.ifiler_editorbuttons_btn_delete).performClick();
		// With no page chosen, delete only hides the editor buttons.
		assertEquals(View.GONE, editArea.getVisibility());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(grid).clickMenuItem(R.id.imageEditingMenu);
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		grid.findViewById(R.id.ifiler_editorbuttons_btn_delete).performClick();
		// Confirming the deletion of every page finishes the grid and leaves the document folder
		// empty.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(grid::isFinishing);
		assertEquals(0, doc.list().length);
	}

	@Test
	public void aPageThatDoesNotDecodeKeepsItsNumberAndTheCellsScrolledToStillFill() throws IOException {
		File doc = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, "Report");
		// Forty pages, more than the grid shows at once; page 2 is then overwritten with text so
		// that it does not decode.
		for (int n = 1; n <= 40; n++) {
			writeJpeg(new File(doc, String.format("%05d.jpg", n)), 64, 90, COLORS[(n - 1) % COLORS.length]);
		}
		Files.write(new File(doc, "00002.jpg").toPath(), "not a picture".getBytes());
		GridView gv = openGrid(doc).findViewById(R.id.ifiler_gridview);
		waitFor(() -> thumb(gv, 2) != null);
		// Page 3 filling shows that loading went past page 2, whose cell has no bitmap and so
		// shows its number.
		assertNull(thumb(gv, 1));
		// Page 40 starts off screen, so it can fill only after a scroll.
		assertTrue(gv.getLastVisiblePosition() < 39);

		// setSelection scrolls to the last position, whose cell must then be filled by the loading
		// that follows the scroll.
		gv.setSelection(39);
		waitFor(() -> gv.getLastVisiblePosition() == 39 && thumb(gv, 39) != null);
		assertColor(COLORS[39 % COLORS.length], thumb(gv, 39));
	}

	@Test
	public void theOrientationMenuOffersOnlyTheOrientationAndTheGridTakesItOnReturn() {
		File doc = writeDoc("Report", 1);
		ActivityController<ImageFilerActivity> controller = Robolectric.buildActivity(ImageFilerActivity.class,
				tapRow(openList(), doc)).setup();
		ImageFilerActivity grid = controller.get();
		shadowOf(grid).clickMenuItem(R.id.orientationMenu);
		Intent intent = nextStarted(grid);
		// The grid is paused and stopped as it is beneath the settings screen, then restarted
		// below to take up the choice.
		controller.pause().stop();
		ViewSettingActivity settings = Robolectric.buildActivity(ViewSettingActivity.class, intent).setup().get();
		// Opened from the grid, the settings have no scale preference.
		assertNull(settings.findPreference("scaleKey"));
		// onPreferenceChange is called directly with the entry value that choosing Portrait gives.
		settings.onPreferenceChange(settings.findPreference("orientationKey"), "Portrait");
		controller.restart().start().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, grid.getRequestedOrientation());
	}

	/** Invoice.pdf in Brother/Scan, built from large JPEG pages in COLORS' order. */
	public static File writePdfDoc(int pageCount) {
		File[] pages = new File[pageCount];
		for (int i = 0; i < pages.length; i++) {
			// Source pages go under src/ beside the save folder, 640 x 900 in COLORS' order, so
			// pageCount can be at most six.
			pages[i] = new File(BrEnvironment.mExternalSaveFolderBase.getParentFile(), "src/" + i + ".jpg");
			writeJpeg(pages[i], 640, 900, COLORS[i]);
		}
		// The PDF goes to the scan save folder, where the list finds it under the title Invoice.
		File pdf = new File(BrEnvironment.mExternalScanSaveFolder, "Invoice.pdf");
		writePdf(pdf, pages);
		return pdf;
	}

	/** The PDF's listed document, once the list's PDF thumbnails have extracted and left its pages. */
	public static DocumentInfo waitForListedPdf(File pdf) {
		PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();
		DocumentInfo[] listed = {null};
		// The app's list keys documents by the absolute path's hash code, widened to long; the
		// wait also needs the entry to be this file, no PDF-to-JPEG thread alive and the PDF
		// folder empty.
		waitFor(() -> (listed[0] = BrImageApp.getDInfoListInstance().get((long) pdf.getAbsolutePath().hashCode())) != null
				&& listed[0].getFile().equals(pdf) && !convert.isAlivePDFtoJPGThread()
				&& BrEnvironment.mExternalPDFFolder.list().length == 0);
		return listed[0];
	}

	/** Pages 00001.jpg.. in the scan image folder, each of its own colour. */
	static File writeDoc(String title, int pages) {
		File doc = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, title);
		for (int n = 1; n <= pages; n++) {
			// Page n takes COLORS[(n - 1) % 6], so with eight pages page 8 is green, as page 2 is.
			writeJpeg(new File(doc, String.format("%05d.jpg", n)), 640, 900, COLORS[(n - 1) % COLORS.length]);
		}
		return doc;
	}

	/** Opens the list, taps the document's row and builds the grid from the intent the list starts. */
	ImageFilerActivity openGrid(File doc) {
		Intent intent = tapRow(openList(), doc);
		// Fails at once if the tapped row starts anything but the grid.
		assertEquals(ImageFilerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ImageFilerActivity.class, intent).setup().get();
	}

	/** The thumbnail shown in the cell at this position, or null while the cell shows the page number. */
	static Bitmap thumb(GridView gv, int position) {
		// Children cover only the visible positions, so the position is shifted by the first
		// visible one; position 39 with position 24 first visible is child 15. An off-screen
		// position gives no child, and instanceof on null is false, so the result is null.
		View cell = gv.getChildAt(position - gv.getFirstVisiblePosition());
		if (cell instanceof SqImageView && ((SqImageView) cell).getDrawable() instanceof BitmapDrawable) {
			return ((BitmapDrawable) ((SqImageView) cell).getDrawable()).getBitmap();
		}
		return null;
	}

	static void assertColor(int expected, Bitmap bitmap) {
		// The message shows the expected and actual colours in hex, read at the same centre pixel
		// that isColor reads.
		assertTrue(String.format("%08x vs %08x", expected, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)),
				isColor(expected, bitmap));
	}

	/** Whether the middle of the bitmap has this colour, give or take the JPEG's loss. */
	public static boolean isColor(int expected, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Each channel must lie within 39 levels either way: against red, 0xFFFF0000, a centre of
		// (230, 20, 10) passes but (200, 0, 0) fails.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}
}
