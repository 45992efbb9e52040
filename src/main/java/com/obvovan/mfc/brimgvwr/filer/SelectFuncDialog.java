/*
 * Builds a list dialog with six function entries, taken in order from string resources, and shows
 * it directly from the constructor. When the user taps an entry, its index is written to the
 * private preferences file "SharedPref_SelectFunc" under "KeySelectFunc". The dialog is then
 * dismissed and the parameterless callback runs, so the callback must read that preference to
 * learn which entry was picked. If the activity is null, nothing is built or shown.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

public class SelectFuncDialog extends AlertDialog.Builder implements BrEnvironment {

	/**
	 * Index in this array is the value stored in preferences, so reordering the entries changes
	 * what callers read back.
	 */
	CharSequence[] mFuncName  = null;
	
	public interface Callback {
		public void onClickFunc();
	}
	
	Activity mActivity;
	
	public Callback mOnClickFunc;
	
	private static final int mnFUNCNAME_CNT = 6;


	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param onClickFunc
	 */
	public SelectFuncDialog(final Activity activity,
			Callback onClickFunc) {
		super(activity);

		mActivity = activity;
		
		mOnClickFunc = onClickFunc;

		if (activity != null) {
			
			// Stored indices run 0..5: rename, share, delete, rotate left, rotate right, move, by
			// resource name.
			mFuncName = new CharSequence[mnFUNCNAME_CNT];
			mFuncName[0] = mActivity.getString(R.string.generic_function_id_rename);
			mFuncName[1] = mActivity.getString(R.string.generic_function_id_share);
			mFuncName[2] = mActivity.getString(R.string.generic_function_id_delete);
			mFuncName[3] = mActivity.getString(R.string.generic_function_id_rotate_left);
			mFuncName[4] = mActivity.getString(R.string.generic_function_id_rotate_right);
			mFuncName[5] = mActivity.getString(R.string.generic_function_id_move);
			
			setTitle(R.string.dialog_msg_select_function);

			setItems(
					mFuncName,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {

							// Remember the selected function for the caller
							SharedPreferences _sharedPref = mActivity.getSharedPreferences(
									"SharedPref_SelectFunc", Context.MODE_PRIVATE);
							SharedPreferences.Editor _edit = _sharedPref.edit();
							_edit.putInt("KeySelectFunc", item);
							// commit() writes synchronously, so the value is saved before the
							// callback below reads it.
							_edit.commit();

							dialog.dismiss();

							// The callback is optional; with null the choice is still saved and
							// the dialog closes.
							if (mOnClickFunc != null) {
								mOnClickFunc.onClickFunc();
							}
						}
					});

			setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					boolean bRet = false;

					// Back closes the dialog and is consumed. Menu and search are consumed with no
					// effect. Any other key returns false and gets default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						bRet = true;
					} else if (keyCode == KeyEvent.KEYCODE_MENU
							|| keyCode == KeyEvent.KEYCODE_SEARCH) {
						bRet = true;
					}

					return bRet;
				}

			});
			
			// Shown as soon as it is constructed, so callers only create the instance; each new
			// instance opens another dialog.
			show();
		}
	}

}
