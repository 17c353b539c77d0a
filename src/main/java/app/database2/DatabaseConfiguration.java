package app.database2;

import android.content.Context;

import app.storage.DatabaseCallback;

/**
 * Immutable bundle of the options used to open a database; every field is set once in the
 * constructor.
 */
public final class DatabaseConfiguration {
    public final Context context;
    public final String name;
    public final DatabaseCallback callback;
    public final boolean useNoBackupDirectory;
    public final boolean allowDataLoss;

    public DatabaseConfiguration(Context context, String name, DatabaseCallback callback, boolean useNoBackupDirectory, boolean allowDataLoss) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.allowDataLoss = allowDataLoss;
    }
}
