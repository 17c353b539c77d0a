/*
 * Adapts one Runnable to the TextWatcher contract. The before and during hooks are empty, so the
 * task runs once per change, after the text is updated.
 */
package app.auth;

import android.text.Editable;
import android.text.TextWatcher;

// Runs the given task after every text change.
public final class RerunTextWatcher implements TextWatcher {
    public final Runnable task;

    public RerunTextWatcher(final Runnable rerun) {
        this.task = rerun;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
                                  final int count, final int after) {}

    @Override
    public void onTextChanged(final CharSequence s, final int start,
                              final int before, final int count) {}

    @Override
    public void afterTextChanged(final Editable s) {
        // The Editable is not passed on, so the task must read any text it needs itself.
        this.task.run();
    }
}
