/*
 * A callback interface that a preview view uses to report taps, long presses and page or file
 * flicks to its host.
 */
package com.obvovan.mfc.brimgvwr.viewer;

public interface PreviewZoomViewCallback {

    public void onClicked();

    public void onLongClicked();

    public void onPageFlicked();

    public void onNextFileFlicked();

    public void onPrevFileFlicked();

}
