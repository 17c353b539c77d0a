/*
 * Bridges a ValueCallback to a future. With kind 2, any answer completes the future with null,
 * whatever the Boolean reports, so the waiting code resumes once the cookie call has answered.
 * Other kinds do nothing.
 */
package com.getcapacitor.plugin;

import android.webkit.ValueCallback;

import java.util.concurrent.CompletableFuture;

/**
 * Callbacks chosen by kind. Kind 2 ends a cookie wipe: it completes the future that
 * WebSessionSync waits on once removeAllCookies has run.
 */
public final class CookieWipeCallback implements ValueCallback<Boolean> {
    public final int kind;
    public final CompletableFuture future;

    public CookieWipeCallback(int kind, CompletableFuture future) {
        this.kind = kind;
        this.future = future;
    }

    @Override
    public final void onReceiveValue(Boolean removed) {
        switch (this.kind) {
            case 2:
                this.future.complete(null);
                return;
        }
    }
}
