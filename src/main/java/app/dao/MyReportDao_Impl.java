/*
 * Saves and looks up rows of table hippo_my_report, matching each MyReportEntity field to the
 * reportId and value columns. The constructor builds one insertion adapter and one shared DELETE
 * statement, and later calls reuse both. Each method wraps its database work in a Callable and
 * passes it to CoroutinesRoom.execute, which runs it away from the caller and resumes the given
 * continuation with the result. The two writes pass true so they run inside a transaction; the two
 * reads pass false. Both lookups return null when no row has the requested reportId.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.entity.MyReportEntity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.concurrent.Callable;

public final class MyReportDao_Impl implements MyReportDao {
  private final RoomDatabase database;

  /**
   * Built once per DAO. Each insert call binds a new entity into the INSERT OR REPLACE statement
   * and runs it.
   */
  private final EntityInsertionAdapter<MyReportEntity> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public MyReportDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<MyReportEntity>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes on a primary key or unique constraint is replaced,
        // and the insert does not fail.
        return "INSERT OR REPLACE INTO `hippo_my_report` (`reportId`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MyReportEntity entity) {
        statement.bindLong(1, entity.getReportId());
        // A null detail is bound as SQL NULL. getById and getValue later read that NULL back as a
        // null string.
        if (entity.getReportDetail() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getReportDetail());
        }
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM hippo_my_report";
        return query;
      }
    };
  }

  @Override
  public Object insert(final MyReportEntity entity, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Order matters here: if the insert throws, setTransactionSuccessful is skipped, and
        // endTransaction then rolls the write back.
        database.beginTransaction();
        try {
          insertionAdapter.insert(entity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getById(int reportId, Continuation<? super MyReportEntity> continuation) {
    final String _sql = "SELECT * FROM hippo_my_report WHERE reportId = ?";
    // Pooled query with one argument slot. It is bound here on the calling thread and released in
    // the callable's finally block, which returns it to the pool once the read ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, reportId);
    final Callable<MyReportEntity> _callable = new Callable<MyReportEntity>() {
      @Override
      public MyReportEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Looking columns up by name throws if the result has no reportId or no value column.
          final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "reportId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final MyReportEntity _result;
          // Only the first row is read. With no matching row the result is null. For example,
          // getById(7) on an empty table resumes with null.
          if(_cursor.moveToFirst()) {
            final int _tmpReportId;
            _tmpReportId = _cursor.getInt(_cursorIndexOfReportId);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _result = new MyReportEntity(_tmpReportId,_tmpValue);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    };
    return CoroutinesRoom.execute(database, false, _callable, continuation);
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The DELETE statement is compiled once and shared. It is released in finally, after
        // endTransaction, so the next deleteAll can reuse it.
        final SupportSQLiteStatement _stmt = clearStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          clearStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getValue(int reportId, Continuation<? super String> continuation) {
    final String _sql = "SELECT value FROM hippo_my_report WHERE reportId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, reportId);
    final Callable<String> _callable = new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            // Index 0 is the value column because the query selects nothing else. A NULL value
            // also yields null, so a caller cannot tell a NULL value from a missing row.
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    };
    return CoroutinesRoom.execute(database, false, _callable, continuation);
  }
}
