package com.obvovan.mfc.brimgvwr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;

/**
 * Activity for splash.
 */
public class SplashActivity extends Activity {
    /**
     * Milliseconds the splash stays up before the document list opens.
     */
    protected final static int WAITFOR_SPLASH = 1000;
    /**
     * Upper bound in milliseconds that onDestroy waits for the splash thread to end.
     */
    protected final static int WAITFOR_THREADABORT = 10000;

    private Thread mThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        //EULA agreement
        boolean _agreeEula = BrEULADialog.IsEulaAgreed(this);

        if (_agreeEula) {
            onCreateContinue();
        } else {
            // The splash timer starts only from onClickAgree, so until the user agrees the
            // activity stays on the splash layout.
            new BrEULADialog(this,
                    new BrEULADialog.Callback() {
                        public void onClickAgree() {
                            onCreateContinue();
                        }
                    });
        }
    }

    public void onCreateContinue() {
        // (wait for start activity application)
        mThread = new Thread(new Runnable() {
            public void run() {
                waitsplash();
            }
        });
        mThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            if (mThread.isAlive()) {
                try {
                    // close thread
                    mThread.interrupt();
                    // The bounded join keeps onDestroy from blocking indefinitely. An interrupt of
                    // this thread while it waits is ignored.
                    mThread.join(WAITFOR_THREADABORT);
                } catch (InterruptedException e) {
                }
            }
            mThread = null;
        }
    }

    // (wait for start activity application)
    private void waitsplash() {
        try {
            Thread.sleep(WAITFOR_SPLASH); // 1000ms sleep
        } catch (InterruptedException e) {
            // This return does not skip navigation after a tap: the finally block still opens the
            // document list and finishes the splash. After back or a turn, which destroy the
            // splash, it opens nothing.
            return;
        } finally {
            // start the document list
            if (!isFinishing() && !isDestroyed()) {
                Intent _intent = new Intent(SplashActivity.this, ViewDocListActivity.class);
                startActivity(_intent);
                finish();
            }
        }
    }

    //**********************
    // OnClick events
    //**********************
    public void onClickDisplay(View v) {
        // A tap ends the wait early through the interrupt. Before agreement there is no thread, so
        // the tap does nothing.
        if (mThread != null) {
            mThread.interrupt();
        }
    }

}
