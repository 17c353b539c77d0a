package app.database2;

import java.io.Closeable;

import app.sqlite.SqliteDatabase;

/**
 * Closeable, so callers must close it when done with the underlying database.
 */
public interface SupportDatabase extends Closeable {
    SqliteDatabase getDatabase();

    void setWriteAheadLoggingEnabled(boolean enabled);
}
