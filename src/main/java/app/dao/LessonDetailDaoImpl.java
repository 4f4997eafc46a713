/*
 * Room data-access object for the hippo_lesson_detail table, whose rows pair a text key with a
 * lesson_detail string. The constructor builds one insert adapter, one update adapter and two
 * shared statements against the given RoomDatabase. Each Continuation-taking method runs its work
 * through CoroutinesRoom.execute. Every write is wrapped in begin, setTransactionSuccessful and
 * end, so a statement that throws leaves the table unchanged. Statements taken from a shared
 * statement or a RoomSQLiteQuery are released in finally blocks, so they are handed back even when
 * execution fails.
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

import app.entity.LessonDetailEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LessonDetailDaoImpl
    implements LessonDetailDao
{

    /**
     * Database that every adapter and statement below is built against and every transaction is
     * opened on.
     */
    public final RoomDatabase database;

    public final EntityInsertionAdapter<LessonDetailEntity> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<LessonDetailEntity> deletionOrUpdateAdapter;

    public final SharedSQLiteStatement updateStatement;

    public final SharedSQLiteStatement deleteAllStatement;

public LessonDetailDaoImpl(RoomDatabase database)
    {
        super();
        this.database = database;
        // Binds key to parameter 1 and lesson_detail to parameter 2; a null field becomes SQL NULL
        // instead of being passed to bindString. INSERT OR REPLACE makes an insert that conflicts
        // with an existing row on a unique constraint replace that row rather than fail.
        this.insertionAdapter = new EntityInsertionAdapter<LessonDetailEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LessonDetailEntity entity) {
                if (entity.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getKey());
                }

                if (entity.getLessonDetail() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getLessonDetail());
                }

            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `hippo_lesson_detail` (`key`,`lesson_detail`) VALUES (?,?)";
            }
        };
        // Binds three parameters: the key and lesson_detail for the SET clause, then the entity's
        // key again for the WHERE clause. The matched row is therefore the one already holding
        // that key, and its key is rewritten to the same value.
        this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<LessonDetailEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, LessonDetailEntity entity) {
                if (entity.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getKey());
                }

                if (entity.getLessonDetail() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getLessonDetail());
                }

                // Parameter 3 feeds WHERE `key` = ?. A null key binds NULL, and because NULL =
                // NULL is not true in SQL, no row is updated.
                if (entity.getKey() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getKey());
                }

            }

            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `hippo_lesson_detail` SET `key` = ?,`lesson_detail` = ? WHERE `key` = ?";
            }
        };
        // Partial update that changes only lesson_detail. Its parameters are value first and key
        // second, and updateLessonDetail binds them in that order.
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE hippo_lesson_detail SET lesson_detail = ? WHERE `key` = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM hippo_lesson_detail";
            }
        };
    }

    @Override
    public Object insert(final LessonDetailEntity entity, Continuation<? super Unit> continuation) {
        // true selects Room's transaction executor for the callable; getByKey passes false and
        // gets the query executor.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If the adapter throws, setTransactionSuccessful is never reached and
                // endTransaction in finally rolls the insert back. The exception then propagates
                // with nothing written.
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
    public Object update(final LessonDetailEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();

                Unit result;
                try {
                    // handle binds the entity and runs the UPDATE; it changes zero rows when no
                    // row has the entity's key.
                    deletionOrUpdateAdapter.handle(entity);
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
    public Object updateLessonDetail(final String key, final String lessonDetail, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement must be handed back with release, which the finally below
                // does even when execution throws.
                SupportSQLiteStatement _stmt = updateStatement.acquire();
                if (lessonDetail == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, lessonDetail);
                }

                if (key == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, key);
                }

                // Parameters are bound before the transaction starts; only the execution happens
                // inside it.
                database.beginTransaction();

                Unit result;
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    // Released only after endTransaction, so the statement is not handed back
                    // while its transaction is still open.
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
                // No WHERE clause, so every row is removed; on an empty table this finishes
                // normally and changes nothing.
                SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                database.beginTransaction();

                Unit result;
                try {
                    _stmt.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    result = Unit.INSTANCE;
                }
                finally
                {
                    database.endTransaction();
                    deleteAllStatement.release(_stmt);
                }

                return result;
            }
        }, continuation);
    }

    @Override
    public Object getByKey(final String key, Continuation<? super LessonDetailEntity> continuation) {
        // The query and its one bound key are prepared on the calling thread, before execute. The
        // callable releases the query after closing the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hippo_lesson_detail WHERE `key` = ?", 1);
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }

        return CoroutinesRoom.execute(this.database, false, new Callable<LessonDetailEntity>() {
            @Override
            public LessonDetailEntity call() throws Exception {
                Cursor _cursor = DBUtil.query(database, _statement, false, null);

                LessonDetailEntity found;
                try {
                    // Columns are looked up by name, so a table lacking either column throws here
                    // instead of reading the wrong column.
                    int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    int _cursorIndexOfLessonDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "lesson_detail");
                    LessonDetailEntity _result = null;
                    // Only the first row is read. When no row matches, including when the key is
                    // null, the result stays null.
                    if (_cursor.moveToFirst()) {
                        String _tmpKey = _cursor.getString(_cursorIndexOfKey);
                        String _tmpLessonDetail = _cursor.getString(_cursorIndexOfLessonDetail);
                        _result = new LessonDetailEntity(_tmpKey, _tmpLessonDetail);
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

    public static RoomDatabase getDatabase(LessonDetailDaoImpl dao) {
        return dao.database;
    }

    /**
     * Declared with the raw adapter type, so callers receive it without the LessonDetailEntity
     * type argument.
     */
    public static EntityInsertionAdapter getInsertionAdapter(LessonDetailDaoImpl dao) {
        return dao.insertionAdapter;
    }

    public static EntityDeletionOrUpdateAdapter getDeletionAdapter(LessonDetailDaoImpl dao) {
        return dao.deletionOrUpdateAdapter;
    }

    public static SharedSQLiteStatement getUpdateStatement(LessonDetailDaoImpl dao) {
        return dao.updateStatement;
    }

    public static SharedSQLiteStatement getDeleteAllStatement(LessonDetailDaoImpl dao) {
        return dao.deleteAllStatement;
    }
}
