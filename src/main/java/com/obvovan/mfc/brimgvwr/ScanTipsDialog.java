/*
 * Shows a scan tips dialog and records a version number in the activity's private shared
 * preferences, so that IsAgreed can tell whether this tips version was already answered. The
 * constructor builds the dialog and shows it itself. Each way of closing the dialog writes the
 * version key and then reports to the optional Callback: the agree button, the cancel button, an
 * outside tap and the back key.
 */
package com.obvovan.mfc.brimgvwr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

public class ScanTipsDialog extends AlertDialog.Builder {
    private static final String SHARED_PREF_NAME = "SharedPref_ScanTips";
    private static final String PREFKEY_VERSION = "PREFKEY_VERSION";
    /**
     * Default read when the key is absent; it never equals PREFVALUE_VERSION, so a fresh install
     * reads as not agreed.
     */
    private static final int PREFVALUE_INVALID = -1;
    /**
     * Raising this value makes any earlier stored value fail the equality test in IsAgreed; for
     * example, a stored 1 against a new 2 gives false.
     */
    private static final int PREFVALUE_VERSION = 1;

    public interface Callback {
        void onClickAgree();
        void onClickCancel();
    }

    /**
     * @return True if already agreed.
     */
    public static boolean IsAgreed(Activity c) {
        SharedPreferences _sharedPref = c.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);

        int _nVersion = _sharedPref.getInt(PREFKEY_VERSION, PREFVALUE_INVALID);
        // Needs an exact match: a stored 1 gives true, while a missing key gives -1 and so false.
        return _nVersion == PREFVALUE_VERSION;
    }

    private final Activity mActivity;
    public Callback mCallback;
    public Callback mOnClickCancel;

    public ScanTipsDialog(Activity c, Callback clbOnClick) {
        super(c);
        mActivity = c;
        mCallback = clbOnClick;

        // Without an activity, the dialog is neither configured nor shown, and no callback fires.
        if (mActivity == null)
            return;

        ScanTipsDialog.this.setTitle(R.string.generic_title_scantips);
        ScanTipsDialog.this.setMessage(R.string.generic_msg_scantips);
        ScanTipsDialog.this.setCancelable(true);
        ScanTipsDialog.this.setPositiveButton(R.string.generic_btn_scantips_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences _sharedPref = mActivity.getSharedPreferences(SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor _edit = _sharedPref.edit();
                _edit.putInt(PREFKEY_VERSION, PREFVALUE_VERSION);
                // commit writes synchronously before the callback runs, so IsAgreed called inside
                // onClickAgree already sees the new value.
                _edit.commit();
                if (mCallback != null) {
                    mCallback.onClickAgree();
                }
            }
        });
        ScanTipsDialog.this.setNegativeButton(R.string.generic_btn_scantips_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Goes through the shared onCancel used by the cancel listener and the back key,
                // so every non-agree exit reaches onClickCancel.
                onCancel();
            }
        });
        // A tap outside cancels the dialog, which counts as the cancel button.
        ScanTipsDialog.this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ScanTipsDialog.this.onCancel();
            }
        });
        ScanTipsDialog.this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // prevent key navigation
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // dismiss dialog if back is pressed
                        dialog.dismiss();
                        onCancel();
                        // Returning true consumes the key, so the default back handling does not
                        // cancel the dialog and run onCancel a second time.
                        ret = true;
                        break;
                    // ignore "menu" and "search" key events
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        // Consumed and ignored, so the dialog stays open.
                        ret = true;
                        break;
                }
                // Any other key returns false and gets normal handling.
                return ret;
            }
        });
        // Constructing the builder is enough to display the dialog; callers need no show call.
        ScanTipsDialog.this.show();
    }

    void onCancel() {
        //user didn't agree
        SharedPreferences _sharedPref = mActivity.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor _edit = _sharedPref.edit();
        _edit.putInt(PREFKEY_VERSION, PREFVALUE_VERSION);
        _edit.commit();
        if (mCallback != null) {
            mCallback.onClickCancel();
        }
    }
}
