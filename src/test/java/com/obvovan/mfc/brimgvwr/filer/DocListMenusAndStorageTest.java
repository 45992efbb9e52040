/*
 * Tests of thumbnails, the About and display-setting screens, free space, storage unmounting,
 * media scanning, how loose scans and PDFs are named, and looking up documents by key. The
 * thumbnail tests read the static ViewDocListActivity.mCreatePDFThumbs and its fields, so they can
 * wait until both the list and that thread are idle before checking files. MediaStoreProvider
 * stands in for the media store: it records each scan_file call in a static set that a test clears
 * and then polls. assertColor compares pixels with a tolerance, because JPEG pages do not keep
 * exact colours.
 */
package com.obvovan.mfc.brimgvwr.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.AboutActivity;
import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfo;
import com.obvovan.mfc.brimgvwr.generic.DocumentInfoList;
import com.obvovan.mfc.brimgvwr.viewer.ViewSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The document list: thumbnails, the About and display-setting menus, storage; and the rules they rest on. */
public class DocListMenusAndStorageTest extends DocListFixture {
	@Test
	public void aJpegDocumentsRowShowsItsFirstPageFromAThumbnailMadeOnce() throws InterruptedException {
		File doc = jpegDoc("Brother/Scan/Image/Report", Color.RED, Color.BLUE);
		ViewDocListActivity list = list();
		// The int 0 picks the first document by position; get(long), used below, looks a document
		// up by its key instead.
		DocumentInfo report = BrImageApp.getDInfoListInstance().get(0);
		// Showing the row asks for its thumbnail.
		row(list, 1);
		// The list and the thumbnail thread may both make it at first: wait until the thread is idle.
		createPdfThumbsThread thumbs = ViewDocListActivity.mCreatePDFThumbs;
		// The wait ends when the thumbnail file exists, the thread has no documents queued, no
		// extraction is running, and its commit has ended.
		waitFor(() -> report.getThumbFile() != null && report.getThumbFile().isFile() && thumbs.mlNoThumbList.isEmpty()
				&& thumbs.mlCurrExtrctPDFAndCreateThum == 0 && thumbs.isPdfThumbsCommitEnd());
		File made = report.getThumbFile();
		// The file's time is stamped to 1000000 ms, so any later rewrite would show as a changed
		// time.
		assertTrue(made.setLastModified(1000000));

		ImageView thumbnail = row(list, 1).findViewById(R.id.filer_selectfile_fileitem_filethumbnail_doc);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		// The centre pixel is red, the first page's colour, not blue from the second page.
		assertColor(Color.RED, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

		// Neither the list nor the thumbnail thread makes it again or another one.
		Thread.sleep(600);
		// After 600 ms, the row is built again, which is a second request for the same thumbnail.
		row(list, 1);
		assertEquals(1000000, made.lastModified());
		// The thumbnail folder holds only this one file.
		assertArrayEquals(new File[] {made}, made.getParentFile().listFiles());
		leave(list);
		// After leaving, the table holds one row with the folder path and the thumbnail made for
		// it.
		assertEquals(Arrays.asList(doc.getPath()), fileInfo("FileName"));
		assertEquals(Arrays.asList(made.getPath()), fileInfo("ThumbFileName"));
	}

	@Test
	public void aDocumentGoneFromStorageLeavesTheThumbnailWorkToTheNextOne() {
		File gone = jpegDoc("Brother/Scan/Image/Gone", Color.RED);
		File kept = jpegDoc("Brother/Scan/Image/Kept", Color.BLUE);
		ViewDocListActivity list = list();
		createPdfThumbsThread thumbs = ViewDocListActivity.mCreatePDFThumbs;
		// Looked up by key: the hash of the folder's absolute path.
		DocumentInfo keptInfo = BrImageApp.getDInfoListInstance().get((long) kept.getAbsolutePath().hashCode());
		waitFor(() -> keptInfo.getThumbFile() != null && keptInfo.getThumbFile().isFile() && thumbs.mlNoThumbList.isEmpty()
				&& thumbs.mlCurrExtrctPDFAndCreateThum == 0 && thumbs.isPdfThumbsCommitEnd());
		// Gone is removed while listed, and both thumbnails are lost: the rows ask for them again.
		delete(gone);
		// The cache folder is emptied and made again, so the folder exists but every thumbnail
		// file is gone.
		delete(BrEnvironment.mExternalThumbcacheFolder);
		BrEnvironment.mExternalThumbcacheFolder.mkdirs();
		// Gone is still listed because nothing has refreshed the list; building its rows asks for
		// both thumbnails again.
		assertEquals(Arrays.asList("# No category", "Gone (New)", "Kept (New)"), rows(list));

		// Kept's thumbnail is made again even though Gone's folder no longer exists.
		waitFor(() -> keptInfo.getThumbFile() != null && keptInfo.getThumbFile().isFile());
	}

	@Test
	public void aboutShowsNameVersionAndCopyrightAndItsLinkOpensABrowser() {
		ViewDocListActivity list = list();
		shadowOf(list).clickMenuItem(R.id.menu_about);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		TextView text = about.findViewById(R.id.about_text_view);
		assertEquals(about.getString(R.string.about_application_name) + " 1.0.0\n" + about.getString(R.string.about_copy_right),
				text.getText().toString());
		about.findViewById(R.id.about_url_view).performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http", browser.getData().getScheme());
		// The page's language goes in the LNG query parameter, here "en" for the default locale.
		assertEquals("en", browser.getData().getQueryParameter("LNG"));
		about.findViewById(R.id.about_ok_button).performClick();
		assertTrue(about.isFinishing());

		// A language with no support page of its own gets the English one.
		RuntimeEnvironment.setQualifiers("ru");
		AboutActivity russian = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		russian.findViewById(R.id.about_url_view).performClick();
		assertEquals("en", shadowOf(russian).getNextStartedActivity().getData().getQueryParameter("LNG"));
	}

	@Test
	public void theChosenOrientationIsStoredAndAppliedToTheList() {
		ViewDocListActivity list = list();
		shadowOf(list).clickMenuItem(R.id.menu_orientation);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewSettingActivity.class.getName(), intent.getComponent().getClassName());

		ViewSettingActivity settings = Robolectric.buildActivity(ViewSettingActivity.class, intent).setup().get();
		// Opened from the list, the settings screen has no scale preference.
		assertNull(settings.findPreference("scaleKey"));
		// Running the main looper binds the preference list, so its first item can be clicked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(settings.getListView()).performItemClick(0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Three orientation choices are offered; item 1 is stored as "Landscape".
		assertEquals(3, choices.getListView().getCount());
		shadowOf(choices).clickOnItem(1);
		// The choice posts the dialog's dismiss to its window, which Robolectric does not run: close it
		// as that post would.
		choices.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Landscape", list.getSharedPreferences("ViewSetting", Context.MODE_PRIVATE).getString("OrientationKey", null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());

		// Back on the list.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
		// The list rereads the stored orientation when it resumes, so a pause and resume apply it.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
	}

	@Test
	public void lowFreeSpaceStopsTheListAndItsOkClosesIt() {
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		// 100 blocks of 4 KB: 400 KB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100, 100);
		// list() is not used: its wait looks for a closed progress dialog, and here the latest
		// dialog is the disk-full alert.
		ViewDocListActivity list = opened(openList());
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(full.isShowing());
		assertEquals(list.getString(R.string.error_disk_full_msg), shadowOf(full).getMessage().toString());
		// The list was stopped before it was filled, so it has no rows.
		assertEquals(0, rows(list).size());
		clickDialogButton(full, DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}

	@Test
	public void unmountedStorageAsksToSearchAgain() {
		ViewDocListActivity list = list();
		// The state is set before the broadcast, so the list sees the storage as unmounted when it
		// handles the broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mStorage)));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.filer_nosdcard), shadowOf(error).getMessage().toString());

		// Storage is mounted again and a document added before OK, so the new search finds the
		// document.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		jpegDoc("Brother/Scan/Image/Report", Color.RED);
		clickDialogButton(error, DialogInterface.BUTTON_POSITIVE);
		waitForSearch();
		assertEquals(Arrays.asList("# No category", "Report (New)"), rows(list));
	}

	@Test
	public void leavingTheListHandsTheScansToTheMediaScanner() {
		File doc = jpegDoc("Brother/Scan/Image/Report", Color.RED);
		File pdf = pdf("Brother/Scan/Receipt.pdf");
		// Registered under the "media" authority, so the scan calls made on pause reach the
		// recorder.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ViewDocListActivity list = list();
		// Anything recorded while the list opened is dropped, so only the pause's scans count; the
		// set is also shared across tests.
		MediaStoreProvider.sScanned.clear();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
		// The PDF, the page and its folder are all expected, compared as canonical paths; the wait
		// allows scans that arrive later.
		waitFor(() -> MediaStoreProvider.sScanned.containsAll(Arrays.asList(
				canonical(pdf), canonical(new File(doc, "00001.jpg")), canonical(doc))));
	}

	@Test
	public void aLooseScanJoinsItsFolderUnderACleanNameWithoutReplacingAPage() {
		File memo = jpegDoc("Brother/Scan/Image/My_Memo", Color.RED);
		// The space in the loose name maps to the existing My_Memo folder, and the page is
		// appended as 00002.jpg.
		writeJpeg(new File(mStorage, "Brother/Scan/My Memo_001.jpg"), 60, 80, Color.BLUE);
		list();
		assertPages("Brother/Scan/Image/My_Memo", "00001.jpg", "00002.jpg");
		// Page 1 keeps its red, so the loose blue scan did not overwrite it.
		assertColor(Color.RED, BitmapFactory.decodeFile(new File(memo, "00001.jpg").getPath()).getPixel(5, 5));
		assertColor(Color.BLUE, BitmapFactory.decodeFile(new File(memo, "00002.jpg").getPath()).getPixel(5, 5));
	}

	@Test
	public void aPdfWhoseNameDiffersOnlyInTheCaseOfItsExtensionDoesNotReplaceTheOther() {
		File lower = pdf("Brother/Card.pdf");
		File upper = pdf("Brother/Card.PDF");
		list();
		// Card.pdf and Card.PDF are both kept, and neither is moved over the other.
		assertTrue(lower.isFile());
		assertTrue(upper.isFile());
	}

	@Test
	public void aDocumentIsLookedUpByItsKeyWhereverItIsInTheList() {
		DocumentInfoList docs = new DocumentInfoList();
		DocumentInfo[] added = new DocumentInfo[3];
		for (int i = 0; i < added.length; i++) {
			File folder = new File(mStorage, "Brother/Scan/Image/Doc" + i);
			added[i] = new DocumentInfo(folder, RuntimeEnvironment.getApplication());
			added[i].setFile(folder.getPath());
			docs.add(added[i]);
		}
		for (DocumentInfo doc : added) {
			// Each document is found by its key, whatever its position in the list.
			assertSame(doc, docs.get(doc.getdInfoID()));
		}
		// Keys no document has, 0 or a path never added, give null.
		assertNull(docs.get(0L));
		assertNull(docs.get((long) new File(mStorage, "Brother/Scan/Image/Gone").getAbsolutePath().hashCode()));
	}

	/** Stands in for the system's media store: records the files it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * A concurrent set, because scans may be recorded off the test thread; being static, it
		 * holds calls from every instance.
		 */
		static final Set<String> sScanned = ConcurrentHashMap.newKeySet();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only scan_file calls are recorded, with the file path as the argument; any other
			// call just gets an empty Bundle.
			if ("scan_file".equals(method)) {
				sScanned.add(arg);
			}
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// A path that cannot be resolved fails the test.
			throw new AssertionError(e);
		}
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may differ by less than 40, because JPEG compression shifts colours:
		// expected ff0000 against fe0a05 passes. The message prints both colours as ARGB hex.
		assertTrue(String.format("%08x against %08x", expected, actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < 40
						&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}
}
