/*
 * A screen that shows the viewer_driver layout. On a button click it shows a short toast, lists
 * the entries of a fixed scan directory, and then starts ImageViewerActivity.
 */
package com.obvovan.mfc.brimgvwr.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obvovan.mfc.brimgvwr.BrEnvironment;
import com.obvovan.mfc.brimgvwr.R;
import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;

import java.io.File;

public class ImageViewerDriverActivity extends MaskedActivity implements BrEnvironment {

    /**
     * An absolute path on external storage, read each time onClickButton runs.
     */
    String mImagePath = "/sdcard/Brother/Scan";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_driver);
	}

    /**
     * The public (View) signature is the form an android:onClick attribute in a layout needs to
     * bind to.
     */
    public void onClickButton(View view) {
        Toast.makeText(this, "Clicked", Toast.LENGTH_SHORT).show();

        // Scan file list
        File dir = new File(mImagePath);
        File[] files = dir.listFiles();

        // listFiles() returns null when the directory is missing or unreadable
        if (files != null) {
            for(File file : files) {
                if(file.isDirectory()) {
                }

            }
        }
        // This runs outside the null check, so the viewer starts even when the directory is
        // missing or unreadable.
        Intent intent = new Intent(this, ImageViewerActivity.class);
        startActivity(intent);
    }

}
