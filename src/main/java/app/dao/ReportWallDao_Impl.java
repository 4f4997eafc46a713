/*
 * Saves, reads and clears rows of table hippo_report_wall, with a ReportWallEntity's id and detail
 * stored in the id and value columns. One insertion adapter and one shared DELETE statement are
 * made in the constructor and reused for the life of the DAO. Each method builds a Callable and
 * passes it to CoroutinesRoom.execute, which resumes the caller's continuation with the outcome.
 * insert and deleteAll ask for a transaction; getValue and getById run as plain reads. Both reads
 * resume with null for an unknown id.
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

import app.entity.ReportWallEntity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.concurrent.Callable;

public final class ReportWallDao_Impl implements ReportWallDao {
  private final RoomDatabase database;

  /**
   * Holds the compiled insert. Its bind method maps the entity's getters to the two placeholders
   * in column order.
   */
  private final EntityInsertionAdapter<ReportWallEntity> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public ReportWallDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ReportWallEntity>(database) {
      @Override
      public String createQuery() {
        // The placeholder order is id, then value. bind below must use indexes 1 and 2 in that
        // same order.
        return "INSERT OR REPLACE INTO `hippo_report_wall` (`id`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ReportWallEntity entity) {
        statement.bindLong(1, entity.getId());
        // The detail may be null; it is stored as SQL NULL rather than an empty string.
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
        final String query = "DELETE FROM hippo_report_wall";
        return query;
      }
    };
  }

  @Override
  public Object insert(final ReportWallEntity entity, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, the success flag is never set, so endTransaction discards the change.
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
  public Object getValue(int id, Continuation<? super String> continuation) {
    final String _sql = "SELECT value FROM hippo_report_wall WHERE id = ?";
    // Acquired from Room's query pool with one argument. Releasing it after the cursor closes
    // keeps the pool from running dry across repeated lookups.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id widens to a long for SQLite, so an id of 42 binds as 42L.
    _statement.bindLong(_argIndex, id);
    final Callable<String> _callable = new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final String _result;
          // A missing row and a row whose value is NULL both produce null here.
          if(_cursor.moveToFirst()) {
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

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is taken before the transaction opens. In finally it is released only
        // after endTransaction has run.
        final SupportSQLiteStatement _stmt = clearStatement.acquire();
        database.beginTransaction();
        try {
          // The statement deletes every row. The update count it returns is not used.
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
  public Object getById(int id, Continuation<? super ReportWallEntity> continuation) {
    final String _sql = "SELECT * FROM hippo_report_wall WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Callable<ReportWallEntity> _callable = new Callable<ReportWallEntity>() {
      @Override
      public ReportWallEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Name lookups throw if the table lacks an id or value column, instead of reading the
          // wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final ReportWallEntity _result;
          // With several matching rows, only the first becomes the result. With none, the result
          // is null.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _result = new ReportWallEntity(_tmpId,_tmpValue);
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
