/*
 * Shares one lazily compiled SQL statement among callers of acquire and release, and compiles
 * extra statements when the shared one is busy. A subclass supplies the SQL through createSql. The
 * shared statement is compiled on the writable database only on first use, and compiling refuses
 * to run on the main thread.
 */
package app.database;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.WorkDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ReusableStatement {
   public final WorkDatabase database;
   /**
    * True while the shared statement is handed out; compare-and-set in acquire keeps two threads
    * from both getting it.
    */
   public final AtomicBoolean inUse;
   public final Lazy statement;

   public ReusableStatement(WorkDatabase database) {
      Intrinsics.checkNotNullParameter(database, "database");
      this.database = database;
      this.inUse = new AtomicBoolean(false);
      Function0 supplier = this::createStatement;
      this.statement = LazyKt.lazy(supplier);
   }

   public abstract String createSql();

   public final SupportSQLiteStatement createStatement() {
       String sql = createSql();
       WorkDatabase database = this.database;
       database.getClass();
       database.assertNotMainThread();
       database.assertNotSuspendingTransaction();
       return database.getOpenHelper().getWritableDatabase().compileStatement(sql);
   }

   // Hands out the shared statement while it is free, otherwise compiles a fresh one.
   public final SupportSQLiteStatement acquire() {
      this.database.assertNotMainThread();
      return this.inUse.compareAndSet(false, true) ? (SupportSQLiteStatement)this.statement.getValue() : this.createStatement();
   }

   public final void release(SupportSQLiteStatement statement1) {
      Intrinsics.checkNotNullParameter(statement1, "statement");
      SupportSQLiteStatement sqlStatement = (SupportSQLiteStatement)this.statement.getValue();
      // Only the shared statement frees the slot; an extra compiled statement passed here leaves
      // inUse as it is.
      if (statement1 == sqlStatement) {
         this.inUse.set(false);
      }
   }
}
