package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.emoji2.text.FontRequestEmojiCompatConfig.FontProviderHelper;
import androidx.emoji2.text.MetadataRepo;
import androidx.fragment.app.FragmentManagerStandIn;
import androidx.fragment.app.FragmentStateManagerOperationStandIn;

import app.support.NotificationUtils;

import com.ixvoro.pass.R;

import compat.LifecycleHook;
import compat.RecreateCompat;

import datatransport.SynchronizationGuard;
import datatransport.WorkInitializer;

import graphics.TypefaceCompat;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import kotlin.jvm.internal.Intrinsics;

import messaging.IntentTask;

import misc.Placeholder;

import prefs.PrefsJoinState;

import results.ResultCallback;

import tasks.DelayedTask;

import tracing.TraceSupport;

import typeface.FontUtil;
import typeface.TypefaceCompatBaseImpl;

/**
 * Runs one of several unrelated actions chosen by kind; payload is cast to the type that case
 * expects, so pairing a kind with the wrong payload fails with ClassCastException only when run.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;

    public final Object payload;

    /** Set only by the kind-3 constructor. */
    private FragmentStateManagerOperationStandIn operation;

    public DispatchRunnable(final int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ViewDrawExecutor exec = (ViewDrawExecutor) this.payload;
                Runnable pendingRunnable = exec.pendingRunnable;
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    // Cleared only after the run, so a later pass finds nothing to run again.
                    exec.pendingRunnable = null;
                }
                return;
            }
            case 1: {
                ComponentActivityLambda.invoke((ComponentActivityLambda) this.payload);
                return;
            }
            case 2: {
                androidx.emoji2.text.FontRequestMetadataLoaderStandIn loader = (androidx.emoji2.text.FontRequestMetadataLoaderStandIn) this.payload;
                // Nothing to report to when no callback is set, so the load is skipped; the check
                // is made under the loader lock.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontInfo fontInfo = loader.retrieveFontInfo();
                    int resultCode = fontInfo.getResultCode();
                    if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized (loader.lock) {
                        }
                    }

                    // Every status other than OK, including an unavailable font, becomes this
                    // exception, which the catch below reports through onError.
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    MetadataRepo emojiResult;
                    try {
                        int traceLevel = TraceSupport.flag;
                        // Each beginSection is closed by an endSection in a finally, so the trace
                        // sections stay balanced even when building fails.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");

                        FontProviderHelper fontProviderHelper = loader.fontProviderHelper;
                        Context context = loader.context;
                        // Used only to throw NullPointerException at once if fontProviderHelper is null.
                        fontProviderHelper.getClass();
                        FontInfo[] fontInfos = {fontInfo};
                        TypefaceCompatBaseImpl implementation = TypefaceCompat.implementation;
                        Trace.beginSection(FontUtil.traceName("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = implementation.createFromFontInfo(context, fontInfos, 0);
                        } finally {
                            Trace.endSection();
                        }

                        MappedByteBuffer byteBuffer = FontUtil.mapFile(loader.context, fontInfo.getUri());
                        // A missing mapping or typeface is turned into an exception so it is
                        // reported through onError like any other failure.
                        if (byteBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            emojiResult = MetadataRepo.create(typeface, byteBuffer);
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    // The callback is read again under lock; if it has become null the built result
                    // is dropped.
                    synchronized (loader.lock) {
                        NotificationUtils loadCallback = loader.callback;
                        if (loadCallback != null) {
                            loadCallback.onResult(emojiResult);
                        }
                    }

                    // cleanUp() runs after success and after failure alike.
                    loader.cleanUp();
                } catch (Throwable tr) {
                    synchronized (loader.lock) {
                        NotificationUtils localLoadCallback = loader.callback;
                        if (localLoadCallback != null) {
                            localLoadCallback.onError(tr);
                        }
                    }

                    loader.cleanUp();
                }
                return;
            }
            case 3: {
                androidx.fragment.app.SpecialEffectsControllerStandIn controller = (androidx.fragment.app.SpecialEffectsControllerStandIn) this.payload;
                Intrinsics.checkNotNullParameter(controller, "this$0");
                Intrinsics.checkNotNullParameter(this.operation, "$operation");
                controller.onOperationComplete(this.operation);
                return;
            }
            case 4: {
                FragmentManagerStandIn manager = (FragmentManagerStandIn) this.payload;
                Iterator iterator = manager.backStackChangeListeners.iterator();
                // any registered element cannot be of the expected type
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                    throw new ClassCastException();
                }
                return;
            }
            case 5: {
                androidx.lifecycle.ProcessLifecycleOwnerStandIn owner = (androidx.lifecycle.ProcessLifecycleOwnerStandIn) this.payload;
                androidx.lifecycle.LifecycleRegistry registry = owner.registry;
                // With resumedCounter at zero the pause is recorded in pauseSent and sent. ON_STOP needs startedCounter at zero and
                // a recorded pause, so a stop never goes out before its pause.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }

                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }
            case 9: {
                CompletableFuture<Void> done = (CompletableFuture<Void>) this.payload;
                // removeAllCookies works asynchronously; done is passed to the callback it
                // invokes.
                CookieManager.getInstance().removeAllCookies(new com.getcapacitor.plugin.CookieWipeCallback(2, done));
                return;
            }
            case 10: {
                PrefsJoinState joinState = (PrefsJoinState) this.payload;
                // The deque stays locked while it is joined, so other code that locks it cannot
                // change it mid-iteration.
                synchronized ((ArrayDeque) joinState.values) {
                    SharedPreferences.Editor editor = ((SharedPreferences) joinState.prefs).edit();
                    String key = (String) joinState.key;
                    StringBuilder builder = new StringBuilder();
                    Iterator iterator = ((ArrayDeque<String>) joinState.values).iterator();

                    while (iterator.hasNext()) {
                        // Each value is followed by the separator, including the last one. Values
                        // "a","b" with "," store "a,b,", and an empty deque stores "".
                        builder.append((String) iterator.next()).append((String) joinState.separator);
                    }

                    // commit() writes synchronously on this thread.
                    editor.putString(key, builder.toString()).commit();
                    return;
                }
            }
            case 11: {
                IntentTask task = (IntentTask) this.payload;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + task.intent.getAction() + " finishing.");
                // Completing the source with null lets whatever waits on it go on after the
                // timeout.
                task.source.complete(null);
                return;
            }
            case 12: {
                View view = (View) this.payload;
                InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(view, 0);
                return;
            }
            case 13: {
                // The autofill service that saved the login.
                Context service = (Context) this.payload;
                // Used only to throw NullPointerException if service is null.
                service.getClass();
                Toast.makeText(service, R.string.pass_saved, Toast.LENGTH_SHORT).show();
                return;
            }
            case 15: {
                WorkInitializer initializer = (WorkInitializer) this.payload;
                SynchronizationGuard guard = (SynchronizationGuard) initializer.guard;
                com.capacitorjs.plugins.pushnotifications.SharedCallback task =
                        new com.capacitorjs.plugins.pushnotifications.SharedCallback(12, initializer);
                ((SynchronizationGuard) guard).runCriticalSection(task);
                return;
            }
            case 18: {
                ResultCallback callback = (ResultCallback) this.payload;
                // A null callback is allowed and nothing is delivered.
                if (callback != null) {
                    callback.deliver(null);
                }

                return;
            }
            case 19: {
                Activity activity = (Activity) this.payload;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    Handler handler = RecreateCompat.handler;
                    Method transactMethod = RecreateCompat.transactMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 the plain recreate() is used.
                    if (sdk >= 28) {
                        activity.recreate();
                    } else if ((sdk != 26 && sdk != 27 || transactMethod != null)
                            && (RecreateCompat.clientField != null || RecreateCompat.instanceField != null)) {
                        // falls back to a plain recreate when the reflective path is unavailable or fails
                        boolean recreated = false;
                        // A null token or record, or any throwable, leaves recreated false and
                        // ends in a plain recreate below.
                        try {
                            Object token = RecreateCompat.tokenField.get(activity);
                            if (token != null) {
                                Object record = RecreateCompat.recordField.get(activity);
                                if (record != null) {
                                    Application application = activity.getApplication();
                                    LifecycleHook hook = new LifecycleHook(activity);
                                    // The hook is registered and the first task is posted before
                                    // the recreate runs, so both are in place when it happens.
                                    application.registerActivityLifecycleCallbacks(hook);
                                    handler.post(new DelayedTask(22, hook, token, false));
                                    try {
                                        if (sdk == 26 || sdk == 27) {
                                            Integer configChanges = 0;
                                            Boolean no = Boolean.FALSE;
                                            // On API 26 and 27 the recreate goes through
                                            // transactMethod on the record, with config changes 0
                                            // and every flag false.
                                            transactMethod.invoke(record, token, null, null, configChanges, no, null, null, no, no);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        // Posted in a finally, so it is queued even when the
                                        // invoke throws.
                                        handler.post(new DelayedTask(23, application, hook, false));
                                    }
                                    recreated = true;
                                }
                            }
                        } catch (Throwable ignored) {
                            recreated = false;
                        }

                        if (!recreated) {
                            activity.recreate();
                        }
                    } else {
                        activity.recreate();
                    }
                }
                return;
            }
            default: {
                Placeholder placeholder = (Placeholder) this.payload;
                // Used only to throw NullPointerException if payload is null.
                placeholder.getClass();
                return;
            }
        }
    }

    /**
     * Always builds a kind-3 task, which hands operation to controller.
     */
    public DispatchRunnable(final androidx.fragment.app.SpecialEffectsControllerStandIn controller, final FragmentStateManagerOperationStandIn operation) {
        this.kind = 3;
        this.payload = controller;
        this.operation = operation;
    }
}
