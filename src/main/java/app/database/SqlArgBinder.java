/*
 * Closeable binder for SQL arguments; bindString takes the value before the index, unlike the
 * other methods.
 */
package app.database;

import java.io.Closeable;

public interface SqlArgBinder extends Closeable {
    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(String value, int index);
}
