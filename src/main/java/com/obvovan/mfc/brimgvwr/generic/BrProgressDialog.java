/*
 * A progress dialog tied to an Activity that keeps the activity's screen on while it is in use and
 * records whether its cancel button was pressed. It starts as a non-cancelable spinner and becomes
 * a horizontal bar once setMax is called. The constructor adds the keep-screen-on flag and dismiss
 * clears it, so each dialog should end with a dismiss. show does nothing while the activity is
 * finishing, and the menu and search keys are swallowed.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.obvovan.mfc.brimgvwr.R;

public class BrProgressDialog extends ProgressDialog {
    private final Activity activity;
    private DialogInterface.OnClickListener mListener = null;

    /**
     * Set to true only by the cancel button's click handler and read through isCancel; nothing in
     * this class sets it back to false.
     */
    boolean mbCancel = false;

    public BrProgressDialog(final Activity _activity) {
        super(_activity);
        activity = _activity;

        super.setIndeterminate(false);
        super.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        super.setCancelable(false);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean isCancel() {
        return mbCancel;
    }

    @Override
    public void dismiss() {
        if (super.isShowing()) {
            super.dismiss();
        }
        // While the activity is finishing, its window flag is left alone and the dialog's own
        // window flag is cleared instead.
        if (!activity.isFinishing()) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setMessage(final int idMessage) {
        super.setMessage(activity.getResources().getString(idMessage));
    }

    @Override
    public void setMax(int max) {
        // Giving a maximum means determinate progress, so the spinner style is replaced by a
        // horizontal bar.
        super.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        super.setMax(max);
    }

    public void setCancelButton(DialogInterface.OnClickListener listener) {
        super.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getResources().getString(R.string.generic_btn_Cansel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before cancel so that any cancel handling that checks
                        // isCancel already sees true.
                        mbCancel = true;
                        dialog.cancel();
                    }
                });
    }

    @Override
    public void show() {
        // Showing a dialog over a finishing activity can fail with a window token error, so the
        // call is skipped.
        if (!activity.isFinishing()) {
            super.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean ret;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            // Back still gets default handling, but because the constructor made the dialog
            // non-cancelable it does not close it.
            ret = super.dispatchKeyEvent(event);
            break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            // Returning true consumes these keys, so neither the dialog nor the activity reacts to
            // them.
            ret = true;
            break;
            default:
                ret = super.dispatchKeyEvent(event);
                break;
        }
        return ret;
    }
}
