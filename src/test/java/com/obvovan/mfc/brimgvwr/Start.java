/*
 * Runs the app headless for a manual look rather than a check: it seeds storage from a folder,
 * follows the chain of started activities for five seconds of real time, then renders the top
 * window and any showing dialog into one PNG.
 */
package com.obvovan.mfc.brimgvwr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The app's start, kept out of the test run: Robolectric hosts the app as a device does. The
 * folder named by -Dscans is copied into shared storage (e.g. Brother/Scan/Image/title/00001.jpg),
 * SplashActivity is launched and every activity it starts follows, the main looper runs for a
 * few seconds, then target/start.png shows the screen and the top activity is printed. It taps
 * nothing.
 */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		String scans = System.getProperty("scans");
		if (scans != null) {
			// The tree is copied over the storage root that setUp has just emptied.
			copyTree(new File(scans).toPath(), mStorage.toPath());
		}
		Activity top = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// idleFor also moves the looper's clock, so delayed posts such as the splash timer
			// fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real sleep gives background threads time, which looper idling does not.
			Thread.sleep(100);
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				// Each started activity is built and set up, and becomes the one whose next start
				// is followed.
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(cls, next).setup().get();
			}
		}
		View root = top.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// Painted first so that transparent parts of the window come out black.
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Half-transparent black dims the screen beneath the dialog.
			canvas.drawColor(0x80000000);
			// The dialog's own window is drawn centred on the screen.
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		// A relative path, so the file lands under the working directory of the test run.
		File png = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Top activity: " + top.getClass().getName() + ", screen: " + png.getAbsolutePath());
	}

	private static void copyTree(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The relative part goes through a string, so it resolves against a path of
				// another file system.
				Path dst = to.resolve(from.relativize(p).toString());
				// Files.walk yields a folder before its contents, so folders exist by the time
				// their files are copied.
				if (Files.isDirectory(p)) {
					Files.createDirectories(dst);
				} else {
					Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
