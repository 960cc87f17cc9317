/*
 * Stand-in for the zxing Android client's result handler: the scanned result and the screen it
 * belongs to.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;

public class ResultHandler {

    private final Activity activity;
    private final Result result;

    ResultHandler(Activity activity, Result result) {
        this.activity = activity;
        this.result = result;
    }
}
