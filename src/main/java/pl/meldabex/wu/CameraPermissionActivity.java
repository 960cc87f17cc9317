/*
 * Base activity that asks for the camera permission and hands control to subclasses through
 * onCameraPermissionGranted when a request is granted. Subclasses call checkPermission and, when
 * it returns false, requestCameraPermission. A denial on Android M or later shows a dialog that
 * either asks again or finishes the activity.
 */
package pl.meldabex.wu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public abstract class CameraPermissionActivity extends Activity {

    /**
     * Identifies this class's request in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    protected boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(CameraPermissionActivity.this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestCameraPermission() {
       ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    onCameraPermissionGranted();
                }
                else
                {
                    // Below M nothing happens after a denial, and no dialog is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (!checkPermission())
                        {
                            showCameraAlert();
                        }
                    }
                }
            }
                break;
        }

    }

    /**
     * OK requests the permission again, which can lead back here on another denial; Cancel
     * finishes the activity.
     */
    private void showCameraAlert(){
        new AlertDialog.Builder(CameraPermissionActivity.this)
                .setMessage("You need to allow access permissions")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestCameraPermission();

                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();

    }

    /**
     * Implemented by subclasses to start using the camera; this class calls it only after a
     * reported grant.
     */
    abstract void onCameraPermissionGranted();

}
