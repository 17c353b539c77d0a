/*
 * Handles a tap in the credential picker. The session turns the tapped entry's JSON payload into
 * an autofill Dataset, the dialog is closed, and the Dataset is set as the activity's result
 * before the activity finishes. A tap on a row without a payload, or on one whose payload yields
 * no Dataset, leaves the dialog open and changes nothing.
 */
package app.auth;

import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.View;
import android.widget.AdapterView;

import autofill.session.AutofillSession;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

/**
 * Picked an entry: its Dataset goes back as the activity result.
 */
public final class DatasetPickListener implements AdapterView.OnItemClickListener {
    public final PassUnlockActivity activity;
    public final ArrayList entries;
    public final AutofillSession session;
    public final AlertDialog dialog;

    public DatasetPickListener(final PassUnlockActivity activity, final ArrayList credentials,
                               final AutofillSession autofillHelper, final AlertDialog dialog) {
        this.activity = activity;
        this.entries = credentials;
        this.session = autofillHelper;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view,
                            final int position, final long id) {
        // The position indexes this list directly, so it must hold the same entries in the same
        // order as the adapter showing them.
        final CredentialEntry entry = (CredentialEntry) this.entries.get(position);
        final JSONObject payload = entry.payload;
        if (payload == null) return;
        final Dataset dataset = this.session.buildDataset(this.activity, payload);
        if (dataset == null) return;
        // The cancel listener is removed before dismissing, so closing the dialog here triggers
        // none of its cancel handling.
        this.dialog.setOnCancelListener(null);
        this.dialog.dismiss();
        // The caller reads result code -1 together with the Dataset stored under
        // EXTRA_AUTHENTICATION_RESULT, and finish then hands control back to it.
        this.activity.setResult(-1, new Intent()
                .putExtra(
                        android.view.autofill.AutofillManager
                                .EXTRA_AUTHENTICATION_RESULT,
                        dataset));
        this.activity.finish();
    }
}
