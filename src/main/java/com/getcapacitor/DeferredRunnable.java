/*
 * Runs one of four deferred actions chosen by mode: passing four strings to a message handler's
 * plugin manager, answering an autofill fill request, saving a login and then posting a follow-up
 * to the main thread, and, for any other mode, running a block under an optional trace section and
 * publishing its outcome. The autofill, login and block cases each catch the failure of their main
 * call and report it in their own way instead of letting it leave run.
 */
package com.getcapacitor;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.service.autofill.FillCallback;
import android.util.Log;

import auth.ResponseUtils;
import app.auth.LocalVault;

import autofill.session.AutofillSession;

import kotlin.jvm.functions.Function0;

import cloud.ixvoro.mobile.pass.PassAutofillService;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

import androidx.tracing.Trace;

import androidx.work.Operation;

import java.util.ArrayList;

/**
 * Runs one of several deferred actions chosen by mode. The four data fields are untyped, and each
 * case casts them to the types it expects, so the constructor arguments must match the mode.
 */
public final class DeferredRunnable implements Runnable {
    /**
     * Selects the case in run. Values other than 0, 1 and 2 run the traced-block case.
     */
    public final int mode;
    public final Object target;

    public final Object data1;
    public final Object data2;
    public final Object data3;
    public final Object data4;

    public DeferredRunnable(Object target, Object d1, Object d2, Object d3, Object d4, int mode) {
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
                MessageHandlerStandIn receiver = (MessageHandlerStandIn) target;
                // The strings are passed to exec in field order, d1 to d4, with no checks of their
                // own.
                receiver.cordovaPluginManager.exec((String) d1, (String) d2, (String) d3, (String) d4);
                break;
            case 1:
                // Fill request: target is the service, d1 the cancellation signal, d2 the
                // callback, d3 the session and d4 the field list.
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
                    // respondEmpty answers the callback in place of the response that failed to
                    // build or be delivered.
                    ResponseUtils.respondEmpty(fillCallback);
                }
                break;
            case 2:
                // Login save: d1 is the name, d2 the username, d3 the password and d4 the origin.
                PassAutofillService service = (PassAutofillService) target;
                String name = (String) d1;
                String username = (String) d2;
                String password = (String) d3;
                String origin = (String) d4;
                try {
                    // The arguments are reordered for savePasswordItem as origin, username,
                    // password, name.
                    LocalVault.savePasswordItem(service, origin, username, password, name);
                    // The main-thread post happens only after saveLogin returns without throwing.
                    new Handler(Looper.getMainLooper()).post(new androidx.activity.DispatchRunnable(13, service));
                } catch (Exception e2) {
                    // A failed save is logged and swallowed, and nothing is posted to the main
                    // thread.
                    Log.w("NimbusKey", "login not saved: " + e2.getClass().getSimpleName());
                }
                break;
            default:
                // Traced block: d1 is the section label, d2 the block, d3 the live state and d4
                // the future's completer.
                String label = (String) d1;
                Function0 block = (Function0) d2;
                MutableLiveData liveState = (MutableLiveData) d3;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) d4;
                // The flag is read once, so beginSection and endSection stay paired even if
                // tracing is toggled while the block runs.
                boolean tracing = Trace.isEnabled();
                try {
                    if (tracing) {
                        Trace.beginSection(label);
                    }
                    // Runs the block and reports its outcome to both the live state and the future.
                    try {
                        block.invoke();
                        Operation.State.SUCCESS success = Operation.SUCCESS;
                        // postValue may be called from any thread, and the same SUCCESS value then
                        // completes the future.
                        liveState.postValue(success);
                        completer.set(success);
                    } catch (Throwable th) {
                        liveState.postValue(new Operation.State.FAILURE(th));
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
