/*
 * Builds and shows at once, from its constructor, a single-choice dialog of four items, with the
 * item whose index is saved in private shared preferences preselected. Picking an item saves its
 * index, calls the callback, and dismisses the dialog. The back key dismisses without saving, and
 * the menu and search keys are consumed. With a null activity nothing is built or shown.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.obvovan.mfc.brimgvwr.R;

public class SortSettingDialog extends AlertDialog.Builder {

	private static final String mSHAREDPREF_SORTSETTING = "SharedPref_SortSetting";
	private static final String mKEYSORTSETTING = "KeySortSetting";
	/**
	 * Size of the choice array; saved indexes are item positions 0 to 3.
	 */
	private static final int mnSORTSETTING_CNT = 4;

	CharSequence[] mSortSetting = null;
	Activity mActivity;
	
    public Callback mOnClickAgree;

    public interface Callback {
        void onClickAgree();
    }
    
	public SortSettingDialog(Activity activity, Callback onClickAgree) {
		super(activity);
		mActivity = activity;
		
		mOnClickAgree = onClickAgree;
		if(mActivity != null){

			SharedPreferences _sharedPref;
			_sharedPref =
				mActivity.getSharedPreferences(mSHAREDPREF_SORTSETTING,Context.MODE_PRIVATE);

			int nSortSetting;

			// Defaults to 0, so the first item is preselected when nothing has been saved.
			nSortSetting = _sharedPref.getInt(mKEYSORTSETTING, 0);

			// Array Create
			mSortSetting = new CharSequence[mnSORTSETTING_CNT];

			mSortSetting[0]	= mActivity.getString(R.string.scan_papersize_id_A4);
			mSortSetting[1]	= mActivity.getString(R.string.scan_papersize_id_Letter);
			mSortSetting[2]	= mActivity.getString(R.string.scan_papersize_id_Letter);
			mSortSetting[3]	= mActivity.getString(R.string.scan_papersize_id_Letter);

			// Show Dialog

			setTitle(R.string.generic_title_end_user_lisence_agreement);
            // The choice is saved at once with commit, which writes synchronously, the callback is
            // told, and then the dialog closes.
            setSingleChoiceItems(mSortSetting, nSortSetting, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int item) {

            		SharedPreferences _sharedPref;
            		SharedPreferences.Editor _edit;
        			_sharedPref =
        				mActivity.getSharedPreferences(mSHAREDPREF_SORTSETTING,Context.MODE_PRIVATE);

            		_edit = _sharedPref.edit();
    			    _edit.putInt(mKEYSORTSETTING, item);
    			    _edit.commit();
    			    // The callback is optional; a null one is skipped and the dialog still closes.
    			    if (mOnClickAgree != null) {
    			        mOnClickAgree.onClickAgree();
    			    }

                    dialog.dismiss();
                }

            });

            setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    boolean ret = false;

                    // Returning true consumes the key so the dialog does not act on it further.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        ret = true;
                    } else if (keyCode == KeyEvent.KEYCODE_MENU
                            || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        ret = true;
                    }

                    return ret;
                }
            });

            // Showing from the constructor means that creating the builder displays the dialog.
            show();

		}
	}
}
