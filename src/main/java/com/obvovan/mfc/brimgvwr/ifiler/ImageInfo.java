package com.obvovan.mfc.brimgvwr.ifiler;

import android.net.Uri;

import java.io.File;
import java.util.Comparator;

/**
 * Provides a set of information about a single page.
 * This contains the information of one image file.
 */
public class ImageInfo {

    final File file;

    final long origId;

    /**
     * Written by the code that creates the instance, so it is not final.
     */
    long timestamp;

    final String mimeType;

    File cacheFile = null;

    /**
     * origId is the 1-based page number when created by ImageFilerActivity.scan.
     */
    public ImageInfo(long origId_, File file_, long timestamp_, String mimeType_) {
        origId = origId_;
        file = file_;
        timestamp = timestamp_;
        mimeType = mimeType_;
    }

    public Uri getImageUri() {
        return Uri.fromFile(file);
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class DataComparator implements Comparator<ImageInfo> {
        @Override
        public int compare(ImageInfo o1, ImageInfo o2) {

            // Null or identical objects compare as equal.
            if (o1 == null || o2 == null || o1 == o2) {
                return 0;
            }

            // Sorts newest timestamp first; equal timestamps compare as equal.
            return Long.compare(o2.timestamp, o1.timestamp);
        }
    }
}
