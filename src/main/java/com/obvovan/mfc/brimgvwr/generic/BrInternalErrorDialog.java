/*
 * Shows an error dialog whose title and message are chosen from the exception's message text. The
 * superclass is built with no title or message and with the exit flag, so its OK button dismisses
 * and, when the flag is set, finishes the activity. The constructor then sets the texts and
 * replaces the key listener with one using this class's own fields. Four message codes are
 * matched; any other message, including the other codes declared here, falls back to the
 * internal-error texts.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;

/**
 * 内部処理エラー時画面
 * */
public class BrInternalErrorDialog extends BrAlertDialog
    implements BrEnvironment{

    private Activity activity;
    private boolean flgExit = true;

	public static final String ERR_NO_DOCUMENT			= "NODOCUMENT";
	public static final String ERR_SEARCHNOTFOUND = "SEARCHNOTFOUND";
	public static final String ERR_SCANOME = "SCANOME";
	public static final String ERR_SCANDOCJAM = "SCANDOCJAM";
	public static final String ERR_PDF_UNSUPPORTFORMAT 	=	"PDFUNSUPPORTFORMAT";

	public static final String ERR_FILE_NOSTORAGE 		= 	"NOSTORAGE";
	public static final String ERR_FILE_STORAGEFULL 	= 	"STORAGEFULL";
	public static final String ERR_FILE_FOLDERCREATEERROR = "FOLDERCREATEERROR";

    /**
     * コンストラクタ
     * 上位クラスに、タイトルはエラー。メッセージはシステムエラーとして、
     * Activityを取得する。
     * @param _activity
     */
    public BrInternalErrorDialog(Activity _activity){

        // No exception and no exit: shows the internal-error texts and leaves the activity open.
        this(_activity,null,false);

    }

    /**
     * コンストラクタ
     * @param _activity
     * @param e 例外
     */
    public BrInternalErrorDialog(Activity _activity, Exception e){

        // With an exception the dialog finishes the activity by default.
        this(_activity, e, true);

    }

    public BrInternalErrorDialog(Activity _activity, Exception e, boolean _flgExit){

    	this(_activity,e,_flgExit,null);

    }

    /**
     * コンストラクタ
     * @param _activity
     * @param e 例外
     * @param _flgExit 終了フラグ
     * 例外のメッセージから表示内容を判断する。
     */
    public BrInternalErrorDialog(Activity _activity, Exception e, boolean _flgExit,Object option ) {

        // Zero ids leave title and message unset here so the branches below choose them.
        super(_activity, 0, 0, _flgExit);

        this.activity	= _activity;
        this.flgExit 	= _flgExit;

        if (e == null) {

	        this.setTitle(R.string.error_internal_title);
	        this.setMessage(R.string.error_internal_msg);

        }else if(e.getMessage() != null && e.getMessage().equals(ERR_PDF_UNSUPPORTFORMAT)){
	        //PDF形式
	        this.setTitle(R.string.error_pdf_not_supported_format_title);
	        this.setMessage(R.string.error_pdf_not_supported_format_msg);
		}else if(errorSystem(e)){

	        //メッセージはerrorSystem内で設定済み

  		}else{

			// A missing document gets only a message, so the dialog has no title.
			if(e.getMessage() != null && e.getMessage().equals(ERR_NO_DOCUMENT)){

		        this.setMessage(R.string.error_doc_not_found_msg);
			}else if(e.getMessage() != null && e.getMessage().equals(ERR_FILE_STORAGEFULL)){
		        this.setTitle(R.string.error_disk_full_title);
		        this.setMessage(R.string.error_disk_full_msg);
			} else {

		        this.setTitle(R.string.error_internal_title);
		        this.setMessage(R.string.error_internal_msg);
			}


  		}

        //Back Key Press Lock：Back/Menu/Searchキーを処理済みにする
        final DialogInterface.OnKeyListener key_listner = new DialogInterface.OnKeyListener() {
            public boolean onKey( DialogInterface dialog,int key,KeyEvent event){
            	boolean ret = false;

                switch (key){
                case KeyEvent.KEYCODE_BACK:
                    dialog.dismiss();
                    if(flgExit == true){
                        activity.finish();
                    }
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    ret = true;
                    break;
                }

                return ret;
            }
        };

        // Replaces the key listener set in BrAlertDialog; Back dismisses and finishes when flgExit
        // is set, and Menu and Search are consumed.
        this.setOnKeyListener(key_listner);

    }

    /**
     * Sets only the message, from the system-error title resource, with no title, and returns true
     * on a match so the caller skips its other branches.
     */
    boolean errorSystem(Exception e){
    	boolean bRet = false;

		if(e.getMessage() != null && e.getMessage().equals(ERR_FILE_FOLDERCREATEERROR)){

	        this.setMessage(R.string.error_system_title);
	        bRet = true;

		}

		return bRet;
    }

    /**
     * Same finishing check as the superclass, using this class's activity field.
     */
    public AlertDialog show(){
        AlertDialog AltRet = null;

        if(!activity.isFinishing()){

        	AltRet = super.show();

        }

        return AltRet;
    }

}
