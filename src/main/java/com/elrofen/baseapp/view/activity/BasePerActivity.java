/*
 * Checks and requests three permission groups: location, phone state, and external storage read
 * and write. Each request's answer goes to an empty protected hook that subclasses override. A
 * caller first asks a has...Permission method and calls the matching request method when it
 * returns false. The answer then arrives in onRequestPermissionsResult, which tells the requests
 * apart by their private request codes. On Android 13 and later the storage pair counts as already
 * granted, and requesting it calls ensureROWPermission at once without any system prompt.
 */
package com.elrofen.baseapp.view.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * A screen that asks for runtime permissions and reports the answers through its hooks.
 */
public abstract class BasePerActivity extends BaseActivity {
    /**
     * These codes tie each answer in onRequestPermissionsResult back to its request, so they must
     * stay distinct from each other.
     */
    private static final int CODE_LOCATION = 101;
    private static final int CODE_READ_PHONE_STATE = 102;
    private static final int CODE_ROW = 103;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] ROW = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True only when every listed permission is granted, and the first refusal ends the loop. An
     * empty array gives true.
     */
    private boolean hasAll(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasLocationPermission() {
        return hasAll(LOCATION);
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, LOCATION, CODE_LOCATION);
    }

    public boolean hasReadPhoneStatePermission() {
        return hasAll(new String[]{Manifest.permission.READ_PHONE_STATE});
    }

    public void requestReadPhoneStatePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                CODE_READ_PHONE_STATE);
    }

    public boolean hasWriteOrReadPermission() {
        // From Android 13 these two are never granted to apps; the app's own folders need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return hasAll(ROW);
    }

    public void requestSysWORPermission() {
        // No system dialog appears here. The grant hook runs right away, which matches
        // hasWriteOrReadPermission returning true on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ensureROWPermission();
            return;
        }
        ActivityCompat.requestPermissions(this, ROW, CODE_ROW);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which a cancelled request produces, counts as not granted.
        boolean granted = grantResults.length > 0;
        // One refused permission without a rationale is enough to turn this false. For example,
        // read refused for good and write refused normally gives false.
        boolean askAgain = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // No rationale after a refusal means "don't ask again": only the settings can grant it.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    askAgain = false;
                }
            }
        }
        // A refused location request calls no hook, so a subclass learns of it only by checking
        // again. A request code not listed here is handled by super alone.
        if (requestCode == CODE_LOCATION) {
            if (granted) {
                ensureLocationPermission();
            }
        } else if (requestCode == CODE_READ_PHONE_STATE) {
            if (granted) {
                ensureReadPhoneStatePermission();
            } else {
                refuseReadPhoneStatePermission();
            }
        } else if (requestCode == CODE_ROW) {
            // A storage refusal has two outcomes. A permanent refusal calls the settings-dialog
            // hook, and a plain refusal calls refuseROWPermission.
            if (granted) {
                ensureROWPermission();
            } else if (!askAgain) {
                showRequestROWPermissionDialog();
            } else {
                refuseROWPermission();
            }
        }
    }

    /**
     * These hooks do nothing here, and subclasses override the ones they need.
     * requestSysWORPermission also calls ensureROWPermission directly on Android 13 and later.
     */
    protected void ensureLocationPermission() {
    }

    protected void ensureROWPermission() {
    }

    protected void refuseROWPermission() {
    }

    protected void showRequestROWPermissionDialog() {
    }

    protected void ensureReadPhoneStatePermission() {
    }

    protected void refuseReadPhoneStatePermission() {
    }
}
