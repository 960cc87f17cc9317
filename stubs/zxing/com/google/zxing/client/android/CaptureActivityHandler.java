/*
 * Stand-in for the zxing Android client's capture handler: takes a picture with the stand-in
 * camera, decodes it with zxing core off the main thread and hands the result to the screen, as
 * the real client does after a scan. R.id.restart_preview takes and decodes a new picture.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import pl.meldabex.wu.GameQRCodeCaptureActivity;
import pl.meldabex.wu.R;

public final class CaptureActivityHandler extends Handler {

    private final GameQRCodeCaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private Thread decodeThread;
    private volatile boolean running = true;

    public CaptureActivityHandler(GameQRCodeCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty())
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null)
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        reader.setHints(hints);
        decode();
    }

    @Override
    public void handleMessage(Message message) {
        // Only restart_preview is handled in this stub. The zxing client's handler also acts on
        // decode_succeeded and decode_failed messages from its decode thread, and after a failure
        // it requests a new preview frame. Here a picture without a code starts no new decode
        // until restart_preview arrives.
        if (message.what == R.id.restart_preview)
            decode();
    }

    public void quitSynchronously() {
        running = false;
        if (decodeThread != null) {
            try {
                decodeThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        removeCallbacksAndMessages(null);
    }

    private void decode() {
        final Bitmap picture = CameraManager.get().takePicture();
        if (picture == null)
            return;
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int width = picture.getWidth(), height = picture.getHeight();
                int[] pixels = new int[width * height];
                picture.getPixels(pixels, 0, width, 0, 0, width, height);
                try {
                    final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (running)
                                activity.handleDecode(result, picture);
                        }
                    });
                } catch (NotFoundException e) {
                    // no code in this picture: the preview goes on
                }
            }
        });
        decodeThread.start();
    }
}
