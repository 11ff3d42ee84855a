/*
 * Singleton that keeps the application context derived from whatever context init receives, so an
 * activity passed in is not the one kept.
 */
package com.welvimex.www.utils;

import android.content.Context;

/**
 * Keeps the application context for the SDK's files.
 */
public class FileController {
    private static final FileController fileControl = new FileController();
    private Context context;

    public static FileController getFileControl() {
        return fileControl;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
