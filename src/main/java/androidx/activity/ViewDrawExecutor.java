package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one runnable until the next draw of the decor view. It stops listening once the reporter
 * flags a report, or after 10 seconds with nothing pending.
 */
public final class ViewDrawExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final ComponentActivity activity;

    public final long deadlineMillis;

    public Runnable pendingRunnable;

    public boolean listenerRegistered;

    public ViewDrawExecutor(final ComponentActivity activity) {
        this.activity = activity;
        // Uptime-based, so deep sleep does not count. Built at 5000 ms, the deadline is 15000 ms.
        this.deadlineMillis = SystemClock.uptimeMillis() + 10000L;
    }

    public final void register(final View decorView) {
        if (!this.listenerRegistered) {
            this.listenerRegistered = true;
            decorView.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(final Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        // Only one slot: a later call replaces a runnable that has not run yet.
        this.pendingRunnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        boolean canRefresh = this.listenerRegistered;
        if (canRefresh) {
            // invalidate() is for the main thread only, and postInvalidate() is used from any
            // other.
            boolean sameThread = Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
            if (sameThread) {
                decorView.invalidate();
            } else {
                decorView.postInvalidate();
            }
        } else {
            // Without a draw listener the runnable is run on the next animation frame through
            // DispatchRunnable kind 0.
            decorView.postOnAnimation(new DispatchRunnable(0, this));
        }
    }

    @Override
    public final void onDraw() {
        Runnable action = this.pendingRunnable;
        if (action != null) {
            action.run();
            this.pendingRunnable = null;
            FullyDrawnReporter reporter = this.activity.getFullyDrawnReporter();
            boolean reported = reporter.isFullyDrawnReported();
            if (reported) {
                this.listenerRegistered = false;
                // Removal is posted, not done here, because a draw listener cannot be removed from
                // inside its own onDraw.
                this.activity.getWindow().getDecorView().post(this);
            }
        } else {
            long start = SystemClock.uptimeMillis();
            long end = this.deadlineMillis;
            // Draws that find nothing pending keep the listener until the deadline passes.
            if (start > end) {
                this.listenerRegistered = false;
                this.activity.getWindow().getDecorView().post(this);
            }
        }
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
