/*
 * Refills the unlock picker's row list in place from a search box, with the page's own logins
 * first and the other matching entries after. The list, the two source lists, the "no match" view
 * and the adapter are all shared with the activity that built this runnable; run() only reads the
 * sources and rewrites the list. Each run starts from an empty list, so running it again for the
 * same query gives the same rows. It touches views and the adapter, so it has to run on the main
 * thread.
 */
package vault;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.CredentialEntry;
import app.auth.CredentialListAdapter;

import autofill.session.AutofillSession;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

import com.ixvoro.pass.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Kind 2: refills the unlock picker for the typed query: the page's own logins, then, under a header row that
 * can't be picked, the other entries; the "no match" text shows when nothing is left.
 */
public final class FilterRunnable implements Runnable {
    public final PassUnlockActivity activity;
    public final EditText search;
    public final ArrayList<CredentialEntry> displayed;
    public final List<JSONObject> exact;
    public final ArrayList<JSONObject> others;
    public final TextView empty;
    public final CredentialListAdapter adapter;
    public final int kind;

    public FilterRunnable(PassUnlockActivity activity, EditText search, ArrayList<CredentialEntry> displayed,
            List<JSONObject> exact, ArrayList<JSONObject> others, TextView empty, CredentialListAdapter adapter,
            int kind) {
        this.activity = activity;
        this.search = search;
        this.displayed = displayed;
        this.exact = exact;
        this.others = others;
        this.empty = empty;
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        // matchesQuery compares lowercase text with the query as given.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // The list is the adapter's backing data, so it is rebuilt in place rather than replaced.
        displayed.clear();
        for (JSONObject entry : exact) {
            if (PassUnlockActivity.matchesQuery(query, entry)) displayed.add(row(entry));
        }
        // Set after the first matching other entry, so at most one header row is ever added.
        boolean header = false;
        for (JSONObject entry : others) {
            if (!PassUnlockActivity.matchesQuery(query, entry)) continue;
            // The header is skipped when no exact login matched, so the others then start the
            // list. For example, two exact matches and one other match give four rows: two logins,
            // the header, then one other.
            if (!header && !displayed.isEmpty()) {
                // A header row carries no subtitle and no entry, and the picker keeps it from
                // being picked.
                displayed.add(new CredentialEntry(activity.getString(R.string.pass_other), null, null));
            }
            header = true;
            displayed.add(row(entry));
        }
        // Only the rows built in this run decide it: no exact and no other match shows the text.
        empty.setVisibility(displayed.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private static CredentialEntry row(JSONObject entry) {
        // optString gives an empty name when the entry has none, so a row is still built.
        return new CredentialEntry(entry.optString("name"), AutofillSession.getSubtitle(entry), entry);
    }
}
