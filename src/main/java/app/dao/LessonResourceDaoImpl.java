/*
 * Room data-access object for hippo_lesson_resource, whose rows hold a text key, an integer
 * resource_version and a lesson_resource_detail string. The constructor, placed at the end of the
 * class, creates the adapters and shared statements that the methods above it depend on. Every
 * method hands a Callable to CoroutinesRoom.execute. Writes open an explicit transaction and
 * commit only if execution completes, while getByKey reads outside one and maps at most one row to
 * a LessonResourceEntity. Shared statements and the pooled query are released in finally blocks,
 * so each is handed back even on failure.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.entity.LessonResourceEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LessonResourceDaoImpl
    implements LessonResourceDao
{

    /**
     * Database that all adapters, statements and transactions of this instance use.
     */
    public final RoomDatabase database;

    public final EntityInsertionAdapter<LessonResourceEntity> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<LessonResourceEntity> deletionOrUpdateAdapter;

    public final SharedSQLiteStatement updateStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Unlike insert, this returns from inside the try. The finally still runs endTransaction
     * first, and it commits because setTransactionSuccessful was already called.
     */
    @Override
    public Object update(final LessonResourceEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // Runs the four-parameter UPDATE built in the constructor; an entity whose key
                    // matches no row changes nothing.
                    deletionOrUpdateAdapter.handle(entity);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }


    @Override
    public Object insert(final LessonResourceEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // An exception from the adapter skips setTransactionSuccessful, so endTransaction
                // rolls the insert back before the exception reaches the caller.
                database.beginTransaction();

                Unit result;
                try {
                    insertionAdapter.insert(entity);
                    database.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }

                return result;
            }
        }, continuation);
    }

    @Override
    public Object updateLessonResourceDetail(final String key, final String lessonResourceDetail, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The acquired statement must be released; the finally below does this after
                // ending the transaction.
                SupportSQLiteStatement _stmt = updateStatement.acquire();
                if (lessonResourceDetail == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, lessonResourceDetail);
                }

                if (key == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, key);
                }

                // Parameters are bound before the transaction begins; only executeUpdateDelete
                // runs inside it.
                database.beginTransaction();

                Unit result;
                try {
                    // The affected-row count is discarded, so an unknown key completes normally
                    // with nothing changed.
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    updateStatement.release(_stmt);
                }

                return result;
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Deletes every row of the table; the transaction makes the delete all-or-nothing.
                SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                database.beginTransaction();

                Unit result;
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteAllStatement.release(_stmt);
                }

                return result;
            }
        }, continuation);
    }

    @Override
    public Object getByKey(final String key, Continuation<? super LessonResourceEntity> continuation) {
        // The query takes one argument, and it is bound here on the calling thread before execute
        // is called.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hippo_lesson_resource WHERE `key` = ?", 1);
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }

        // false: a single read is run without the transaction executor that the writes request.
        return CoroutinesRoom.execute(this.database, false, new Callable<LessonResourceEntity>() {
            @Override
            public LessonResourceEntity call() throws Exception {
                Cursor _cursor = DBUtil.query(database, _statement, false, null);

                LessonResourceEntity found;
                try {
                    int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    // Each of the three columns is found by name; a table lacking one throws here
                    // instead of mapping wrong data.
                    int _cursorIndexOfResourceVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "resource_version");
                    int _cursorIndexOfLessonResourceDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "lesson_resource_detail");
                    LessonResourceEntity _result = null;
                    // Only the first row is mapped; with no match the method yields null rather
                    // than throwing.
                    if (_cursor.moveToFirst()) {
                        String _tmpKey = _cursor.getString(_cursorIndexOfKey);
                        // resource_version is read as an int, the type the entity constructor
                        // takes and the bind code widens to long.
                        int _tmpResourceVersion = _cursor.getInt(_cursorIndexOfResourceVersion);
                        String _tmpLessonResourceDetail = _cursor.getString(_cursorIndexOfLessonResourceDetail);
                        _result = new LessonResourceEntity(_tmpKey, _tmpResourceVersion, _tmpLessonResourceDetail);
                    }

                    found = _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }

                return found;
            }
        }, continuation);
    }

    // static accessors to the DAO's fields

    public static RoomDatabase getDatabase(LessonResourceDaoImpl dao) {
        return dao.database;
    }

    /**
     * Declared with the raw adapter type, so the LessonResourceEntity type argument is lost to
     * callers.
     */
    public static EntityInsertionAdapter getInsertionAdapter(LessonResourceDaoImpl dao) {
        return dao.insertionAdapter;
    }

    public static EntityDeletionOrUpdateAdapter getDeletionAdapter(LessonResourceDaoImpl dao) {
        return dao.deletionOrUpdateAdapter;
    }

    public static SharedSQLiteStatement getUpdateStatement(LessonResourceDaoImpl dao) {
        return dao.updateStatement;
    }

    public static SharedSQLiteStatement getDeleteAllStatement(LessonResourceDaoImpl dao) {
        return dao.deleteAllStatement;
    }

/**
 * All four collaborators are created against the one database passed in, so every method on an
 * instance shares it.
 */
public LessonResourceDaoImpl(RoomDatabase database)
    {
        super();
        this.database = database;
        // Binds key, resource_version and lesson_resource_detail in column order. INSERT OR
        // REPLACE makes a conflicting insert replace the existing row rather than fail.
        this.insertionAdapter = new EntityInsertionAdapter<LessonResourceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LessonResourceEntity entity) {
                if (entity.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getKey());
                }

                // resource_version is a primitive int, so it needs no null check, and it is
                // widened to long because bindLong is the integer binder.
                statement.bindLong(2, (long)entity.getResourceVersion());
                if (entity.getLessonResourceDetail() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getLessonResourceDetail());
                }

            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `hippo_lesson_resource` (`key`,`resource_version`,`lesson_resource_detail`) VALUES (?,?,?)";
            }
        };
        // Binds four parameters: three for the SET clause, then the key again as parameter 4 for
        // the WHERE clause.
        this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<LessonResourceEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LessonResourceEntity entity) {
                if (entity.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getKey());
                }

                statement.bindLong(2, (long)entity.getResourceVersion());
                if (entity.getLessonResourceDetail() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getLessonResourceDetail());
                }

                // A null key binds NULL here, which matches no row, since NULL = NULL is not true
                // in SQL.
                if (entity.getKey() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getKey());
                }

            }

            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `hippo_lesson_resource` SET `key` = ?,`resource_version` = ?,`lesson_resource_detail` = ? WHERE `key` = ?";
            }
        };
        // Changes only lesson_resource_detail and leaves resource_version as stored; the detail is
        // bound first and the key second.
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE hippo_lesson_resource SET lesson_resource_detail = ? WHERE `key` = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM hippo_lesson_resource";
            }
        };
    }
}
