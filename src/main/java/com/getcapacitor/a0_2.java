package com.getcapacitor;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.service.autofill.FillCallback;
import android.util.Log;

import auth.FillCallbacks;
import auth.LoginStore;

import autofill.session.AutofillSession;

import callbacks.Block;

import cloud.ixvoro.mobile.pass.PassAutofillService;

import futures.FutureCompleter;

import tracing.TraceUtil;

import work.OperationFailed;
import work.OperationState;
import work.OperationTracker;

import java.util.ArrayList;

/**
 * Runs one of several deferred actions chosen by mode. The four data fields are untyped, and each
 * case casts them to the types it expects, so the constructor arguments must match the mode.
 */
public final class a0_2 implements Runnable {
    public final int mode;
    public final Object target;

    public final Object data1;
    public final Object data2;
    public final Object data3;
    public final Object data4;

    public a0_2(Object target, Object d1, Object d2, Object d3, Object d4, int mode) {
        this.mode = mode;
        this.target = target;
        this.data1 = d1;
        this.data2 = d2;
        this.data3 = d3;
        this.data4 = d4;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object target = this.target;
        Object d1 = this.data1;
        Object d2 = this.data2;
        Object d3 = this.data3;
        Object d4 = this.data4;
        switch (mode) {
            case 0:
                b0_2 receiver = (b0_2) target;
                receiver.c.a((String) d1, (String) d2, (String) d3, (String) d4);
                break;
            case 1:
                PassAutofillService passAutofillService = (PassAutofillService) target;
                CancellationSignal cancellationSignal = (CancellationSignal) d1;
                FillCallback fillCallback = (FillCallback) d2;
                AutofillSession session = (AutofillSession) d3;
                ArrayList fieldList = (ArrayList) d4;
                // A request cancelled before this runs gets no reply at all: neither onSuccess nor
                // replyFailure is called.
                if (cancellationSignal.isCanceled())
                    break;
                try {
                    android.service.autofill.FillResponse build = passAutofillService.buildFillResponse(session,
                            fieldList);
                    fillCallback.onSuccess(build);
                } catch (Exception e) {
                    // Only the exception class name is logged, so the message text does not reach
                    // the log. The callback still always gets a failure reply.
                    Log.w("NimbusKey", "fill request failed: " + e.getClass().getSimpleName());
                    FillCallbacks.replyFailure(fillCallback);
                }
                break;
            case 2:
                PassAutofillService passAutofillService2 = (PassAutofillService) target;
                String str = (String) d1;
                String str2 = (String) d2;
                String str3 = (String) d3;
                String str4 = (String) d4;
                try {
                    LoginStore.saveLogin(passAutofillService2, str, str2, str3, str4);
                    // The main-thread post happens only after saveLogin returns without throwing.
                    new Handler(Looper.getMainLooper()).post(new androidx.activity.n_2(13, passAutofillService2));
                } catch (Exception e2) {
                    // A failed save is logged and swallowed, and nothing is posted to the main
                    // thread.
                    Log.w("NimbusKey", "login not saved: " + e2.getClass().getSimpleName());
                }
                break;
            default:
                String label = (String) d1;
                Block block = (Block) d2;
                androidx.lifecycle.z_2 liveState = (androidx.lifecycle.z_2) d3;
                FutureCompleter completer = (FutureCompleter) d4;
                // The flag is read once, so beginSection and endSection stay paired even if
                // tracing is toggled while the block runs.
                boolean tracing = TraceUtil.isEnabled();
                try {
                    if (tracing) {
                        Trace.beginSection(TraceUtil.sectionName(label));
                    }
                    // Runs the block and reports its outcome to both the live state and the future.
                    try {
                        block.invoke();
                        OperationState success = OperationTracker.SUCCESS;
                        liveState.f(success);
                        completer.set(success);
                    } catch (Throwable th) {
                        liveState.f(new OperationFailed(th));
                        completer.setException(th);
                    }
                } finally {
                    if (tracing) {
                        Trace.endSection();
                    }
                }
                break;
        }
    }
}
