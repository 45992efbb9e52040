/*
 * An AlertDialog.Builder that adds only a public Callback field for the OK action; the base class
 * builds the dialog.
 */
package com.obvovan.mfc.brimgvwr.edit;

import android.app.AlertDialog;
import android.content.Context;

import com.obvovan.mfc.brimgvwr.BrEnvironment;

public class RenameDialog extends AlertDialog.Builder implements BrEnvironment {

	public interface Callback {
		public void onClickRenameOK ();
	}

	public Callback mOnClickRenameOK;

	public RenameDialog(Context arg0) {
		super(arg0);
	}

}
