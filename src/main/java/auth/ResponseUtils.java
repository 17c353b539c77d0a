/*
 * Wraps the FillCallback answer for a request with nothing to offer, which passes null datasets.
 */
package auth;

import android.service.autofill.FillCallback;

/** Autofill answers. */
public final class ResponseUtils {

    private ResponseUtils() {}

    /** No datasets for this request: the framework shows nothing. */
    public static void respondEmpty(FillCallback callback) {
        callback.onSuccess(null);
    }
}
