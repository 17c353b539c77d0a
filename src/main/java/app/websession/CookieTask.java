/*
 * Wraps one cookie-manager operation in a Callable, so another thread can post it to the main
 * thread and wait for its result.
 */
package app.websession;

import android.webkit.CookieManager;

import java.util.concurrent.Callable;

// Operation 0 reads the session cookies, any other value flushes the cookie store.
public final class CookieTask implements Callable {
    public final int operation;

    public CookieTask(int operation) {
        this.operation = operation;
    }

    @Override
    public final Object call() {
        switch (operation) {
            case 0:
                return CookieManager.getInstance().getCookie("https://sso.company.example/realms/company/");

            default:
                CookieManager.getInstance().flush();
                // Returns null, so a waiting caller only learns that the flush finished.
                return null;
        }
    }
}
