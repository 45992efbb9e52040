/*
 * Builds and at once shows a license agreement dialog, and lets callers check whether the current
 * license version was accepted. Agreeing stores a flag and the version number in private
 * preferences, then runs the caller's callback. Declining or pressing back finishes the activity
 * and ends the process. IsEulaAgreed reads the same two keys the Yes handler writes.
 */
package com.obvovan.mfc.brimgvwr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

public class BrEULADialog extends AlertDialog.Builder {

	private final Activity mActivity;

	// Callback
	public static interface Callback{
		public void onClickAgree();
	}
	public Callback mOnClickAgree;

	private static final String SharedPref_EULA = "SharedPref_EULA";
	private static final String KeyShowEULA = "KeyShowEULA";
	private static final String KeyEULAVersion = "KeyEULAVersion";
	private static final int EULA_DEFAULT_VERSION = 1;
	/**
	 * Raising this number voids every earlier agreement, since IsEulaAgreed compares against it
	 * exactly.
	 */
	private static final int EULA_VERSION = 2;

	// 按钮是否已被点击过
	public static boolean IsEulaAgreed(Activity activity){
		SharedPreferences _sharedPref = activity.getSharedPreferences(SharedPref_EULA, Context.MODE_PRIVATE);
		boolean _bShowUSLA = _sharedPref.getBoolean(KeyShowEULA, false);
		// A missing version reads as 1, so a stored flag without version 2 still yields false.
		int _nVersion = _sharedPref.getInt(KeyEULAVersion, EULA_DEFAULT_VERSION);
		if(_nVersion != EULA_VERSION){
		    _bShowUSLA = false;
		}
		return _bShowUSLA;
	}

	// 构造。activity不为null时，显示对话框
	public BrEULADialog(Activity activity, Callback onClickAgree){
		super(activity);

		this.mActivity = activity;
		this.mOnClickAgree = onClickAgree;

		// With a null activity nothing is configured or shown.
		if(activity != null){
			this.setTitle(R.string.generic_title_end_user_lisence_agreement);
			this.setMessage(R.string.generic_msg_end_user_lisence_agreement);

			this.setCancelable(true);

			// 设定とOK按钮点击时间
			this.setPositiveButton( R.string.generic_btn_Yes ,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences _sharedPref = mActivity.getSharedPreferences(SharedPref_EULA, Context.MODE_PRIVATE);
					SharedPreferences.Editor _edit = _sharedPref.edit();
					_edit.putBoolean(KeyShowEULA, true);
					_edit.putInt(KeyEULAVersion, EULA_VERSION);
					// commit writes synchronously, so an IsEulaAgreed call from inside the
					// callback already sees the agreement.
					_edit.commit();

					if (mOnClickAgree != null) {
						mOnClickAgree.onClickAgree();
					}
				}

			});
			this.setNegativeButton(R.string.generic_btn_No,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
					System.exit(0);
				}
			});

			this.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean bEatKey = false;
					if(keyCode == KeyEvent.KEYCODE_BACK){
						dialog.dismiss();
						mActivity.finish();
						System.exit(0);
						bEatKey = true;
					}else if(keyCode == KeyEvent.KEYCODE_MENU
							|| keyCode == KeyEvent.KEYCODE_SEARCH){
						bEatKey = true;
					}
					return bEatKey;
				}

			});
			this.show();
		}
	}
}
