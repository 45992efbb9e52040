package com.obvovan.mfc.brimgvwr.generic;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Base activity that swallows the search key and the release of a long-pressed menu key.
 */
public class MaskedActivity extends Activity {


	public static boolean mMenuLongPressFlag = false;

	public MaskedActivity() {
		super();
	}// end of constructor

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean rc = true;

		switch (event.getKeyCode()) {
		
			case KeyEvent.KEYCODE_MENU:
				// A repeat count above 0 marks a long press. The matching ACTION_UP is then
				// consumed so the menu does not open. The flag is static and shared by all
				// instances.
				if (event.getAction() == KeyEvent.ACTION_DOWN && 0 < event.getRepeatCount()) {
					mMenuLongPressFlag = true;
				} // end of first if
				else if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mMenuLongPressFlag) {
						mMenuLongPressFlag = false;
						// long press do nothing
					} // end of second if
					else {
						rc = super.dispatchKeyEvent(event);
					} // end of if-else
				} // end of first if
				else {
					rc = super.dispatchKeyEvent(event);
				}
				break;
			// Returns true without dispatching, so search key events never reach the activity.
			case KeyEvent.KEYCODE_SEARCH:
				// disable search key!
				break;
			default :
				rc = super.dispatchKeyEvent(event);
				break;

		}

		return rc;
	}// end of dispatchKeyEvent(KeyEvent)
}// end of class MaskedActivity
