/*
 * A SupportSQLiteQuery with fixed SQL and no bind arguments: bindTo binds nothing and getArgCount
 * reports zero. The mode field only changes toString.
 */
package app.database;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class SimpleQuery implements SupportSQLiteQuery {
    public final int mode;
    public final String query;

    public SimpleQuery(String query, int mode) {
        this.mode = mode;
        this.query = query;
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public void bindTo(SupportSQLiteProgram binder) {
    }

    @Override
    public int getArgCount() {
        return 0;
    }

    @Override
    public String toString() {
        // Mode 1 shows the SQL in angle brackets, for example "<SELECT 1>"; any other mode falls
        // back to Object's default text.
        switch (mode) {
            case 1:
                return "<" + this.query + ">";
            default:
                return super.toString();
        }
    }
}
