/*
 * Tests the list menu's Combine. openCombine starts DocCombineResultActivity from the list's menu,
 * and tick checks rows in the order the documents should be joined. The OK tap and the
 * confirmation set RESULT_OK, which returnTo hands back to the list as the system would. The list
 * then merges everything into the first ticked document and deletes the others. The tests see this
 * through the files on disk, the rows read by db and the list rows read by row. The last test
 * covers a refusal, both kinds of cancel, and the listeners left on the shared PDF converter.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.edit.CombineResult;
import com.obvovan.mfc.brimgvwr.edit.DocCombineResultActivity;
import com.obvovan.mfc.brimgvwr.edit.PDFToJpgConvert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/** The list menu's Combine: the combine screen picks documents in order, the list merges them. */
public class DocCombineTest extends DocListTest {
	@Test
	public void combineMovesThePagesIntoTheFirstChosenInOrder() throws IOException {
		File a = jpegDoc("A", Color.RED);
		File b = jpegDoc("B", Color.GREEN, Color.BLUE);
		// Page bytes are read before the combine, so each moved page can be matched exactly
		// afterwards.
		byte[] a1 = read(new File(a, "00001.jpg"));
		byte[] b1 = read(new File(b, "00001.jpg"));
		byte[] b2 = read(new File(b, "00002.jpg"));
		ViewDocListActivity list = openList();

		// B is ticked first, so B is the document that receives A's page.
		combine(list, "B", "A");
		// The combine counts as done once both A's row and A's folder are gone.
		waitFor(() -> row(list, "A") == null && !a.exists());
		assertNotNull(row(list, "B"));
		String[] pages = b.list();
		Arrays.sort(pages);
		assertArrayEquals(new String[] {"00001.jpg", "00002.jpg", "00003.jpg"}, pages);
		assertArrayEquals(b1, read(new File(b, "00001.jpg")));
		assertArrayEquals(b2, read(new File(b, "00002.jpg")));
		// A's one page is renumbered to follow B's two pages: its 00001.jpg becomes 00003.jpg.
		assertArrayEquals(a1, read(new File(b, "00003.jpg")));
		// PageNumber is the merged page count, 2 + 1.
		assertEquals("3", db(b, "PageNumber"));
		assertNull(db(a, "Title"));
	}

	@Test
	public void combineOfPdfsRebuildsTheFirstChosen() throws IOException {
		File one = pdfDoc("One", Color.RED);
		File two = pdfDoc("Two", Color.GREEN, Color.BLUE);
		byte[] one1 = page(one, 1);
		byte[] two1 = page(two, 1);
		byte[] two2 = page(two, 2);
		ViewDocListActivity list = openList();
		// Waits for the thumbnails first, so the list's thumbnail work on these PDFs has ended
		// before the combine starts.
		waitForThumbnails(one, two);

		combine(list, "One", "Two");
		waitFor(() -> row(list, "Two") == null && !two.exists());
		assertNotNull(row(list, "One"));
		assertArrayEquals(one1, page(one, 1));
		assertArrayEquals(two1, page(one, 2));
		assertArrayEquals(two2, page(one, 3));
		// A null fourth page shows the rebuilt PDF holds exactly one page from One and two from
		// Two.
		assertNull(page(one, 4));
		assertEquals("3", db(one, "PageNumber"));
	}

	@Test
	public void combineAfterARotateTakesOnlyTheChosenPdfsPages() throws IOException {
		File plain = pdfDoc("Plain", Color.RED);
		File report = pdfDoc("Report", Color.GREEN, Color.BLUE);
		byte[] plain1 = page(plain, 1);
		ViewDocListActivity list = openList();
		waitForThumbnails(plain, report);
		DocFunctionsTest.rotate(list, "Report", 4);
		// Report's pages are read after the rotate, so the combine must take the turned pages and
		// not ones read earlier.
		byte[] report1 = page(report, 1);
		byte[] report2 = page(report, 2);

		combine(list, "Plain", "Report");
		waitFor(() -> row(list, "Report") == null && !report.exists());
		assertArrayEquals(plain1, page(plain, 1));
		assertArrayEquals(report1, page(plain, 2));
		assertArrayEquals(report2, page(plain, 3));
		assertNull(page(plain, 4));
	}

	@Test
	public void combineRefusesFewerThanTwoAndItsCancelsChangeNothing() throws Exception {
		File one = pdfDoc("One", Color.RED);
		File two = pdfDoc("Two", Color.GREEN);
		// The whole files are kept to show at the end that no cancel changed a byte.
		byte[] oneBytes = read(one);
		byte[] twoBytes = read(two);
		ViewDocListActivity list = openList();
		waitForThumbnails(one, two);

		// Fewer than two: refused with its message, the screen stays.
		DocCombineResultActivity screen = openCombine(list);
		// Only one document is ticked, fewer than the two a combine needs.
		tick(screen, "One");
		screen.findViewById(R.id.combiner_selectfile_ok_button_doc).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(screen.getString(R.string.error_doc_not_selected_msg), shadowOf(refused).getMessage().toString());
		assertFalse(screen.isFinishing());
		clickDialogButton(refused, DialogInterface.BUTTON_POSITIVE);

		// The screen's Cancel.
		tick(screen, "Two");
		screen.findViewById(R.id.combiner_selectfile_cancel_button_doc).performClick();
		// Cancel ends the screen with RESULT_CANCELED, and the list merges nothing on that result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		returnTo(list, screen);
		// The closed screen no longer hears the shared converter.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
		assertFalse(converterListeners().contains(screen));

		// The progress's Cancel, which only a combine of PDFs offers.
		combine(list, "One", "Two");
		// The latest dialog after the combine starts is its progress dialog, whose negative button
		// cancels the combine.
		Dialog progress = ShadowDialog.getLatestDialog();
		((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A spinner stands in while the combine winds down, and goes once it has.
		waitFor(() -> ShadowDialog.getLatestDialog() != progress);
		Dialog spinner = ShadowDialog.getLatestDialog();
		waitFor(() -> !spinner.isShowing());
		// Nor does the cancelled combine.
		assertFalse(converterListeners().stream().anyMatch(l -> l instanceof CombineResult));

		waitFor(() -> row(list, "One") != null && row(list, "Two") != null);
		// Both PDFs keep every byte, and both rows come back to the list.
		assertArrayEquals(oneBytes, read(one));
		assertArrayEquals(twoBytes, read(two));
	}

	/** Opens the combine screen, ticks the documents in this order, confirms OK and hands the result to the list. */
	static void combine(ViewDocListActivity list, String... titles) {
		DocCombineResultActivity screen = openCombine(list);
		for (String title : titles) {
			tick(screen, title);
		}
		screen.findViewById(R.id.combiner_selectfile_ok_button_doc).performClick();
		// Agrees to the confirmation that the OK tap shows.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// RESULT_OK is what makes the list carry out the merge once returnTo hands the result
		// over.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		returnTo(list, screen);
	}

	/** Opens the combine screen from the list menu with the intent the list starts. */
	static DocCombineResultActivity openCombine(ViewDocListActivity list) {
		// Waits until the list shows at least one row before using the menu.
		waitFor(() -> ((ListView) list.findViewById(R.id.filer_selectfile_listview_doc)).getChildCount() > 0);
		shadowOf(list).clickMenuItem(R.id.menu_conbine);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The started intent must name the combine screen before it is built into a live activity.
		assertEquals(DocCombineResultActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(DocCombineResultActivity.class, started.intent).setup().get();
	}

	/** Ticks the check box of the combine screen's row with this title. */
	static void tick(DocCombineResultActivity screen, String title) {
		ListView rows = screen.findViewById(R.id.combine_selectfile_listview_doc);
		// A one-element array carries the found row out of the lambda, which can only read
		// effectively final locals.
		View[] row = new View[1];
		// Retries until a row with this title is shown, since the rows may not be there on the
		// first pass.
		waitFor(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				TextView t = rows.getChildAt(i).findViewById(R.id.combiner_selectfile_fileitem_titlename_doc);
				// contentEquals compares the CharSequence the TextView holds without converting
				// it, and rows without a title view are skipped.
				if (t != null && title.contentEquals(t.getText())) {
					row[0] = rows.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		row[0].findViewById(R.id.combiner_selectfile_fileitem_check_button_doc).performClick();
	}

	/** The listeners the shared PDF converter reports to. */
	static Collection<?> converterListeners() throws ReflectiveOperationException {
		// mCbList is a private static map in PDFToJpgConvert, and its values are the registered
		// listeners.
		Field listeners = PDFToJpgConvert.class.getDeclaredField("mCbList");
		listeners.setAccessible(true);
		// Passing null to get reads the field because it is static.
		return ((Map<?, ?>) listeners.get(null)).values();
	}

	/** Hands the finished combine screen's result to the list, as the system does. */
	static void returnTo(ViewDocListActivity list, DocCombineResultActivity screen) {
		assertTrue(screen.isFinishing());
		ShadowActivity done = shadowOf(screen);
		// The screen's starting intent, its result code and its result intent go to the list as if
		// the system had returned them.
		shadowOf(list).receiveResult(screen.getIntent(), done.getResultCode(), done.getResultIntent());
	}
}
