/*
 * Stand-in for the zxing Android client's format parser: the SCAN intent's SCAN_FORMATS, a
 * comma-separated list of BarcodeFormat names, or null for every format.
 */
package com.google.zxing.client.android;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

public final class DecodeFormatManager {

    private DecodeFormatManager() {
    }

    public static Vector<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String formats = intent.getStringExtra("SCAN_FORMATS");
        if (formats == null)
            return null;
        Vector<BarcodeFormat> result = new Vector<BarcodeFormat>();
        for (String format : formats.split(","))
            result.add(BarcodeFormat.valueOf(format.trim()));
        return result;
    }
}
