/*
 * Implements the Room database for five tables, each with a primary key column and TEXT payload
 * columns. It supplies the SQLite open helper, whose delegate creates, drops, validates and opens
 * the schema, plus an invalidation tracker over the same table names, a bulk clear, and lazily
 * built DAO instances. When the file is first opened, the delegate either creates the tables or
 * validates them against the expected schema; onOpen then records the database and starts
 * invalidation tracking. The table names recur in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, and must stay in step across all
 * of them.
 */
package com.melledor.common.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.dao.LessonDetailDao;
import app.dao.LessonDetailDaoImpl;
import app.dao.LessonResourceDao;
import app.dao.LessonResourceDaoImpl;
import app.dao.MyReportDao;
import app.dao.MyReportDao_Impl;
import app.dao.ZalvadorDao;
import app.dao.ZalvadorDao_Impl;
import app.dao.ReportWallDao;
import app.dao.ReportWallDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class HippoDatabase_Impl extends HippoDatabase {
  /**
   * Cached DAO instance, null until zalvadorDataDao first builds it. volatile lets the getter's
   * unlocked null check see a fully published instance, and the four fields below work the same
   * way.
   */
  public volatile ZalvadorDao zalvadorDao;

  public volatile MyReportDao myReportDao;

  public volatile ReportWallDao reportWallDao;

  public volatile LessonDetailDao lessonDetailDao;

  public volatile LessonResourceDao lessonResourceDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate argument 1 is the schema version RoomOpenHelper uses for upgrades. The first
    // string passed after the delegate must equal the identity_hash that createAllTables writes,
    // because RoomOpenHelper checks the stored value when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes rerunning these statements harmless. Each column is NOT NULL, and
        // every column set must equal the one built in onValidateSchema, or validation fails on
        // the next open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hippo_zalvador` (`zalvadorId` INTEGER NOT NULL, `resource_version` INTEGER NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`zalvadorId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hippo_my_report` (`reportId` INTEGER NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`reportId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hippo_report_wall` (`id` INTEGER NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hippo_lesson_detail` (`key` TEXT NOT NULL, `lesson_detail` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hippo_lesson_resource` (`key` TEXT NOT NULL, `resource_version` INTEGER NOT NULL, `lesson_resource_detail` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row under the fixed id, so recreating the schema overwrites
        // the stored identity instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b56ce0df864a37655aed20433a307161')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the five entity tables are dropped; room_master_table survives and is rewritten by
        // createAllTables. Callbacks hear onDestructiveMigration only after every drop, so they
        // see the emptied schema.
        _db.execSQL("DROP TABLE IF EXISTS `hippo_zalvador`");
        _db.execSQL("DROP TABLE IF EXISTS `hippo_my_report`");
        _db.execSQL("DROP TABLE IF EXISTS `hippo_report_wall`");
        _db.execSQL("DROP TABLE IF EXISTS `hippo_lesson_detail`");
        _db.execSQL("DROP TABLE IF EXISTS `hippo_lesson_resource`");
        // Every callback loop in this delegate checks mCallbacks for null first and does nothing
        // when it is null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the tracker and callbacks run, so both can already reach
        // the open database through this object.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers before migrations run; onPostMigrate restores
        // nothing, since the tracker below lists no shadow tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table's expected schema with the one found on disk.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // The third Column argument true means NOT NULL, and the fourth is the primary-key
        // position. zalvadorId gets 1 as the sole key column and the other columns get 0, matching
        // PRIMARY KEY(`zalvadorId`) in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsHippoZalvador = new HashMap<String, TableInfo.Column>(3);
        _columnsHippoZalvador.put("zalvadorId", new TableInfo.Column("zalvadorId", "INTEGER", true, 1, null, 1));
        _columnsHippoZalvador.put("resource_version", new TableInfo.Column("resource_version", "INTEGER", true, 0, null, 1));
        _columnsHippoZalvador.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHippoZalvador = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHippoZalvador = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHippoZalvador = new TableInfo("hippo_zalvador", _columnsHippoZalvador, _foreignKeysHippoZalvador, _indicesHippoZalvador);
        // TableInfo.read inspects the live table. A missing table or any difference in columns,
        // foreign keys or indices makes the equals check below false.
        final TableInfo _existingHippoZalvador = TableInfo.read(_db, "hippo_zalvador");
        if (!_infoHippoZalvador.equals(_existingHippoZalvador)) {
          // The check returns at the first mismatching table, so later tables are not examined.
          // The message names the table, its entity class, and the expected and found schemas.
          return new RoomOpenHelper.ValidationResult(false, "hippo_zalvador(com.melledor.common.database.entity.ZalvadorDatabaseEntity).\n"
                  + " Expected:\n" + _infoHippoZalvador + "\n"
                  + " Found:\n" + _existingHippoZalvador);
        }
        // The remaining tables follow the same pattern, in the order createAllTables creates them.
        final HashMap<String, TableInfo.Column> _columnsHippoMyReport = new HashMap<String, TableInfo.Column>(2);
        _columnsHippoMyReport.put("reportId", new TableInfo.Column("reportId", "INTEGER", true, 1, null, 1));
        _columnsHippoMyReport.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHippoMyReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHippoMyReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHippoMyReport = new TableInfo("hippo_my_report", _columnsHippoMyReport, _foreignKeysHippoMyReport, _indicesHippoMyReport);
        final TableInfo _existingHippoMyReport = TableInfo.read(_db, "hippo_my_report");
        if (!_infoHippoMyReport.equals(_existingHippoMyReport)) {
          return new RoomOpenHelper.ValidationResult(false, "hippo_my_report(com.melledor.common.database.entity.MyReportDatabaseEntity).\n"
                  + " Expected:\n" + _infoHippoMyReport + "\n"
                  + " Found:\n" + _existingHippoMyReport);
        }
        final HashMap<String, TableInfo.Column> _columnsHippoReportWall = new HashMap<String, TableInfo.Column>(2);
        _columnsHippoReportWall.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsHippoReportWall.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHippoReportWall = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHippoReportWall = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHippoReportWall = new TableInfo("hippo_report_wall", _columnsHippoReportWall, _foreignKeysHippoReportWall, _indicesHippoReportWall);
        final TableInfo _existingHippoReportWall = TableInfo.read(_db, "hippo_report_wall");
        if (!_infoHippoReportWall.equals(_existingHippoReportWall)) {
          return new RoomOpenHelper.ValidationResult(false, "hippo_report_wall(com.melledor.common.database.entity.ReportWallDatabaseEntity).\n"
                  + " Expected:\n" + _infoHippoReportWall + "\n"
                  + " Found:\n" + _existingHippoReportWall);
        }
        final HashMap<String, TableInfo.Column> _columnsHippoLessonDetail = new HashMap<String, TableInfo.Column>(2);
        // key is TEXT here, so this table and hippo_lesson_resource are keyed by strings rather
        // than integers.
        _columnsHippoLessonDetail.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsHippoLessonDetail.put("lesson_detail", new TableInfo.Column("lesson_detail", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHippoLessonDetail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHippoLessonDetail = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHippoLessonDetail = new TableInfo("hippo_lesson_detail", _columnsHippoLessonDetail, _foreignKeysHippoLessonDetail, _indicesHippoLessonDetail);
        final TableInfo _existingHippoLessonDetail = TableInfo.read(_db, "hippo_lesson_detail");
        if (!_infoHippoLessonDetail.equals(_existingHippoLessonDetail)) {
          return new RoomOpenHelper.ValidationResult(false, "hippo_lesson_detail(com.melledor.common.database.entity.LessonDetailDatabaseEntity).\n"
                  + " Expected:\n" + _infoHippoLessonDetail + "\n"
                  + " Found:\n" + _existingHippoLessonDetail);
        }
        final HashMap<String, TableInfo.Column> _columnsHippoLessonResource = new HashMap<String, TableInfo.Column>(3);
        _columnsHippoLessonResource.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsHippoLessonResource.put("resource_version", new TableInfo.Column("resource_version", "INTEGER", true, 0, null, 1));
        _columnsHippoLessonResource.put("lesson_resource_detail", new TableInfo.Column("lesson_resource_detail", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHippoLessonResource = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHippoLessonResource = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHippoLessonResource = new TableInfo("hippo_lesson_resource", _columnsHippoLessonResource, _foreignKeysHippoLessonResource, _indicesHippoLessonResource);
        final TableInfo _existingHippoLessonResource = TableInfo.read(_db, "hippo_lesson_resource");
        if (!_infoHippoLessonResource.equals(_existingHippoLessonResource)) {
          return new RoomOpenHelper.ValidationResult(false, "hippo_lesson_resource(com.melledor.common.database.entity.LessonResourceDatabaseEntity).\n"
                  + " Expected:\n" + _infoHippoLessonResource + "\n"
                  + " Found:\n" + _existingHippoLessonResource);
        }
        // Reached only when all five tables matched their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b56ce0df864a37655aed20433a307161", "c80f0ab4859f3281e9ae75c634b1443c");
    // The helper is built from the configuration's context and file name. The configured factory
    // chooses the SQLite implementation, and the callback routes its lifecycle events into the
    // delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no shadow tables or views map onto these tables. Tracking
    // therefore covers exactly the five listed names, which must match the real table names for
    // change notifications to fire.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "hippo_zalvador","hippo_my_report","hippo_report_wall","hippo_lesson_detail","hippo_lesson_resource");
  }

  @Override
  public void clearAllTables() {
    // Checked first, so the blocking deletes, checkpoint and VACUUM do not start on the main
    // thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction. If any of them throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back, leaving every table unchanged.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `hippo_zalvador`");
      _db.execSQL("DELETE FROM `hippo_my_report`");
      _db.execSQL("DELETE FROM `hippo_report_wall`");
      _db.execSQL("DELETE FROM `hippo_lesson_detail`");
      _db.execSQL("DELETE FROM `hippo_lesson_resource`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flush the WAL and reclaim space once no transaction is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when an enclosing transaction
      // is still open, for example when clearAllTables runs within another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ZalvadorDao zalvadorDataDao() {
    // Once the field is set, this fast path returns without locking. The second null check inside
    // synchronized stops two threads that both saw null from each building a DAO. The four getters
    // below follow the same scheme.
    if (zalvadorDao != null) {
      return zalvadorDao;
    } else {
      synchronized(this) {
        if(zalvadorDao == null) {
          zalvadorDao = new ZalvadorDao_Impl(this);
        }
        return zalvadorDao;
      }
    }
  }

  @Override
  public MyReportDao myReportDataDao() {
    // Returns the one MyReportDao_Impl shared by every caller of this database object.
    if (myReportDao != null) {
      return myReportDao;
    } else {
      synchronized(this) {
        if(myReportDao == null) {
          myReportDao = new MyReportDao_Impl(this);
        }
        return myReportDao;
      }
    }
  }

  @Override
  public ReportWallDao reportWallDataDao() {
    // Returns the one ReportWallDao_Impl built on first use and reused afterwards.
    if (reportWallDao != null) {
      return reportWallDao;
    } else {
      synchronized(this) {
        if(reportWallDao == null) {
          reportWallDao = new ReportWallDao_Impl(this);
        }
        return reportWallDao;
      }
    }
  }

  @Override
  public LessonDetailDao lessonDetailDao() {
    // LessonDetailDaoImpl is built at most once per database object and then reused.
    if (lessonDetailDao != null) {
      return lessonDetailDao;
    } else {
      synchronized(this) {
        if(lessonDetailDao == null) {
          lessonDetailDao = new LessonDetailDaoImpl(this);
        }
        return lessonDetailDao;
      }
    }
  }

  @Override
  public LessonResourceDao lessonResourceDao() {
    // LessonResourceDaoImpl is built on first call, under the same double-checked lock as the
    // other getters.
    if (lessonResourceDao != null) {
      return lessonResourceDao;
    } else {
      synchronized(this) {
        if(lessonResourceDao == null) {
          lessonResourceDao = new LessonResourceDaoImpl(this);
        }
        return lessonResourceDao;
      }
    }
  }
}
