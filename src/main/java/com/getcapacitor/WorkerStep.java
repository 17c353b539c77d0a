/*
 * Turns a caller's request to store a password into an origin and a display label, then hands them
 * with the credential to the activity's UI thread as ActionRunnable kind 3. Only kind 2 is
 * handled, and other kinds do nothing.
 */
package com.getcapacitor;

import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.provider.CallingAppInfo;

import android.content.pm.PackageManager;

import app.auth.ThrowingRunnable;
import app.origin.OriginInfo;
import app.passkey.PasskeyUtils;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

/**
 * Worker steps chosen by kind. Kind 2: a password a caller asks to create is stored for the caller's
 * site (a privileged browser's origin) or app ("androidapp://" + package), named after the site's host
 * or the app's label; it is saved after the unlock check (com.getcapacitor.ActionRunnable kind 3).
 */
public final class WorkerStep implements ThrowingRunnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    /**
     * For kind 2, owner must be the activity, first the CallingAppInfo and second the
     * CreatePasswordRequest.
     */
    public WorkerStep(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 2: {
                PassCredentialActivity activity = (PassCredentialActivity) this.owner;
                CreatePasswordRequest credential = (CreatePasswordRequest) this.second;
                OriginInfo caller = PasskeyUtils.loadOriginInfo(activity, (CallingAppInfo) this.first, true);
                String origin;
                String label;
                // Privileged callers keep the origin and host reported by loadOriginInfo. Other
                // callers are identified by package.
                if (caller.privileged) {
                    origin = caller.origin;
                    label = caller.host;
                } else {
                    origin = "androidapp://" + caller.packageName;
                    // The app's label, or its package name when the label can't be read.
                    label = caller.packageName;
                    try {
                        PackageManager pm = activity.getPackageManager();
                        label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(caller.packageName, 0)));
                    } catch (PackageManager.NameNotFoundException e) {
                        // keep the package name
                    }
                }
                // origin is statically a String, so Java chooses the ActionRunnable overload that
                // stores its second argument in tag, which is where kind 3 reads the origin.
                activity.runOnUiThread(new ActionRunnable(activity, origin, credential, label, 3));
                break;
            }
        }
    }
}
