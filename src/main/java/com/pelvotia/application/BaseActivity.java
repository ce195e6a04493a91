/*
 * Adds a runtime-permission helper for subclass screens, so every permission request takes the
 * same rationale-or-ask path and reports back through the platform's onRequestPermissionsResult
 * with the caller's request code.
 */
package com.pelvotia.application;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. Runtime permission requests go through here.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the rationale first when the system says it should be shown, and requests the
     * permission from its OK. Otherwise requests at once. The result arrives in
     * onRequestPermissionsResult with requestCode.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // The check is true when the permission was asked before and refused without "don't ask
        // again", so the rationale only shows on a repeat request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request fires only from OK, so dismissing the dialog another way
                            // requests nothing, and no result callback arrives for that
                            // requestCode.
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            // The activity passes itself, so the result comes back to this same screen.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
