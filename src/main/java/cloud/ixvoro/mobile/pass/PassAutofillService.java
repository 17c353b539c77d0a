/*
 * Android autofill service that offers vault logins, one-time codes and a save prompt.
 * onFillRequest turns the newest view structure into an AutofillSession; forms with a
 * one-time-code field are handed to a CodeFetchTask on a new thread, which receives this service
 * and the callback, while other forms get buildFillResponse at once with no codes.
 * buildFillResponse adds code datasets first, then a setup entry, up to 20 logins plus a search
 * entry, or an unlock entry, each through createUnlockIntent, and save info when a password field
 * exists. onSaveRequest gathers login and password from every context and passes them, with a
 * label and origin, to a DeferredRunnable on its own thread.
 */
package cloud.ixvoro.mobile.pass;

import identity.AppIdentity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import com.ixvoro.pass.R;
import com.getcapacitor.DeferredRunnable;

import autofill.session.AutofillSession;

import auth.AuthEntry;
import auth.CodeFetchTask;
import app.auth.LocalVault;
import auth.DomainUtils;
import app.auth.PassLockedException;
import auth.ResponseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PassAutofillService extends AutofillService {

    /**
     * Incremented for each unlock PendingIntent so each gets a distinct request code; with
     * FLAG_CANCEL_CURRENT, reusing a code would cancel the intent of an entry built earlier.
     */
    public int requestCode;

    @Override
    public final void onFillRequest(FillRequest request, CancellationSignal cancelSignal, FillCallback callback) {
        try {
            // The latest fill context carries the current structure.
            List<FillContext> contexts = request.getFillContexts();
            // getFillContexts is ordered oldest first, so the last element is the screen being
            // filled now.
            AutofillSession session = AutofillSession.fromStructure(contexts.get(contexts.size() - 1).getStructure());
        if (((ArrayList) session.ids).isEmpty() || AppIdentity.ownPackageName(this).equals(session.packageName)) {
            // Nothing to fill, or a request from this app itself.
            ResponseUtils.respondEmpty(callback);
            return;
        }

        // One-time code field: the matching codes are looked up on a
        // background thread.
        if (((ArrayList) session.hints).contains("oneTimeCode")) {
            String cookie = null;
            try {
                // Any failure while reading the cookie for the home URL leaves cookie null, and
                // the lookup still runs.
                cookie = CookieManager.getInstance().getCookie(getString(R.string.home_url));
            } catch (Exception ignored) {
                // Looked up without a cookie.
            }
            // Without a web domain, the host is derived from the package name
            // (com.example.app → example.com).
            String sender = (String) session.domain;
            if (sender == null && session.packageName != null) {
                String[] parts = ((String) session.packageName).split("\\.");
                // Example: package a.b.c splits into a, b, c and gives b.a; a name without a dot
                // is used unchanged.
                sender = parts.length >= 2 ? parts[1] + "." + parts[0] : (String) session.packageName;
            }
            // The task gets a main-looper Handler, the cancel signal and the callback, so it
            // answers the request itself; this method returns without touching the callback.
            Thread codeThread = new Thread(
                new CodeFetchTask(
                    this,
                    cookie,
                    sender,
                    new Handler(Looper.getMainLooper()),
                    cancelSignal,
                    callback,
                    session,
                    0
                ),
                "ixvoro-pass-codes"
            );
            codeThread.start();
            return;
        }
        callback.onSuccess(buildFillResponse(session, null));
        } catch (Exception exception) {
            Log.w("IxvoroPass", "fill request failed: " + exception.getClass().getSimpleName());
            ResponseUtils.respondEmpty(callback);
        }
    }

    /**
     * Builds the datasets in a fixed order from the session's parallel lists, where hints at index
     * i describe ids at index i; codes is null for ordinary forms.
     */
    public final FillResponse buildFillResponse(AutofillSession session, ArrayList<AuthEntry> codes) {
        ArrayList<String> kinds = (ArrayList<String>) session.hints;
        ArrayList<AutofillId> ids = (ArrayList<AutofillId>) session.ids;
        FillResponse.Builder response = new FillResponse.Builder();

        // One-time codes come first.
        if (codes != null) {
            for (AuthEntry code : codes) {
                String otp = code.value;
                String subject = code.label;
                RemoteViews view = AutofillSession.createRemoteViews(this, getString(R.string.pass_mail_code, otp), subject);
                Dataset.Builder dataset = new Dataset.Builder(view);
                boolean filled = false;
                // Each code fills every field hinted oneTimeCode; a code that fills no field is
                // left out.
                for (int index = 0; index < ids.size(); index++) {
                    if ("oneTimeCode".equals(kinds.get(index))) {
                        dataset.setValue(ids.get(index), AutofillValue.forText(otp));
                        filled = true;
                    }
                }
                if (filled) {
                    response.addDataset(dataset.build());
                }
            }
        }

        if (!LocalVault.isStored(this)) {
            // Not set up yet: a single entry leads to the setup.
            response.addDataset(
                session.buildAuthDataset(this, getString(R.string.pass_setup), createUnlockIntent(session, "setup"))
            );
            return response.build();
        }

        JSONObject kit = null;
        try {
            // loadVault throws PassLockedException while the vault is locked, leaving kit null.
            kit = LocalVault.loadVault(this);
        } catch (PassLockedException ignored) {
            // Falls through to the unlock entry below.
        }

        if (kit != null) {
            // Keychain readable: up to 20 matching entries, then a search entry.
            ArrayList<JSONObject> entries = session.getMatchingEntries(kit, false);
            ArrayList<Dataset> suggestions = new ArrayList<>();
            for (JSONObject entry : entries) {
                // At most 20 login datasets are added; entries for which buildDataset returns null
                // are skipped and do not count.
                if (suggestions.size() >= 20) {
                    break;
                }
                Dataset dataset = session.buildDataset(this, entry);
                if (dataset != null) {
                    suggestions.add(dataset);
                }
            }
            for (Dataset dataset : suggestions) {
                response.addDataset(dataset);
            }
            response.addDataset(
                session.buildAuthDataset(this, getString(R.string.pass_search), createUnlockIntent(session, "search"))
            );
        } else {
            // Otherwise a single entry leads to unlocking.
            response.addDataset(
                session.buildAuthDataset(this, getString(R.string.pass_fill), createUnlockIntent(session, "autofill"))
            );
        }

        // Save info only when there is a password field.
        int passwordIndex = kinds.indexOf("password");
        SaveInfo.Builder save = null;
        if (passwordIndex >= 0) {
            // Username and email fields are optional save fields.
            ArrayList<AutofillId> optional = new ArrayList<>();
            // Example: fields password, username and email give PASSWORD | USERNAME |
            // EMAIL_ADDRESS, with the username and email ids optional.
            int saveFlags = SaveInfo.SAVE_DATA_TYPE_PASSWORD;
            for (int index = 0; index < kinds.size(); index++) {
                String kind = kinds.get(index);
                if ("username".equals(kind)) {
                    optional.add(ids.get(index));
                    saveFlags |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
                }
                if ("email".equals(kind)) {
                    optional.add(ids.get(index));
                    saveFlags |= SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS;
                }
            }
            save = new SaveInfo.Builder(saveFlags, new AutofillId[] { ids.get(passwordIndex) })
                .setDescription(getString(R.string.pass_save_title));
            if (!optional.isEmpty()) {
                save.setOptionalIds(optional.toArray(new AutofillId[0]));
            }
            if (session.domain != null) {
                // With a web domain, save once all the tracked views are gone.
                save.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);
            }
        }
        if (save != null) {
            response.setSaveInfo(save.build());
        }
            return response.build();
    }

    @Override
    public final void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // Gather every field of the submitted form, across all contexts.
        String domain = null;
        String login = "";
        String password = "";
        String packageName = null;
        // Contexts are read oldest first; domain and package come from the first context that has
        // them, while password and login take the last non-empty value, so a username page and a
        // later password page combine.
        for (FillContext context : request.getFillContexts()) {
            AutofillSession session = AutofillSession.fromStructure(context.getStructure());
            if (domain == null) {
                domain = (String) session.domain;
            }
            if (packageName == null) {
                packageName = (String) session.packageName;
            }
            if (!session.getValueFor("password").isEmpty()) {
                password = session.getValueFor("password");
            }
            // The username value is preferred; the email value is used only when this context has
            // no username.
            String kind = "username";
            if (session.getValueFor("username").isEmpty()) {
                kind = "email";
            }
            String entry = session.getValueFor(kind);
            if (!entry.isEmpty()) {
                login = entry;
            }
        }
        // With no password there is nothing to store, yet the request is still acknowledged.
        if (password.isEmpty()) {
            callback.onSuccess();
            return;
        }
        if (AppIdentity.ownPackageName(this).equals(packageName)) {
            // Requests from this app itself are not saved.
            callback.onSuccess();
            return;
        }

        String origin =
            domain != null ? "https://" + domain : AppIdentity.concat("androidapp://", packageName);
        // The entry is named after the site, or else after the application's
        // label, falling back to the package name.
        String label = packageName;
        if (domain != null) {
            label = DomainUtils.displayName(DomainUtils.baseDomain(domain));
        } else {
            try {
                PackageManager pm = getPackageManager();
                label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
            } catch (Exception ignored) {
                // Keeps the package name.
            }
        }
        Thread saveThread = new Thread(
            new DeferredRunnable(this, label, login, password, origin, 2),
            "ixvoro-pass-save"
        );
        saveThread.start();
            // Acknowledged right after the thread starts, without waiting for the store to finish.
            callback.onSuccess();
    }

    /**
     * Builds the authentication IntentSender that buildFillResponse passes to buildAuthDataset;
     * PassUnlockActivity receives the mode plus the field ids, hints, domain and package.
     */
    public final IntentSender createUnlockIntent(AutofillSession session, String action) {
        // Carries the page context to the unlock screen.
        Intent unlock = new Intent(this, PassUnlockActivity.class)
            .putExtra("cloud.ixvoro.pass.mode", action);
        unlock.putParcelableArrayListExtra("cloud.ixvoro.pass.ids", (ArrayList<AutofillId>) session.ids);
        unlock.putStringArrayListExtra("cloud.ixvoro.pass.kinds", (ArrayList<String>) session.hints);
        unlock.putExtra("cloud.ixvoro.pass.domain", (String) session.domain);
        unlock.putExtra("cloud.ixvoro.pass.package", (String) session.packageName);
        int unlockFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        // From Android 12 a PendingIntent must declare its mutability; it is mutable because the
        // autofill framework adds extras to the intent when it launches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unlockFlags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ++requestCode, unlock, unlockFlags);
        return pendingIntent.getIntentSender();
    }

}
