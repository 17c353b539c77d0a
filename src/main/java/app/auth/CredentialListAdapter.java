/*
 * Feeds a list view from CredentialEntry rows, drawing each in the platform's two-line item layout
 * with the title above the subtitle. Rows with a null payload are reported disabled and drawn with
 * a dimmed title, so they still show but cannot be picked.
 */
package app.auth;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

import java.util.ArrayList;

/**
 * The picker list.
 */
public final class CredentialListAdapter extends BaseAdapter {
    public final PassUnlockActivity activity;
    /**
     * Raw list whose elements are cast to CredentialEntry wherever a row is checked or drawn, so
     * any other element type fails with ClassCastException.
     */
    public final ArrayList entries;

    public CredentialListAdapter(final PassUnlockActivity activity, final ArrayList credentials) {
        this.activity = activity;
        this.entries = credentials;
    }

    @Override
    public boolean isEnabled(final int position) {
        return ((CredentialEntry) this.entries.get(position)).payload != null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row instead of treating every row
        // as clickable.
        return false;
    }

    @Override
    public int getCount() {
        return this.entries.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.entries.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so a row's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        final CredentialEntry entry = (CredentialEntry) this.entries.get(position);
        // A recycled view is reused, so text, alpha and visibility are all set again below to
        // overwrite what an earlier entry left there.
        final View view = convertView != null ? convertView :
                this.activity.getLayoutInflater()
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
        final TextView title = (TextView) view
                .findViewById(android.R.id.text1);
        final TextView subtitle = (TextView) view
                .findViewById(android.R.id.text2);
        final String entryTitle = entry.title;
        final String entrySub = entry.subtitle;
        title.setText(entryTitle);
        // Rows without a payload are shown dimmed.
        title.setAlpha(entry.payload == null ? 0.6F : 1.0F);
        // A null subtitle becomes empty text, and the visibility choice below treats null and
        // empty the same way.
        subtitle.setText(entrySub == null ? "" : entrySub);
        subtitle.setVisibility(entrySub == null || entrySub.isEmpty() ? 8 : 0);
        return view;
    }
}
