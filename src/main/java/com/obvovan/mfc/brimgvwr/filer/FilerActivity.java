/*
 * A tab-based activity that hides the window title, then hands the rest of creation to
 * onCreateContinue, which is empty here. It also runs a tips-and-guidance loop. When the user
 * agrees in the scan tips dialog, GuidanceActivity starts for a result. When that activity
 * returns, onActivityResult shows the tips dialog again, so the loop ends only when the user
 * cancels. The lifecycle overrides only delegate to the superclass, and createTabContent supplies
 * no view.
 */
package com.obvovan.mfc.brimgvwr.filer;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.GuidanceActivity;
import com.obvovan.mfc.brimgvwr.ScanTipsDialog;

public class FilerActivity extends TabActivity implements TabHost.TabContentFactory, BrEnvironment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int PH_PRINT_DONE = 1;
    private static final int PH_GUIDANCE_DONE = 2;

    static final String SHARED_PREF_KEY_SELECTED_TAB = "SelectedTab";

    String[] szTabTags = null;
    int nTabNumber = 2;
    String[] szTabLabels = null;
    int nLabelNumber = 2;
    
    TabHost mthost = null;
    TabHost.TabSpec mtSpecBook = null;
    TabHost.TabSpec mtSpecDoc = null;

    static final int mnTEXTSIZE = 18;

    TextView mtbookText = null;
    TextView mtdocText = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before any content is set, so this comes before
        // onCreateContinue, where content would be built.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        onCreateContinue();
    }

    
    public void onCreateContinue() {
    }


    private void showTipsDialog() {
        new ScanTipsDialog(this, new ScanTipsDialog.Callback() {

            @Override
            public void onClickAgree() {
                    Intent _intent = new Intent(FilerActivity.this,
                            GuidanceActivity.class);
                    // The result comes back to onActivityResult with PH_GUIDANCE_DONE as the
                    // request code.
                    startActivityForResult(_intent, PH_GUIDANCE_DONE);
            }

            @Override
            public void onClickCancel() {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read, so the tips dialog reopens however the guidance screen
        // ended.
        switch (requestCode) {
        case PH_PRINT_DONE:
            break;
        case PH_GUIDANCE_DONE:
            showTipsDialog();
            break;
        default:
            break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View createTabContent(String tag) {

        return null;
    }
}
