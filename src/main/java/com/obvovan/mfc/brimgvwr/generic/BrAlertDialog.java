/*
 * Builds alert dialogs with a fixed form: title and message from resources or a string, one
 * positive button and a key listener. Each constructor ends in setupButton, which uses the OK
 * label when no label id is given and, without a caller listener, installs one that dismisses the
 * dialog and finishes the activity when mFlgExit is set. Back dismisses in the same way while Menu
 * and Search are swallowed. show() returns null instead of showing when the activity is finishing.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.obvovan.mfc.brimgvwr.R;

/**
 * AlertDialog拡張クラス
 */
public class BrAlertDialog extends AlertDialog.Builder {

    /** ダイアログリスナー */
    private DialogInterface.OnClickListener mListener = null;
    private Activity mActivity = null;
    /**
     * Read only when a button or key is pressed, so setting it after setupButton, as the
     * int-message exit constructor does, still takes effect.
     */
    private boolean mFlgExit = false;

    /**
     * コンストラクタ
     * @param activity
     * @param iTitle
     * @param iMsg
     * @param listener
     */
    public BrAlertDialog(Activity activity, int iTitle, int iMsg, DialogInterface.OnClickListener listener){
        // Passes 0 as the button label, so setupButton uses the OK label.
        this(activity,iTitle,iMsg,0,listener);

    }   

    /**
     * コンストラクタ
     * @param activity
     * @param iTitle
     * @param msg
     * @param listener
     */
    public BrAlertDialog(Activity activity, int iTitle, String msg, DialogInterface.OnClickListener listener){
        super(activity);

        mActivity = activity;

        // A 0 title id means no title and a null msg means no message.
        if(iTitle != 0){
            this.setTitle(iTitle);
        }

        if(msg != null){
            this.setMessage(msg);
        }

        this.setupButton(0,listener);
    }

    /**
     * コンストラクタ
     * @param activity
     * @param iTitle
     * @param msg
     * @param iExit
     */
    public BrAlertDialog(Activity activity, int iTitle, String msg, boolean iExit) {
        super(activity);

        mActivity = activity;
        mFlgExit = iExit;

        if (iTitle != 0) {
            this.setTitle(iTitle);
        }

        if (msg != null) {
            this.setMessage(msg);
        }

        this.setupButton(0,null);

    }

    /**
     * コンストラクタ
     * @param activity
     * @param iTitle
     * @param iMsg
     * @param iExit
     */
    public BrAlertDialog(Activity activity, int iTitle, int iMsg, boolean iExit){
        this(activity,iTitle,iMsg,0,null);

        mFlgExit = iExit;

    }

    /**
     * コンストラクタ
     * @param activity
     * @param iTitle
     * @param iMsg
     * @param iBtnMsg
     * @param listener
     */
    public BrAlertDialog(Activity activity, int iTitle, int iMsg, int iBtnMsg, DialogInterface.OnClickListener listener){
        super(activity);

        mActivity = activity;

        if(iTitle != 0){
            this.setTitle(iTitle);
        }

        if(iMsg != 0){
            this.setMessage(iMsg);
        }

        this.setupButton(iBtnMsg, listener);

    }


    /**
     * 共通ボタン設定
     */
    private void setupButton(int iBtnMsg, DialogInterface.OnClickListener listener){

        if (iBtnMsg == 0) {
            iBtnMsg = R.string.generic_btn_OK;
        }

        // A caller listener replaces the default, so it must dismiss and finish on its own; Back
        // still uses the default exit handling below.
        if(listener != null){
            this.mListener = listener;
        }else{
            this.mListener = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.dismiss();

                    if(mFlgExit == true){
                        mActivity.finish();
                    }
                }
            };
        }

        this.setPositiveButton(iBtnMsg, mListener);

        //Back Key Press Lock：Back/Menu/Searchキーを処理済みにする
        final DialogInterface.OnKeyListener key_listner = new DialogInterface.OnKeyListener() {
            // Returning true marks the key as handled so the dialog's own handling is skipped;
            // other keys return false and are handled normally.
            public boolean onKey( DialogInterface dialog,int key,KeyEvent event){
                boolean lRet = false;
                switch (key){
                case KeyEvent.KEYCODE_BACK:
                    dialog.dismiss();
                    if(mFlgExit == true){
                        mActivity.finish();
                    }
                    lRet = true;
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    lRet = true;
                    break;
                }

                return lRet;
            }
        };

        this.setOnKeyListener(key_listner);

    }

    public void addCancelButton() {

        this.addCancelButton(0, null);
    }

    /**
     * 0 and null select the Cancel label and a listener that only dismisses, without finishing the
     * activity.
     */
    public void addCancelButton(int lbl_id, DialogInterface.OnClickListener listener){
        if(lbl_id == 0){
            lbl_id = R.string.generic_btn_Cansel;
        }

        if(listener == null){
            listener = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.dismiss();
                }
            };
        }

        this.setNegativeButton(lbl_id, listener);
    }

    public AlertDialog show(){
        AlertDialog AltRet = null;

        // When the activity is finishing nothing is shown and callers get null.
        if(!mActivity.isFinishing()){

            AltRet = super.show();

        }

        return AltRet;
    }
}
