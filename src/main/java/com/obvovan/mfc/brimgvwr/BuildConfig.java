package com.obvovan.mfc.brimgvwr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
