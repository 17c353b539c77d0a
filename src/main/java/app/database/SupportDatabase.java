/*
 * Closeable wrapper exposing its underlying SupportSQLiteDatabase and a write-ahead-logging
 * switch.
 */
package app.database;

import java.io.Closeable;

import androidx.sqlite.db.SupportSQLiteDatabase;

public interface SupportDatabase extends Closeable {
    SupportSQLiteDatabase getDatabase();

    void setWriteAheadLoggingEnabled(boolean enabled);
}
