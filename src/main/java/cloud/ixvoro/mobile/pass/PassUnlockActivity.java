package cloud.ixvoro.mobile.pass;

import security.UnlockPrompt;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.autofill.Dataset;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.PendingIntentHandler;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;
import com.getcapacitor.DialogClickListener;
import com.getcapacitor.DialogCancelListener;

import autofill.session.AutofillSession;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.CredentialEntry;
import app.auth.CredentialListAdapter;
import app.auth.LocalVault;
import app.auth.DatasetPickListener;
import vault.FilterRunnable;
import app.auth.PassLockedException;
import app.auth.RerunTextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import callback.ActivityCallback;

/**
 * Unlocks the Pass vault and returns entries to autofill or credential-provider requests.
 * In setup mode it opens {@link MainActivity} instead.
 */
public final class PassUnlockActivity extends AppCompatActivity {

    /** Result code for a cancelled request. */
    public static final int CANCEL_RESULT = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the picker out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // A touch outside the window must not finish the activity.
        setFinishOnTouchOutside(false);

        // Recreated after a configuration change or process death: nothing to do.
        if (savedInstanceState != null) {
            return;
        }

        String mode = getIntent().getStringExtra("cloud.ixvoro.pass.mode");

        if ("setup".equals(mode)) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // NEW_TASK starts the main screen in its own task. This activity then finishes as
            // cancelled, so the requester gets no data.
            cancel();
            return;
        }

        JSONObject credentials = null;
        try {
            // A locked vault throws, which leaves credentials null.
            credentials = LocalVault.loadVault(this);
        } catch (PassLockedException lockedEx) {
            // Vault is locked; handled below.
        }

        // A search request on an already readable vault is served directly.
        if (credentials != null && "search".equals(mode)) {
            // Only the search mode skips the unlock prompt. Other modes always go through
            // UnlockPrompt, even when the vault is readable.
            handleRequest(credentials);
            return;
        }

        // Otherwise go through the unlock prompt.
        UnlockPrompt.requireAuth(this, null, new ActivityCallback(16, this));
    }

    /**
     * Finishes with a cancelled result.
     */
    public final void cancel() {
        setResult(CANCEL_RESULT);
        finish();
    }

    /**
     * Answers the request named by the mode extra. "credentials" returns credential-provider
     * entries; any other mode builds an autofill result from the session extras. Every path either
     * finishes with a result or shows the picker.
     */
    public final void handleRequest(JSONObject credentials) {
        String mode = getIntent().getStringExtra("cloud.ixvoro.pass.mode");

        if ("credentials".equals(mode)) {
            // The credential provider API needs API 34.
            if (android.os.Build.VERSION.SDK_INT < 34) {
                cancel();
                return;
            }
            // A missing request, or one that cannot be converted, cancels instead of returning an
            // empty response.
            BeginGetCredentialRequest providerRequest =
                    PendingIntentHandler.retrieveBeginGetCredentialRequest(getIntent());
            if (providerRequest == null) {
                cancel();
                return;
            }
            Intent response = new Intent();
            PendingIntentHandler.setBeginGetCredentialResponse(response,
                            PassCredentialService.buildCredentialEntries(this, providerRequest, credentials));
            setResult(Activity.RESULT_OK, response);
            finish();
            return;
        }

        // The autofill Dataset result needs API 26.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            cancel();
            return;
        }

        // Rebuild the autofill session from the intent extras; the id and kind lists must pair up.
        Intent intent = getIntent();
        AutofillSession candidate = new AutofillSession(2);
        ArrayList<Parcelable> ids = intent.getParcelableArrayListExtra("cloud.ixvoro.pass.ids");
        ArrayList<String> kinds = intent.getStringArrayListExtra("cloud.ixvoro.pass.kinds");
        AutofillSession session = null;
        // Missing lists, or lists of different lengths, leave session null and the request is
        // cancelled.
        if (ids != null && kinds != null && ids.size() == kinds.size()) {
            ((ArrayList) candidate.ids).addAll(ids);
            ((ArrayList) candidate.hints).addAll(kinds);
            candidate.domain = intent.getStringExtra("cloud.ixvoro.pass.domain");
            candidate.packageName = intent.getStringExtra("cloud.ixvoro.pass.package");
            session = candidate;
        }
        if (session == null) {
            cancel();
            return;
        }

        // Fast path: if exactly one credential matches and the caller is not in interactive
        // search mode, return it directly with no dialog.
        List<JSONObject> exact = session.getMatchingEntries(credentials, false);
        // If buildDataset returns null, this falls through to the picker instead of failing.
        if (exact.size() == 1 && !"search".equals(mode)) {
            Dataset dataset = session.buildDataset(this, exact.get(0));
            if (dataset != null) {
                setResult(Activity.RESULT_OK,
                        new Intent().putExtra("android.view.autofill.extra.AUTHENTICATION_RESULT", dataset));
                finish();
                return;
            }
        }

        // Otherwise show a picker with a search box. `others` holds the entries of the wider
        // match that are not in `exact`.
        ArrayList<JSONObject> others = new ArrayList<>();
        for (JSONObject entry : session.getMatchingEntries(credentials, true)) {
            // Entries already in exact are left out so the picker does not list them twice.
            if (!exact.contains(entry)) {
                others.add(entry);
            }
        }

        // 16 dp in pixels. At a density of 2.0 this is 32 px on the sides and 16 px at the top.
        int basePadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(basePadding, basePadding / 2, basePadding, 0);

        EditText search = new EditText(this);
        search.setHint(R.string.pass_search);
        search.setSingleLine(true);
        content.addView(search);

        TextView empty = new TextView(this);
        empty.setText(R.string.pass_no_match);
        empty.setPadding(0, basePadding, 0, basePadding);
        empty.setVisibility(View.GONE);
        content.addView(empty);

        ListView listView = new ListView(this);
        // A height of 0 with weight 1 gives the list whatever space is left below the search box
        // and the empty-state text.
        content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        ArrayList<CredentialEntry> displayed = new ArrayList<>();
        CredentialListAdapter adapter = new CredentialListAdapter(this, displayed);
        listView.setAdapter(adapter);

        FilterRunnable filter = new FilterRunnable(this, search, displayed, exact, others, empty, adapter, 2);
        search.addTextChangedListener(new RerunTextWatcher(filter));
        // One initial run fills the list before anything is typed.
        filter.run();

        // Picker dialog with a title, the list view and a cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pass_fill);
        builder.setView(content);
        DialogClickListener cancelListener = new DialogClickListener(1, this);
        builder.setNegativeButton(R.string.pass_cancel, cancelListener);
        builder.setOnCancelListener(new DialogCancelListener(1, this));
        AlertDialog dialog = builder.create();

        // Picking an entry is handled with the session and the dialog.
        listView.setOnItemClickListener(new DatasetPickListener(this, displayed, session, dialog));

        // The result is set later by the pick, cancel or dismiss listeners.
        dialog.show();
    }

    /**
     * Returns whether the credential's name, username or any extracted value contains the query.
     */
    public static boolean matchesQuery(String searchQuery, JSONObject credential) {
        // The query is not lowercased here, so callers must pass it in lowercase for the match to
        // ignore case. An empty query matches every entry.
        if (searchQuery.isEmpty()) {
            return true;
        }
        // Case-insensitive match against the name, the username and the stored values.
        if (credential.optString("name").toLowerCase(Locale.ROOT).contains(searchQuery)
                || credential.optString("username").toLowerCase(Locale.ROOT).contains(searchQuery)) {
            return true;
        }
        for (String uri : LocalVault.extractValues(credential)) {
            if (uri.toLowerCase(Locale.ROOT).contains(searchQuery)) {
                return true;
            }
        }
        return false;
    }
}
