package androidx.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.ixvoro.pass.R;

import java.util.concurrent.CompletableFuture;

/**
 * Runs one of several unrelated actions chosen by kind; payload is cast to the type that case
 * expects, so pairing a kind with the wrong payload fails with ClassCastException only when run.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;

    public final Object payload;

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
            case 9: {
                CompletableFuture<Void> done = (CompletableFuture<Void>) this.payload;
                // removeAllCookies works asynchronously; done is passed to the callback it
                // invokes.
                CookieManager.getInstance().removeAllCookies(new com.getcapacitor.plugin.b_2(2, done));
                return;
            }
            case 12: {
                View view = (View) this.payload;
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService("input_method");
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
            default: {
                Object placeholder = this.payload;
                // Used only to throw NullPointerException if payload is null.
                placeholder.getClass();
                return;
            }
        }
    }
}
