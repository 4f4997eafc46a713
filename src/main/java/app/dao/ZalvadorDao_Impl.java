/*
 * Keeps ZalvadorEntity rows in table hippo_zalvador, where each row carries a resource_version
 * number next to its value text. The constructor prepares an INSERT OR REPLACE adapter and a
 * shared DELETE that later calls reuse. insert and deleteAll run in a transaction that commits
 * only if the statement finishes without throwing. getValue fetches just the value text; getById
 * rebuilds the whole entity from all three columns. No method orders these calls, so a lookup
 * after deleteAll or before any insert resumes with null.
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

import app.entity.ZalvadorEntity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.concurrent.Callable;

/**
 * Room access to table hippo_zalvador, keyed by zalvadorId and holding resource_version beside
 * value. Each method runs through CoroutinesRoom.execute and delivers its result via the
 * continuation argument.
 */
public final class ZalvadorDao_Impl implements ZalvadorDao {
  private final RoomDatabase database;

  /**
   * Compiles the three-column insert once. For each entity it binds id, version and detail, then
   * executes.
   */
  private final EntityInsertionAdapter<ZalvadorEntity> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public ZalvadorDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ZalvadorEntity>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a second insert that clashes on a key or unique constraint overwrites
        // the stored version and value rather than failing.
        return "INSERT OR REPLACE INTO `hippo_zalvador` (`zalvadorId`,`resource_version`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ZalvadorEntity entity) {
        statement.bindLong(1, entity.getZalvadorId());
        // resource_version is bound as a long but read back with getInt, so only values in int
        // range survive the round trip.
        statement.bindLong(2, entity.getResourceVersion());
        // Only the detail can be null, and it is bound as SQL NULL. The id and version are ints
        // and are always bound as numbers.
        if (entity.getZalvadorDetail() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getZalvadorDetail());
        }
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM hippo_zalvador";
        return query;
      }
    };
  }

  @Override
  public Object insert(final ZalvadorEntity entity, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, endTransaction runs without setTransactionSuccessful, and the row
        // is rolled back.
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
  public Object getValue(int zalvadorId, Continuation<? super String> continuation) {
    final String _sql = "SELECT value FROM hippo_zalvador WHERE zalvadorId = ?";
    // Pooled query with one argument. The callable's finally block releases it after closing the
    // cursor, so each call gives its pooled object back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zalvadorId);
    final Callable<String> _callable = new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final String _result;
          // Reads column 0, the only selected column. For example, a row with zalvadorId 3 and
          // value NULL returns null, just like no row.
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
        // Acquiring the shared statement reuses its compiled DELETE. It is released after
        // endTransaction so a later deleteAll can take it again.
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
  public Object getById(int zalvadorId, Continuation<? super ZalvadorEntity> continuation) {
    final String _sql = "SELECT * FROM hippo_zalvador WHERE zalvadorId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zalvadorId);
    final Callable<ZalvadorEntity> _callable = new Callable<ZalvadorEntity>() {
      @Override
      public ZalvadorEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are found by name, so the read does not depend on the order of columns
          // in SELECT *. A missing column throws.
          final int _cursorIndexOfZalvadorId = CursorUtil.getColumnIndexOrThrow(_cursor, "zalvadorId");
          final int _cursorIndexOfResourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_version");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final ZalvadorEntity _result;
          // Builds the entity from the first row only; an empty result gives null. A NULL
          // resource_version would come back as 0 from getInt.
          if(_cursor.moveToFirst()) {
            final int _tmpZalvadorId;
            _tmpZalvadorId = _cursor.getInt(_cursorIndexOfZalvadorId);
            final int _tmpResourceVersion;
            _tmpResourceVersion = _cursor.getInt(_cursorIndexOfResourceVersion);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _result = new ZalvadorEntity(_tmpZalvadorId,_tmpResourceVersion,_tmpValue);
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
