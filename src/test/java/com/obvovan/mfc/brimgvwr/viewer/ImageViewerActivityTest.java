/*
 * Tests the page viewer by reaching it as a user does, through the list and the page grid, then
 * sending it touches, clicks and menu items. The openViewer chain writes a document, taps its row
 * and then a cell, and builds the viewer from the intent the grid starts. It sets mController,
 * mViewer, mView, mDoc and mPages, which every later check reads. assertPage draws the view into a
 * bitmap to check both the page number and the colour shown, and drawn captures the matrix the
 * page is drawn with to measure zoom and position. touch builds multi-pointer MotionEvents from x,
 * y pairs, and fling, pinch and drag gestures are built on it.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AppTest;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.EditResultActivity;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.ifiler.ImageFilerActivity;
import com.obvovan.mfc.brimgvwr.ifiler.ImageFilerActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

public class ImageViewerActivityTest extends AppTest {
	/**
	 * Five colours with page n in COLORS[n - 1], so writeDoc takes at most five pages.
	 */
	static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};

	/**
	 * Taken through pause, stop, restart and destroy by the tests to act out returns and turns.
	 */
	ActivityController<ImageViewerActivity> mController;
	ImageViewerActivity mViewer;
	PreviewZoomView mView;
	/**
	 * The document the viewer shows; shared copies are compared with the page files in it.
	 */
	File mDoc;
	/**
	 * The number of cells the grid must lay out before a tap, and the total shown in the page
	 * label.
	 */
	int mPages;

	@Test
	public void theTappedPageIsShownTurnedByButtonsAndFlingsAndATapShowsItsLabels() {
		// Position 1 in the grid opens page 2 of three.
		openViewer(3, 1);
		assertPage(2);

		// A negative dx swipes left and turns forward; at page 3 a further fling stays put and
		// shows the last-page toast, and the right button is gone.
		fling(-200);
		assertPage(3);
		assertEquals(View.GONE, mViewer.findViewById(R.id.viewerRightPageButton).getVisibility());
		fling(-200);
		assertPage(3);
		assertEquals(mViewer.getString(R.string.error_last_page_title), ShadowToast.getTextOfLatestToast());

		mViewer.findViewById(R.id.viewerLeftPageButton).performClick();
		assertPage(2);
		mViewer.findViewById(R.id.viewerLeftPageButton).performClick();
		assertPage(1);
		assertEquals(View.GONE, mViewer.findViewById(R.id.viewerLeftPageButton).getVisibility());
		// The ends are told at most once in 3 s.
		waitFor(() -> !mViewer.mIsPopupTaskExisted);
		fling(200);
		assertPage(1);
		assertEquals(mViewer.getString(R.string.error_first_page_title), ShadowToast.getTextOfLatestToast());

		mViewer.findViewById(R.id.viewerRightPageButton).performClick();
		assertPage(2);
		// A right fling turns back, and the page is also written to the shared DocumentInfo.
		fling(200);
		assertPage(1);
		assertEquals(1, document().getCurentPage());

		// The title and page labels hide 5 s after the start; a tap shows them again.
		TextView title = mViewer.findViewById(R.id.viewerTitleView);
		TextView label = mViewer.findViewById(R.id.viewerPageView);
		assertEquals("Report", title.getText().toString());
		waitFor(() -> title.getVisibility() == View.GONE && label.getVisibility() == View.GONE);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap; the main looper then runs 400 ms
		// on, so work the tap posts with a delay runs before the labels are checked.
		touch(t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(View.VISIBLE, label.getVisibility());
		assertPage(1);
	}

	@Test
	public void aSinglePageHasNoPageTurningAndAPinchZoomsItAndADragMovesIt() {
		openViewer(1, 0);
		// With one page both turn buttons are gone and page jump is disabled, while sharing stays
		// enabled.
		assertEquals(View.GONE, mViewer.findViewById(R.id.viewerLeftPageButton).getVisibility());
		assertEquals(View.GONE, mViewer.findViewById(R.id.viewerRightPageButton).getVisibility());
		// The activity's own menu callbacks fill a RoboMenu, so the state of each item can be
		// read.
		Menu menu = new RoboMenu(mViewer);
		mViewer.onCreateOptionsMenu(menu);
		mViewer.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.pageJumpMenu).isEnabled());
		assertTrue(menu.findItem(R.id.shareMenu).isEnabled());

		float fit = values(drawn())[Matrix.MSCALE_X];
		// At the start the page fits the view's width: a 640-pixel page on a view 1280 wide gives
		// a scale of 2.
		assertEquals(mView.getWidth() / 640f, fit, 0.001f);

		float cx = mView.getWidth() / 2f;
		float cy = mView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy - 60);
		// The action carries pointer index 1 in its upper bits; the fingers spread from 200 x 120
		// apart to 300 x 200, so their distance grows from about 233 to 361, roughly 1.5-fold.
		touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy - 60, cx + 100, cy + 60);
		touch(t, t + 20, MotionEvent.ACTION_MOVE, cx - 130, cy - 80, cx + 130, cy + 80);
		touch(t, t + 30, MotionEvent.ACTION_MOVE, cx - 150, cy - 100, cx + 150, cy + 100);
		touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy - 100, cx + 150, cy + 100);
		touch(t, t + 300, MotionEvent.ACTION_UP, cx - 150, cy - 100);
		float[] zoomed = values(drawn());
		assertTrue(zoomed[Matrix.MSCALE_X] > fit * 1.1f);

		t = SystemClock.uptimeMillis();
		// A one-finger drag 20 pixels to the left must keep the scale and shift the translation by
		// -20 within half a pixel, with the page still 1.
		touch(t, t, MotionEvent.ACTION_DOWN, cx, cy);
		touch(t, t + 20, MotionEvent.ACTION_MOVE, cx - 10, cy);
		touch(t, t + 40, MotionEvent.ACTION_MOVE, cx - 20, cy);
		touch(t, t + 300, MotionEvent.ACTION_UP, cx - 20, cy);
		float[] dragged = values(drawn());
		assertEquals(zoomed[Matrix.MSCALE_X], dragged[Matrix.MSCALE_X], 0.0001f);
		assertEquals(zoomed[Matrix.MTRANS_X] - 20, dragged[Matrix.MTRANS_X], 0.5f);
		assertEquals(1, mView.getPageNum());

		// A pinch with one finger held still zooms too.
		t = SystemClock.uptimeMillis();
		// Pointer 0 stays put while pointer 1 moves from 200 x 120 away to 340 x 220 away, so the
		// distance grows from about 233 to 405.
		touch(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy - 60);
		touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy - 60, cx + 100, cy + 60);
		touch(t, t + 20, MotionEvent.ACTION_MOVE, cx - 100, cy - 60, cx + 140, cy + 90);
		touch(t, t + 30, MotionEvent.ACTION_MOVE, cx - 100, cy - 60, cx + 180, cy + 120);
		touch(t, t + 40, MotionEvent.ACTION_MOVE, cx - 100, cy - 60, cx + 240, cy + 160);
		touch(t, t + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy - 60, cx + 240, cy + 160);
		touch(t, t + 300, MotionEvent.ACTION_UP, cx - 100, cy - 60);
		assertTrue(values(drawn())[Matrix.MSCALE_X] > dragged[Matrix.MSCALE_X] * 1.1f);
	}

	@Test
	public void aDragOnAPageThatDoesNotDecodeLeavesThePageAsItIs() throws IOException {
		openViewer(2, 0);
		// Page 2 is overwritten after the viewer has opened, so it fails only once the viewer
		// turns to it.
		Files.write(new File(mDoc, "00002.jpg").toPath(), "not a picture".getBytes());
		mViewer.findViewById(R.id.viewerRightPageButton).performClick();
		float cx = mView.getWidth() / 2f;
		float cy = mView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, cx, cy);
		touch(t, t + 20, MotionEvent.ACTION_MOVE, cx - 10, cy);
		touch(t, t + 40, MotionEvent.ACTION_MOVE, cx - 20, cy);
		touch(t, t + 300, MotionEvent.ACTION_UP, cx - 20, cy);
		// The drag on the page that does not decode changes neither the page nor its label.
		assertEquals(2, mView.getPageNum());
		assertEquals("2 / 2", ((TextView) mViewer.findViewById(R.id.viewerPageView)).getText().toString());
	}

	@Test
	public void aPdfViewerDestroyedWithoutFinishingTakesNoMorePages() {
		File pdf = ImageFilerActivityTest.writePdfDoc(2);
		// Opening a JPEG document stops the list's PDF thumbnails, which extract a PDF's top page
		// for a while and delete it again.
		writeDoc(1);
		ViewDocListActivity list = openList();
		tapRow(list, mDoc);
		PDFToJpgConvert convert = BrImageApp.getPDFConvertInstance();
		long id = ImageFilerActivityTest.waitForListedPdf(pdf).getdInfoID();
		// The first extraction is run and waited for here, so the grid opens with both pages
		// present.
		convert.convertPDFtoJPG(id);
		waitFor(() -> !convert.isAlivePDFtoJPGThread());
		// Set by hand because writeDoc set mPages to the JPEG document's one page.
		mPages = 2;
		// The grid is opened from an intent for the PDF's id rather than from a row tap.
		openViewer(new Intent(list, ImageFilerActivity.class).putExtra(".extra.docinfokey", id), 0);
		assertPage(1);

		// As the system does on a turn: destroyed, not finished.
		mController.pause().stop().destroy();
		// A second extraction after the destroy must not load a page into the destroyed view: its
		// mBitmap is still null once posted work has run.
		convert.convertPDFtoJPG(id);
		waitFor(() -> !convert.isAlivePDFtoJPGThread());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mView.mBitmap);
	}

	@Test
	public void thePageJumpDialogPicksAPageWithItsSeekBarAndButtons() {
		openViewer(5, 1);
		shadowOf(mViewer).clickMenuItem(R.id.pageJumpMenu);
		Dialog jump = ShadowDialog.getLatestDialog();
		assertTrue(jump.isShowing());
		SeekBar bar = jump.findViewById(R.id.pageJumpSeekBar);
		TextView label = jump.findViewById(R.id.pageJumpPageView);
		// Opened on page 2 of 5: the seek bar runs from 0 to 4, one step per page.
		assertEquals(4, bar.getMax());
		assertEquals("2/5", label.getText().toString());

		jump.findViewById(R.id.pageJumpIncButton).performClick();
		assertEquals("3/5", label.getText().toString());
		// Progress 4 is page 5; a further increment stays there, at the bar's top.
		bar.setProgress(4);
		assertEquals("5/5", label.getText().toString());
		jump.findViewById(R.id.pageJumpIncButton).performClick();
		assertEquals("5/5", label.getText().toString());
		jump.findViewById(R.id.pageJumpDecButton).performClick();
		assertEquals("4/5", label.getText().toString());
		// OK closes the dialog and turns the viewer to the chosen page 4.
		jump.findViewById(R.id.pageJumpOkButton).performClick();
		assertFalse(jump.isShowing());
		assertPage(4);
	}

	@Test
	public void sharingCopiesTheCurrentPageIntoTheFilesFolderForAJpegChooser() throws IOException {
		openViewer(3, 1);
		File copy = share();
		// The copy is named after the title with the page in three digits, Report_002.jpg for page
		// 2, and holds the page's bytes unchanged.
		assertEquals(new File(BrEnvironment.mExternalTempFolder, "Report_002.jpg"), copy);
		assertArrayEquals(read(new File(mDoc, "00002.jpg")), read(copy));
	}

	@Test
	public void viewerSettingsAreStoredAndAppliedOnReturn() {
		openViewer(3, 1);
		shadowOf(mViewer).clickMenuItem(R.id.viewSettingMenu);
		Intent intent = nextStarted(mViewer);
		// The viewer is paused and stopped as it is beneath the settings, and resumed after them
		// below.
		mController.pause().stop();
		ActivityController<ViewSettingActivity> settings = Robolectric.buildActivity(ViewSettingActivity.class, intent).setup();
		// Index 1 of each list is stored as Landscape, HeightAdjusted and RightToLeft in the
		// ViewSetting preferences, under keys that begin with a capital letter.
		choose(settings.get(), "orientationKey", 1);
		choose(settings.get(), "scaleKey", 1);
		choose(settings.get(), "directionKey", 1);
		SharedPreferences stored = mViewer.getSharedPreferences("ViewSetting", 0);
		assertEquals("Landscape", stored.getString("OrientationKey", null));
		assertEquals("HeightAdjusted", stored.getString("ScaleKey", null));
		assertEquals("RightToLeft", stored.getString("DirectionKey", null));
		settings.pause().stop().destroy();

		mController.restart().start().resume();
		// On return the viewer reloads behind its loading dialog; the page then fits the view's
		// height, so a 900-pixel page on a view 1800 high gives a scale of 2.
		waitFor(() -> mViewer.mLoadingDialog == null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mViewer.getRequestedOrientation());
		assertEquals(mView.getHeight() / 900f, values(drawn())[Matrix.MSCALE_Y], 0.001f);
		assertPage(2);
		// Right to left: a fling to the left goes back a page.
		fling(-200);
		assertPage(1);
	}

	@Test
	public void theEditMenuOpensThePageEditorOnTheDocument() {
		openViewer(3, 0);
		mViewer.findViewById(R.id.viewerRightPageButton).performClick();
		shadowOf(mViewer).clickMenuItem(R.id.imageEditingMenu);
		// The editor gets the document's id, and the page turned to, 2, is stored in the document
		// by the time it starts.
		Intent editor = nextStarted(mViewer);
		assertEquals(EditResultActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(document().getdInfoID(), editor.getLongExtra(".extra.docinfokey", 0));
		assertEquals(2, document().getCurentPage());
	}

	@Test
	public void aJumpedToPageIsTheOneSharedAndStaysWhenTheViewerComesBack() throws IOException {
		openViewer(5, 1);
		shadowOf(mViewer).clickMenuItem(R.id.pageJumpMenu);
		Dialog jump = ShadowDialog.getLatestDialog();
		((SeekBar) jump.findViewById(R.id.pageJumpSeekBar)).setProgress(3);
		jump.findViewById(R.id.pageJumpOkButton).performClick();
		assertPage(4);
		assertArrayEquals(read(new File(mDoc, "00004.jpg")), read(share()));

		// Back from the chooser.
		mController.pause().stop().restart().start().resume();
		waitFor(() -> mViewer.mLoadingDialog == null);
		assertPage(4);
	}

	@Test
	public void aPageOfADocumentTitledWithASlashIsSharedUnderAFileName() throws IOException {
		writeDoc(2);
		ViewDocListActivity list = openList();
		ListView rows = list.findViewById(R.id.filer_selectfile_listview_doc);
		// Row 0 is the category header.
		waitFor(() -> rows.getChildCount() > 1);
		// The first item of the row's function menu opens the rename dialog.
		rows.getChildAt(1).findViewById(R.id.filer_selectfile_fileitem_selectfunc_button_doc).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edittext_title_doc)).setText("Q1/Q2");
		rename.findViewById(R.id.dialog_button_ok).performClick();

		// The folder is opened as Q1_Q2 while the title keeps its slash.
		openViewer(list, new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, "Q1_Q2"), 0);
		assertEquals("Q1/Q2", ((TextView) mViewer.findViewById(R.id.viewerTitleView)).getText().toString());
		File copy = share();
		// The shared copy still lands directly in the temporary folder, so the slash did not
		// become part of its path.
		assertEquals(BrEnvironment.mExternalTempFolder, copy.getParentFile());
		assertArrayEquals(read(new File(mDoc, "00001.jpg")), read(copy));
	}

	/** Pages of their own colour, 640 x 900, in the scan image folder. */
	void writeDoc(int pages) {
		// Sets mPages so that openViewer waits for that many cells.
		mPages = pages;
		mDoc = new File(BrEnvironment.mIPS_IMAGE_FILE_Folder, "Report");
		for (int n = 1; n <= pages; n++) {
			writeJpeg(new File(mDoc, String.format("%05d.jpg", n)), 640, 900, COLORS[n - 1]);
		}
	}

	void openViewer(int pages, int position) {
		writeDoc(pages);
		// Writes a fresh Report and opens the page at the position, 0 being the first.
		openViewer(openList(), mDoc, position);
	}

	/** Taps the document's row in the list, then the page at the position in the grid. */
	void openViewer(ViewDocListActivity list, File doc, int position) {
		// Set here too for documents that the caller wrote or renamed.
		mDoc = doc;
		openViewer(tapRow(list, doc), position);
	}

	/** Taps the page at the position in the grid the intent starts and builds the viewer from the intent the grid starts. */
	void openViewer(Intent gridIntent, int position) {
		ImageFilerActivity grid = Robolectric.buildActivity(ImageFilerActivity.class, gridIntent).setup().get();
		GridView cells = grid.findViewById(R.id.ifiler_gridview);
		// All cells must be laid out before the tap, since performItemClick takes the child at the
		// position.
		waitFor(() -> cells.getChildCount() == mPages);
		cells.performItemClick(cells.getChildAt(position), position, position);
		Intent intent = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		mController = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
		mViewer = mController.get();
		mView = mViewer.findViewById(R.id.previewZoomView);
		// The loading dialog going to null marks the page loaded, and a positive width shows the
		// view has been laid out.
		waitFor(() -> mViewer.mLoadingDialog == null);
		assertTrue(mView.getWidth() > 0);
	}

	/** Shares the page shown; returns the copy the chooser's intent carries. */
	File share() {
		shadowOf(mViewer).clickMenuItem(R.id.shareMenu);
		Intent chooser = nextStarted(mViewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent typed image/jpeg; the copy's path is read from its
		// EXTRA_STREAM uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	DocumentInfo document() {
		// mDocumentId keys the app's shared DocumentInfo list, so this sees the page that the
		// viewer wrote back.
		return BrImageApp.getDInfoListInstance().get(mViewer.mDocumentId);
	}

	/** The page number, its label and the page's colour in the middle of the view. */
	void assertPage(int page) {
		assertEquals(page, mView.getPageNum());
		assertEquals(page + " / " + mPages, ((TextView) mViewer.findViewById(R.id.viewerPageView)).getText().toString());
		// The whole view is drawn into a bitmap of its own size, and the centre is compared with
		// the page's colour.
		Bitmap screen = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		mView.drawBitmapImage(new Canvas(screen));
		assertTrue("page " + page, ImageFilerActivityTest.isColor(COLORS[page - 1], screen));
	}

	/** The matrix the view draws its page with. */
	Matrix drawn() {
		Matrix[] drawn = {null};
		// A canvas whose drawBitmap records the matrix; the copy keeps later changes to the view's
		// matrix out of it, and the 1 x 1 bitmap only gives the canvas something to draw on.
		mView.drawBitmapImage(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				drawn[0] = new Matrix(matrix);
			}
		});
		// Fails when drawBitmapImage made no drawBitmap call with a matrix.
		assertNotNull(drawn[0]);
		return drawn[0];
	}

	static float[] values(Matrix m) {
		float[] v = new float[9];
		// getValues fills the nine entries row by row, and MSCALE_X or MTRANS_X index into them.
		m.getValues(v);
		return v;
	}

	/** A quick horizontal swipe across the middle of the view by dx pixels. */
	void fling(float dx) {
		// The swipe is centred on the view: dx = -200 on a view 1000 wide runs from 600 to 400.
		float x = mView.getWidth() / 2f - dx / 2;
		float y = mView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Four events 10 ms apart make a quick swipe; the idle then runs what the view posts.
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 3, y);
		touch(t, t + 20, MotionEvent.ACTION_MOVE, x + dx * 2 / 3, y);
		touch(t, t + 30, MotionEvent.ACTION_UP, x + dx, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the view a touch event with one pointer per x, y pair. */
	void touch(long down, long time, int action, float... xy) {
		// An odd trailing coordinate is dropped by the integer division; pointer ids run 0, 1 in
		// order, so the second pair is the pointer at index 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta state, button state and flags are zero, precision is 1 and the source is the
		// touchscreen.
		MotionEvent event = MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		mView.dispatchTouchEvent(event);
		// The event goes back to the pool once the view has handled it.
		event.recycle();
	}

	/** Taps the preference, then the entry at this index in its list, as a user does. */
	static void choose(ViewSettingActivity settings, String key, int index) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListPreference pref = (ListPreference) settings.findPreference(key);
		// The preference is found by identity among the root adapter's items and clicked at its
		// row, as a tap does.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				screen.onItemClick(settings.getListView(), null, i, i);
			}
		}
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog reaches the screen at the next frame; the choice closes it through a post to
		// its window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list.isShowing());
		list.getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isShowing());
		// The choice must close the dialog and store the entry value at that index.
		assertEquals(pref.getEntryValues()[index], pref.getValue());
	}
}
