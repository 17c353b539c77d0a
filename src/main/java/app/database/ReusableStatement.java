package app.database;

import androidx.lifecycle.l0_2;
import androidx.work.impl.WorkDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import lazy.LazyValue;
import sql.SqlStatement;
import y5.h_2;

/**
 * Lends one shared compiled statement to one caller at a time; callers who find it taken get a
 * statement of their own.
 */
public abstract class ReusableStatement {
   public final WorkDatabase database;
   public final AtomicBoolean inUse;
   public final LazyValue statement;

   public ReusableStatement(WorkDatabase database) {
      h_2.e("database", database);
      this.database = database;
      this.inUse = new AtomicBoolean(false);
      l0_2 supplier = new l0_2(2, this);
      this.statement = new LazyValue(supplier);
   }

   /**
    * Called again by every createStatement, so the returned SQL should stay the same.
    */
   public abstract String createSql();

   public final SqlStatement createStatement() {
       String sql = createSql();
       WorkDatabase database = this.database;
       database.getClass();
       database.a();
       database.b();
       return database.h().m().c(sql);
   }

   // Hands out the shared statement while it is free, otherwise compiles a fresh one.
   public final SqlStatement acquire() {
      this.database.a();
      // compareAndSet lets only one caller take the shared statement; a contended caller gets a
      // fresh statement instead of waiting.
      return this.inUse.compareAndSet(false, true) ? (SqlStatement)this.statement.get() : this.createStatement();
   }

   public final void release(SqlStatement statement1) {
      h_2.e("statement", statement1);
      // Compared by identity: only the shared statement clears the flag, and releasing a fresh one
      // changes nothing.
      SqlStatement sqlStatement = (SqlStatement)this.statement.get();
      if (statement1 == sqlStatement) {
         this.inUse.set(false);
      }
   }
}
