/*
 * Forwards a dialog cancel to the owner's cancel method when kind is 1, and other kinds ignore the
 * event. The owner is cast only in that case, so its type matters only for kind 1.
 */
package com.getcapacitor;

import android.content.DialogInterface;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

/** Dialog cancel listeners, by kind: 1 is the unlock picker dismissed with back or outside. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    public DialogCancelListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 1:
                ((PassUnlockActivity) owner).cancel();
                break;
        }
    }
}
