/*
 * An AlertDialog builder subclass that only passes its context to the parent constructor.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import android.app.AlertDialog;
import android.content.Context;

public class ImageViewSettingDialog extends AlertDialog.Builder {

    public ImageViewSettingDialog(Context context) {
        super(context);
    }
}
