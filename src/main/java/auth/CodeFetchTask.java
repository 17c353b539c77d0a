/*
 * Looks up one-time mail codes for a fill request. It sends a GET to the backend's mail-codes
 * endpoint for the sender, with the stored cookie. Each returned code and its subject become an
 * AuthEntry. Whatever the outcome, the list, which may be empty, goes to a DeferredRunnable posted
 * on handler, and that runnable answers the FillCallback for the autofill session. Here the
 * cancellation signal is checked once, before connecting.
 */
package auth;

import android.os.CancellationSignal;
import android.os.Handler;
import android.service.autofill.FillCallback;
import android.util.Log;

import autofill.session.AutofillSession;

import cloud.ixvoro.mobile.pass.PassAutofillService;

import com.getcapacitor.DeferredRunnable;
import com.ixvoro.pass.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 0: asks the app's backend (home_url, with the web session's cookie) for the one-time codes of recent mail from
 * the sender's domain, then answers the fill request on the handler's thread with those codes (DeferredRunnable mode 1). A failed
 * look-up answers with no codes.
 */
public final class CodeFetchTask implements Runnable {
    public final PassAutofillService service;
    public final String cookie;
    public final String sender;
    public final Handler handler;
    public final CancellationSignal signal;
    public final FillCallback callback;
    public final AutofillSession session;
    public final int kind;

    public CodeFetchTask(PassAutofillService service, String cookie, String sender, Handler handler,
            CancellationSignal signal, FillCallback callback, AutofillSession session, int kind) {
        this.service = service;
        this.cookie = cookie;
        this.sender = sender;
        this.handler = handler;
        this.signal = signal;
        this.callback = callback;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        ArrayList<AuthEntry> codes = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // A missing sender, or a request already cancelled, skips the network and goes
            // straight to posting the empty list below.
            if (sender != null && !signal.isCanceled()) {
                connection = (HttpURLConnection) new URL(service.getString(R.string.home_url)
                        + "/api/mail/codes?sender=" + URLEncoder.encode(sender, "UTF-8")).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // With redirects off, a 3xx reply is just a status other than 200 and yields no
                // codes.
                connection.setInstanceFollowRedirects(false);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                // Any status other than 200 leaves the list empty without logging anything.
                if (connection.getResponseCode() == 200) {
                    // A body that is not a JSON object throws and is caught below; an object
                    // without a "codes" array gives null, so the loop never runs.
                    JSONArray found = new JSONObject(read(connection.getInputStream())).optJSONArray("codes");
                    for (int i = 0; found != null && i < found.length(); i++) {
                        JSONObject code = found.optJSONObject(i);
                        // Entries that are not objects, or that have no code, are skipped; a
                        // missing subject becomes an empty label through optString.
                        if (code != null && !code.optString("code").isEmpty()) {
                            codes.add(new AuthEntry(code.optString("code"), code.optString("subject")));
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Only the exception's class name is logged, not its message.
            Log.w("IxvoroPass", "mail codes not fetched: " + error.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Reached after success, failure and cancellation alike, so the fill request gets an
        // answer even when the look-up fails.
        handler.post(new DeferredRunnable(service, signal, callback, session, codes, 1));
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The size limit is checked before each write, so one last read can take the body up
            // to 8191 bytes past 256 KiB; anything after that is left unread.
            for (int n; (n = body.read(buffer)) > 0 && out.size() < 256 * 1024; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
