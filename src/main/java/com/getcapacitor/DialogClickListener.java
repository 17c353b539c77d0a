/*
 * Forwards any button click to the owner's cancel method when kind is 1, whatever button was
 * pressed, since which is not read. Other kinds ignore the click.
 */
package com.getcapacitor;

import android.content.DialogInterface;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

/** Dialog button listeners, by kind: 1 is the unlock picker's cancel button. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    public DialogClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                ((PassUnlockActivity) owner).cancel();
                break;
        }
    }
}
