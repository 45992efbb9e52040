/*
 * Tests of the document list's main jobs: the scan-tips dialog on first start, the guidance page,
 * finding scans in several places, sorting, refreshing and opening a document. Each test writes
 * scans into the test storage, opens the list through the fixture, and compares rows() with the
 * expected headers and titles, sometimes also checking fileInfo and the files left in storage.
 * Restart-based tests check what survives a new start: the tips agreement, the sort choice and the
 * stored documents. seed() writes fileInfo rows directly to give documents a title, category and
 * scan date that the folders alone do not carry.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvovan.mfc.brimgvwr.GuidanceActivity;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.ScanTipsDialog;
import com.obvovan.mfc.brimgvwr.generic.BrSQLiteOpenHelper;
import com.obvovan.mfc.brimgvwr.ifiler.ImageFilerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The document list: scan tips, guidance, finding scans, sorting, refresh and opening a document. */
public class DocListJobsTest extends DocListFixture {
	@Test
	public void scanTipsOkOpensGuidanceAndTheListIsBuiltOnReturn() {
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		// On a first run the list shows the scan tips before any search, so it is built from the
		// start intent and is not opened through list().
		ViewDocListActivity list = opened(Robolectric.buildActivity(ViewDocListActivity.class, nextStarted(startAndAgree())).setup().get());
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tips.isShowing());
		assertEquals(list.getString(R.string.generic_title_scantips), shadowOf(tips).getTitle().toString());

		// OK records the agreement and starts the guidance; until the guidance returns, the list
		// has no rows.
		clickDialogButton(tips, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ScanTipsDialog.IsAgreed(list));
		Intent guidance = shadowOf(list).getNextStartedActivity();
		assertEquals(GuidanceActivity.class.getName(), guidance.getComponent().getClassName());
		assertEquals(Collections.emptyList(), rows(list));

		// Back from the guidance.
		shadowOf(list).receiveResult(guidance, Activity.RESULT_CANCELED, null);
		// The guidance reports RESULT_CANCELED, and the search still runs, so the list is built
		// whatever the guidance returns.
		waitForSearch();
		// Report has no category, so it falls under "No category"; it has never been opened, so it
		// carries the New mark.
		assertEquals(Arrays.asList("# No category", "Report (New)"), rows(list));
	}

	@Test
	public void scanTipsCancelBuildsTheListAtOnceAndALaterStartShowsNoTips() {
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		ViewDocListActivity list = opened(Robolectric.buildActivity(ViewDocListActivity.class, nextStarted(startAndAgree())).setup().get());
		// Cancel starts no guidance, and the search runs at once.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(list).getNextStartedActivity());
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Report (New)"), rows(list));

		ViewDocListActivity again = restart(list);
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Report (New)"), rows(again));
		// Every dialog shown in this test, across both lists, is counted; exactly one scan-tips
		// dialog means the second start showed none.
		int tips = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && list.getString(R.string.generic_title_scantips).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				tips++;
			}
		}
		assertEquals(1, tips);
	}

	@Test
	public void aTapOutsideTheScanTipsBuildsTheListAsCancelDoes() {
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		ViewDocListActivity list = opened(Robolectric.buildActivity(ViewDocListActivity.class, nextStarted(startAndAgree())).setup().get());
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		// An ACTION_OUTSIDE event at 0,0; Dialog.onTouchEvent returns true only when it cancels
		// the dialog on that touch.
		MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
		assertTrue(tips.onTouchEvent(outside));
		outside.recycle();
		assertFalse(tips.isShowing());
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Report (New)"), rows(list));
	}

	@Test
	public void guidanceShowsTheGuideInAWebView() {
		ViewDocListActivity list = list();
		shadowOf(list).clickMenuItem(R.id.menu_guidance);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(GuidanceActivity.class.getName(), intent.getComponent().getClassName());

		GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class, intent).setup().get();
		// The guidance activity's content view is the WebView itself, so it is the first child of
		// the content frame.
		WebView web = (WebView) ((ViewGroup) guidance.findViewById(android.R.id.content)).getChildAt(0);
		// The page comes from the guidance_html string resource, loaded as data with a base URL
		// and not from a file.
		assertEquals(guidance.getString(R.string.guidance_html), shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
	}

	@Test
	public void findsScansInEveryPlaceAndKeepsThemAcrossARestart() {
		// Scans sit in several kinds of place: page folders under Scan/Image and Image, loose
		// numbered JPEGs under Scan and under the top folder, and PDFs at both of those levels.
		jpegDoc("Brother/Scan/Image/Report", Color.RED, Color.BLUE);
		jpegDoc("Brother/Image/Album", Color.GREEN);
		writeJpeg(new File(mStorage, "Brother/Scan/Memo_001.jpg"), 60, 80, Color.RED);
		writeJpeg(new File(mStorage, "Brother/Scan/Memo_002.jpg"), 60, 80, Color.BLUE);
		writeJpeg(new File(mStorage, "Brother/Note01.jpg"), 60, 80, Color.GREEN);
		pdf("Brother/Invoice.pdf");
		pdf("Brother/Scan/Receipt.pdf");
		// Not a place the app looks at.
		pdf("Brother/Scan/Image/Nested.pdf");

		ViewDocListActivity list = list();
		// No document has a category, so all of them sit under one header, sorted by title; Nested
		// is absent.
		assertEquals(Arrays.asList("# No category", "Album (New)", "Invoice (New)", "Memo (New)", "Note (New)",
				"Receipt (New)", "Report (New)"), rows(list));
		// Loose scans are moved into page folders.
		assertPages("Brother/Scan/Image/Memo", "00001.jpg", "00002.jpg");
		assertPages("Brother/Image/Note", "00001.jpg");
		assertFalse(new File(mStorage, "Brother/Scan/Memo_001.jpg").exists());
		assertFalse(new File(mStorage, "Brother/Note01.jpg").exists());
		// The list is left before fileInfo is read, so the thumbnail thread's commits are done.
		leave(list);
		assertEquals(Arrays.asList("Album", "Invoice", "Memo", "Note", "Receipt", "Report"), sorted(fileInfo("Title")));

		// Two documents are gone by the next start: they drop out, and the others are listed again.
		delete(new File(mStorage, "Brother/Image/Album"));
		delete(new File(mStorage, "Brother/Invoice.pdf"));
		// On the new start, Album and Invoice have no files, so they drop out of both the rows and
		// the table.
		ViewDocListActivity again = restart(list);
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Memo (New)", "Note (New)", "Receipt (New)", "Report (New)"), rows(again));
		leave(again);
		assertEquals(Arrays.asList("Memo", "Note", "Receipt", "Report"), sorted(fileInfo("Title")));
	}

	@Test
	public void emptyStorageShowsTheNoDocumentsView() {
		ViewDocListActivity list = list();
		assertEquals(View.VISIBLE, list.findViewById(R.id.filer_selectfile_noimages_doc).getVisibility());
		assertEquals(View.GONE, listView(list).getVisibility());
	}

	@Test
	public void sortsByCategoryOrByTimeAndKeepsTheChoice() {
		// Scan dates give the time order: Beta 3000, then Alpha 2000, then Gamma 1000. Categories
		// give the other order: Beta's empty category becomes "No category" and comes first, then
		// Home, then Work.
		seed(jpegDoc("Brother/Scan/Image/A", Color.RED), "Alpha", "Work", 2000);
		seed(jpegDoc("Brother/Scan/Image/B", Color.RED), "Beta", "", 3000);
		seed(jpegDoc("Brother/Scan/Image/C", Color.RED), "Gamma", "Home", 1000);
		List<String> byCategory = Arrays.asList("# No category", "Beta (New)", "# Home", "Gamma (New)", "# Work", "Alpha (New)");
		List<String> byTime = Arrays.asList("# Latest", "Beta (New)", "Alpha (New)", "Gamma (New)");
		ViewDocListActivity list = list();
		assertEquals(byCategory, rows(list));
		// On a first start the title button is selected, and rows are grouped by category.
		assertTrue(list.findViewById(R.id.filer_selectfile_sort_button_title_doc).isSelected());

		// The time sort puts every document under one "Latest" header, newest scan date first.
		list.findViewById(R.id.filer_selectfile_sort_button_time_doc).performClick();
		assertEquals(byTime, rows(list));
		assertTrue(list.findViewById(R.id.filer_selectfile_sort_button_time_doc).isSelected());
		assertFalse(list.findViewById(R.id.filer_selectfile_sort_button_title_doc).isSelected());

		// The time sort chosen before the restart is still in effect on the new list.
		ViewDocListActivity again = restart(list);
		waitForSearch();
		assertEquals(byTime, rows(again));
		assertTrue(again.findViewById(R.id.filer_selectfile_sort_button_time_doc).isSelected());

		again.findViewById(R.id.filer_selectfile_sort_button_title_doc).performClick();
		assertEquals(byCategory, rows(again));
	}

	@Test
	public void aSortSettingPickedIsStoredAndReported() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] told = {false};
		// The constructor shows the choices at once; picking one stores its index and runs the
		// callback.
		new SortSettingDialog(activity, () -> told[0] = true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// getInt defaults to 0, so reading 2 proves that the pick was written.
		assertEquals(2, activity.getSharedPreferences("SharedPref_SortSetting", Context.MODE_PRIVATE).getInt("KeySortSetting", 0));
		assertTrue(told[0]);
	}

	@Test
	public void refreshListsFilesAddedSinceTheStart() {
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		ViewDocListActivity list = list();
		// These are written after the first search, so only the refresh can find them; the loose
		// Memo JPEG is moved into a folder on that pass.
		jpegDoc("Brother/Image/Album", Color.GREEN);
		writeJpeg(new File(mStorage, "Brother/Scan/Memo_001.jpg"), 60, 80, Color.RED);
		pdf("Brother/Scan/Receipt.pdf");

		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Album (New)", "Memo (New)", "Receipt (New)", "Report (New)"), rows(list));
	}

	@Test
	public void refreshAfterTheFirstGroupsDocumentIsGoneListsTheOthers() {
		// Memo has no category and Gamma sits in Home, so Memo's group comes first.
		File memo = jpegDoc("Brother/Scan/Image/Memo", Color.RED);
		seed(jpegDoc("Brother/Scan/Image/C", Color.RED), "Gamma", "Home", 1000);
		ViewDocListActivity list = list();
		assertEquals(Arrays.asList("# No category", "Memo (New)", "# Home", "Gamma (New)"), rows(list));
		delete(memo);

		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		waitForSearch();
		// Once Memo is gone, its "No category" header goes too, and no empty group is left in
		// front of Home.
		assertEquals(Arrays.asList("# Home", "Gamma (New)"), rows(list));
	}

	@Test
	public void aTapOnARowOpensTheDocumentWithItsKey() {
		File doc = jpegDoc("Brother/Scan/Image/Report", Color.RED);
		ViewDocListActivity list = list();
		// Position 1 is the Report row, because position 0 is the "No category" header.
		shadowOf(listView(list)).performItemClick(1);
		Intent intent = nextStarted(list);
		assertEquals(ImageFilerActivity.class.getName(), intent.getComponent().getClassName());
		// The document's key is the String hash of its absolute folder path, widened to long.
		assertEquals((long) doc.getAbsolutePath().hashCode(), intent.getLongExtra(".extra.docinfokey", 0));
	}

	/** A row a former session left in fileInfo for a document folder (as a rename leaves it). */
	private static void seed(File doc, String title, String category, long scanDate) {
		SQLiteDatabase db = new BrSQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into fileInfo values (?, '0', null, '1', '0', ?, '0', ?, ?)",
				new Object[] {doc.getPath(), String.valueOf(scanDate), title, category});
		db.close();
	}

	/**
	 * Sorts in place and returns the same list, since fileInfo returns the rows in table order.
	 */
	private static List<String> sorted(List<String> values) {
		Collections.sort(values);
		return values;
	}
}
