/*
 * Runs one of seven deferred actions picked by kind: dispatching a plugin method through the
 * bridge, setting the system bar style, saving a file through the files plugin, saving a password
 * behind an unlock check, downloading, verifying and installing a store package, rescheduling a
 * work item on every scheduler, and, for any other kind, showing the splash view with a fade-in.
 * Each case casts the four untyped fields to the types it needs, so a mismatched construction
 * fails only when run executes, with a ClassCastException. The two constructors differ only in
 * parameter order, so the overload Java picks decides whether an argument lands in tag or extra.
 */
package com.getcapacitor;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.work.impl.WorkDatabase;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.ItemSaveStep;

import cloud.ixvoro.mobile.FilesPlugin;
import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import com.getcapacitor.plugin.SystemBars;

import androidx.credentials.CreatePasswordRequest;

import androidx.work.impl.Schedulers;
import androidx.work.impl.Scheduler;

import splash.SplashAnimatorListener;
import splash.SplashConfig;
import splash.SplashController;
import splash.SplashSettings;
import splash.SystemUiRunnable;

import app.ixvavex.StoreManager;
import app.ixvavex.StoreTask;

import androidx.work.Configuration;

import androidx.work.impl.model.WorkGenerationalId;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Deferred action chosen by kind. Both constructors store their arguments in the same order:
 * owner, extra, tag, arg.
 */
public final class ActionRunnable implements Runnable {
    public final Object arg;
    public final Object extra;
    /**
     * Selects the case in run. Any value outside 0 to 5 falls through to the splash case.
     */
    public final int kind;
    public final Object owner;

    public final Object tag;

    /**
     * Parameters run owner, extra, tag, arg. Java uses this overload when the second argument's
     * static type is not String.
     */
    public ActionRunnable(Object owner, Object extra, Object tag, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.tag = tag;
        this.arg = arg;
    }

    /**
     * Parameters run owner, tag, extra, arg. Java picks this overload whenever the second argument
     * is statically a String, because it is more specific, so that argument is stored in tag.
     */
    public ActionRunnable(Object owner, String tag, Object extra, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.tag = tag;
        this.extra = extra;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Plugin dispatch: owner is the bridge, extra the plugin handle, tag the method
                // name and arg the call.
                Bridge bridge = (Bridge) this.owner;
                PluginHandle handle = (PluginHandle) this.extra;
                String methodName = (String) this.tag;
                PluginCall call = (PluginCall) this.arg;
                try {
                    // The call is saved under its callback id only after invoke returns and only
                    // when it is kept alive. If invoke throws, nothing is stored.
                    handle.invoke(methodName, call);
                    if (call.isKeptAlive()) {
                        bridge.saveCall(call);
                    }
                } catch (PluginLoadException | InvalidPluginMethodException e) {
                    Logger.error("Unable to execute plugin method", e);
                } catch (Exception e2) {
                    Logger.error("Serious error executing plugin", e2);
                    throw new RuntimeException(e2);
                }
                break;
            case 1:
                ((SystemBars) this.owner).setStyle((PluginCall) this.arg);
                break;
            case 2:
                // Only forwards to the static save helper, passing tag before extra, so the two
                // String arguments must be stored in the fields the helper expects.
                FilesPlugin.invokeSave((FilesPlugin) this.owner, (String) this.tag, (String) this.extra, (PluginCall) this.arg);
                break;
            case 3:
                // Password save: tag is the origin, extra the credential request and arg the
                // display label.
                PassCredentialActivity passCredentialActivity = (PassCredentialActivity) this.owner;
                String origin = (String) this.tag;
                CreatePasswordRequest credential = (CreatePasswordRequest) this.extra;
                String label = (String) this.arg;
                // The save is not performed here. It is wrapped as a step and handed to
                // authenticateAndRun, which controls whether and when it runs.
                passCredentialActivity.authenticateAndRun(false, new ItemSaveStep(passCredentialActivity, origin, credential, label));
                break;
            case 4:
                // Store install: owner is the manager, extra the task, tag the download URL and
                // arg the expected SHA-256 digest as text.
                StoreManager storeManager = (StoreManager) this.owner;
                StoreTask storeTask = (StoreTask) this.extra;
                String url = (String) this.tag;
                // Lowercased with Locale.ROOT, so the result does not depend on the device locale
                // (for example, Turkish dotted and dotless i).
                String expectedSha256 = ((String) this.arg).toLowerCase(Locale.ROOT);
                // Path is cache/store/<packageName>.apk, so repeated tasks for one package reuse
                // the same file.
                File file = new File(new File(storeManager.context.getCacheDir(), "store"),
                        storeTask.packageName + ".apk");
                // The outer try exists for its finally, which deletes the file on every path,
                // including a throw from complete inside the catch.
                try {
                    try {
                        storeManager.download(storeTask, url, expectedSha256, file);
                        // Cancellation is checked only after the download returns. A cancelled
                        // task is reported as cancelled, never as failed.
                        if (storeTask.cancelled) {
                            storeManager.complete(storeTask, "cancelled", null);
                        } else {
                            // Each status is set and pushed to listeners before its step starts,
                            // so observers see verifying before validation and installing before
                            // installPackage.
                            storeTask.status = "verifying";
                            storeManager.notifyListeners(storeTask);
                            String validateUpdate = storeManager.validateUpdate(storeTask.packageName, file);
                            // A non-null result from validateUpdate is the failure reason and ends
                            // the task as failed. A null result lets installation go ahead.
                            if (validateUpdate != null) {
                                storeManager.complete(storeTask, "failed", validateUpdate);
                            } else {
                                storeTask.status = "installing";
                                storeManager.notifyListeners(storeTask);
                                // installPackage is the last step on this path, and this path does
                                // not call complete, unlike the cancelled and failed ones.
                                storeManager.installPackage(storeTask, file);
                            }
                        }
                    } catch (Exception e3) {
                        // Cancelled tasks get no message. Otherwise the exception message is used,
                        // or "download" when it is null.
                        storeManager.complete(storeTask, storeTask.cancelled ? "cancelled" : "failed", !storeTask.cancelled ? e3.getMessage() == null ? "download" : e3.getMessage() : null);
                    }
                    // The finally still runs after this break. installPackage must therefore be
                    // done with the file by the time it returns.
                    break;
                } finally {
                    // The downloaded package is never kept.
                    file.delete();
                }
            case 5:
                // Rescheduling: owner is the scheduler list, extra the generational work id, tag
                // the configuration and arg the work database.
                List list = (List) this.owner;
                WorkGenerationalId identity = (WorkGenerationalId) this.extra;
                Configuration config = (Configuration) this.tag;
                WorkDatabase workDatabase = (WorkDatabase) this.arg;
                // Every scheduler cancels the spec before rescheduling, so none keeps a stale copy
                // alongside the new one.
                for (Scheduler scheduler : (List<Scheduler>) list) {
                    scheduler.cancel(identity.getWorkSpecId());
                }
                // The same list is then given to Schedulers.schedule, which schedules eligible
                // work from the database through those schedulers.
                Schedulers.schedule(config, workDatabase, list);
                break;
            default:
                // Splash display: owner is the controller, extra the activity, tag the settings
                // and arg the listener attached to the splash fade-in.
                SplashController splash = (SplashController) this.owner;
                AppCompatActivity activity = (AppCompatActivity) this.extra;
                SplashSettings settings = (SplashSettings) this.tag;
                SplashAnimatorListener listener = (SplashAnimatorListener) this.arg;
                SplashConfig splashConfig = splash.config;
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // Window flags are copied from the activity.
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.flags = activity.getWindow().getAttributes().flags;
                // TRANSLUCENT lets the window show the alpha fade. Width and height keep the
                // MATCH_PARENT defaults of the no-argument LayoutParams constructor.
                layoutParams.format = PixelFormat.TRANSLUCENT;
                try {
                    splash.windowManager.addView(splash.splashView, layoutParams);
                } catch (IllegalStateException | IllegalArgumentException ignored) {
                    Logger.warn("Could not add splash view");
                    // If the splash view cannot be added, nothing else happens and the animator
                    // listener is never attached.
                    break;
                }
                // Immersive takes precedence: when both immersive and fullScreen are set, only
                // this branch runs. SystemUiRunnable gets mode 0 here and mode 1 in the fullScreen
                // branch.
                if (splashConfig.immersive) {
                    // From API 30 the system bars are handled on the UI thread by
                    // SystemUiRunnable. Older versions use setSystemUiVisibility flags.
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new SystemUiRunnable(splash, activity, 0));
                    } else {
                        splash.splashView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                } else if (splashConfig.fullScreen) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.runOnUiThread(new SystemUiRunnable(splash, activity, 1));
                    } else {
                        splash.splashView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
                // Alpha is set to 0 before the view becomes visible, so the fade starts from
                // transparent.
                splash.splashView.setAlpha(0.0f);
                // The duration comes from settings.fadeInDuration in milliseconds. Only this
                // animation carries the listener; the progress fade below has none.
                splash.splashView.animate().alpha(1.0f).setInterpolator(new LinearInterpolator()).setDuration(settings.fadeInDuration.intValue()).setListener(listener).start();
                splash.splashView.setVisibility(View.VISIBLE);
                View progressView = splash.progressView;
                if (progressView != null) {
                    // Hidden before it is re-added, so it shows only once the fade below starts.
                    progressView.setVisibility(View.INVISIBLE);
                    // The progress view is removed first if it is already attached, since adding a
                    // view that already has a parent throws.
                    if (splash.progressView.getParent() != null) {
                        splash.windowManager.removeView(splash.progressView);
                    }
                    // The same params object is reused after the splash view
                    // was added with full size.
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    // Gravity, flags and format are inherited from the splash params, so the
                    // wrap-content progress view is centered over the splash.
                    splash.windowManager.addView(splash.progressView, layoutParams);
                    // The progress view stays in the window but invisible when showProgress is
                    // false.
                    if (splashConfig.showProgress) {
                        splash.progressView.setAlpha(0.0f);
                        // Uses the same fade duration as the splash view, so both reach full
                        // opacity at about the same time.
                        splash.progressView.animate().alpha(1.0f).setInterpolator(new LinearInterpolator()).setDuration(settings.fadeInDuration.intValue()).start();
                        splash.progressView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
