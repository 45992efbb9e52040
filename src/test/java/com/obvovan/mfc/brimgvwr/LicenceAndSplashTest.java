/*
 * Tests the launch flow: the licence prompt on a first start, its agreement being remembered, and
 * the splash handing over to the document list exactly once, whether by timer, by tap or across a
 * recreate.
 */
package com.obvovan.mfc.brimgvwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenceAndSplashTest extends AppTest {
	@Test
	public void firstLaunchAsksForTheLicenceAndYesOpensTheList() {
		// The storage was emptied in setUp, so no agreement is on record and the prompt must
		// appear.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(eula);
		assertTrue(eula.isShowing());
		assertFalse(BrEULADialog.IsEulaAgreed(splash));

		clickDialogButton(eula, AlertDialog.BUTTON_POSITIVE);
		assertTrue(BrEULADialog.IsEulaAgreed(splash));
		Intent next = nextStarted(splash);
		assertEquals(ViewDocListActivity.class.getName(), next.getComponent().getClassName());
		// waitFor keeps idling until the splash finishes itself after starting the list.
		waitFor(splash::isFinishing);

		// A later launch asks no more and goes on by itself.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The same dialog object means no new prompt was built on the second launch.
		assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ViewDocListActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void aTapEndsTheSplashWait() {
		SplashActivity splash = startAndAgree();
		long start = System.currentTimeMillis();
		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(ViewDocListActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		// Staying under WAITFOR_SPLASH shows that the tap, not the timer, started the list.
		assertTrue(System.currentTimeMillis() - start < SplashActivity.WAITFOR_SPLASH);
	}

	@Test
	public void aTurnDuringTheSplashWaitOpensTheListOnce() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// recreate destroys and rebuilds the activity, as a rotation does.
		controller.recreate();
		SplashActivity turned = controller.get();
		assertEquals(ViewDocListActivity.class.getName(), nextStarted(turned).getComponent().getClassName());
		waitFor(turned::isFinishing);
		// A second start would still be queued here; null shows the list was started only once.
		assertNull(shadowOf(turned).getNextStartedActivity());
	}
}
