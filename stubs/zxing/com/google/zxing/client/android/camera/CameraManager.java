/*
 * Stand-in for the zxing Android client's camera manager (com.google.zxing.client.android is
 * served by no registry). The camera is a device: this one takes its picture from the image file
 * that the system property wu.camera.picture names.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class CameraManager {

    private static CameraManager cameraManager;

    private File camera;
    private int framingWidth;
    private int framingHeight;

    public static void init(Context context) {
        if (cameraManager == null)
            cameraManager = new CameraManager();
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** The open camera (its picture's file), or null while the driver is closed. */
    public File getCamera() {
        return camera;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        String picture = System.getProperty("wu.camera.picture", "");
        if (!new File(picture).isFile())
            throw new IOException("No camera picture at '" + picture + "'");
        camera = new File(picture);
    }

    public void closeDriver() {
        camera = null;
    }

    public void setManualFramingRect(int width, int height) {
        framingWidth = width;
        framingHeight = height;
    }

    /** Takes a picture: the centre of the image, cut to the framing rectangle when one is set. */
    public Bitmap takePicture() {
        File file = camera;
        Bitmap picture = null;
        try {
            byte[] image = file == null ? null : Files.readAllBytes(file.toPath());
            picture = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IOException e) {
            // the camera sees nothing
        }
        if (picture == null || framingWidth <= 0 || framingWidth > picture.getWidth() || framingHeight > picture.getHeight())
            return picture;
        return Bitmap.createBitmap(picture, (picture.getWidth() - framingWidth) / 2, (picture.getHeight() - framingHeight) / 2, framingWidth, framingHeight);
    }
}
