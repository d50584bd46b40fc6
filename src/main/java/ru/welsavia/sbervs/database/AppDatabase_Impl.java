/*
 * Builds and opens the app's SQLite store through Room. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops, opens and checks four tables, then hands the result to the
 * configured open-helper factory. When a connection opens, onOpen records it, enables foreign keys
 * and starts the invalidation tracker over the same four tables that createInvalidationTracker
 * names. The four DAO getters build their DAOs lazily, once each, around this database object.
 * clearAllTables empties all four tables in one transaction, with the child table first.
 */
package ru.welsavia.sbervs.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import ru.welsavia.sbervs.database.downloads.DownloadTasksDao;
import ru.welsavia.sbervs.database.downloads.DownloadTasksDao_Impl;
import ru.welsavia.sbervs.database.downloads.DownloadsDao;
import ru.welsavia.sbervs.database.downloads.DownloadsDao_Impl;
import ru.welsavia.sbervs.database.progress.ProgressDao;
import ru.welsavia.sbervs.database.progress.ProgressDao_Impl;
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao;
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao_Impl;

/**
 * Room.databaseBuilder finds this class by name (AppDatabase + "_Impl"). It creates the version 3
 * schema that the hand-written DAOs and MigrationFrom1To2/MigrationFrom2To3 use, and turns foreign
 * keys on for every connection so deleting a downloads row removes its download_tasks rows.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field stays null until its getter first runs. The fields are volatile, so the
  // getter's unlocked first read sees an instance that another thread has fully published inside
  // its synchronized block.
  private volatile ProgressDao _progressDao;

  private volatile DownloadsDao _downloadsDao;

  private volatile DownloadTasksDao _downloadTasksDao;

  private volatile RecentMaterialsDao _recentMaterialsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) carries the schema version. For a new file RoomOpenHelper calls createAllTables
    // and then onCreate. When the stored version is older, it runs the migrations and then
    // onValidateSchema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // pId is an INTEGER PRIMARY KEY AUTOINCREMENT column, so SQLite assigns it on insert. The
        // schema check below expects it as nullable with key position 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`pId` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER NOT NULL, `material_id` INTEGER NOT NULL, `playlist_position` INTEGER NOT NULL, `track_position` INTEGER NOT NULL)");
        // This unique index allows one progress row per user and material pair. Under SQLite's
        // default conflict handling, a second plain insert for the same pair fails the constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS user_material_index ON progress(user_id, material_id)");
        // userId is the primary key, so recent_materials holds exactly one JSON text per user.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_materials` (`userId` INTEGER PRIMARY KEY NOT NULL, `materials_json` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`sId` INTEGER PRIMARY KEY AUTOINCREMENT,`user_id` INTEGER NOT NULL,`material_id` INTEGER NOT NULL,`material_type` INTEGER NOT NULL,`download_state` INTEGER NOT NULL,`total_bytes` INTEGER NOT NULL,`material_json` TEXT NOT NULL)");
        // The unique key spans three columns. The same material id may be stored once per material
        // type for a user, but not twice with the same type.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_downloads_user_id_material_id_material_type ON downloads(user_id, material_id, material_type)");
        // Once onOpen turns foreign keys on, inserting a task whose download_id matches no
        // downloads.sId fails. The parent downloads row must therefore be written before its
        // tasks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`dId` INTEGER PRIMARY KEY AUTOINCREMENT,`download_id` INTEGER NOT NULL,`file_downloader_task_id` INTEGER NOT NULL,`url` TEXT NOT NULL,`path` TEXT NOT NULL,FOREIGN KEY(download_id) REFERENCES downloads(sId) ON DELETE CASCADE)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Tables are dropped child first, so no download_tasks row is left referring to a
        // downloads table that is already gone.
        _db.execSQL("DROP TABLE IF EXISTS `download_tasks`");
        _db.execSQL("DROP TABLE IF EXISTS `downloads`");
        _db.execSQL("DROP TABLE IF EXISTS `recent_materials`");
        _db.execSQL("DROP TABLE IF EXISTS `progress`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the RoomDatabase.Callback list from the builder and is null when none
        // were added, so both loops in this delegate guard against null.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite leaves foreign keys off by default, and the setting is per connection.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is set up on this connection before any user onOpen callback
        // runs.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      // After a migration the tables must match the ones createAllTables makes.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each expected TableInfo mirrors one CREATE statement above: column names, types, NOT
        // NULL flags and primary-key positions, plus its one unique index or foreign key. The TEXT
        // columns are built directly because the column helper only makes INTEGER columns.
        final TableInfo[] _expected = {
            table("progress", null, index("user_material_index", "user_id", "material_id"),
                column("pId", false, 1), column("user_id", true, 0), column("material_id", true, 0),
                column("playlist_position", true, 0), column("track_position", true, 0)),
            table("recent_materials", null, null, column("userId", true, 1),
                new TableInfo.Column("materials_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)),
            table("downloads", null, index("index_downloads_user_id_material_id_material_type", "user_id", "material_id", "material_type"),
                column("sId", false, 1), column("user_id", true, 0), column("material_id", true, 0), column("material_type", true, 0),
                column("download_state", true, 0), column("total_bytes", true, 0),
                new TableInfo.Column("material_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)),
            table("download_tasks", new TableInfo.ForeignKey("downloads", "CASCADE", "NO ACTION", Arrays.asList("download_id"), Arrays.asList("sId")), null,
                column("dId", false, 1), column("download_id", true, 0), column("file_downloader_task_id", true, 0),
                new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        };
        // Tables are checked in array order, and the first mismatch ends the check. The failure
        // message therefore names only that table and shows both the expected and the found
        // descriptions.
        for (TableInfo _info : _expected) {
          final TableInfo _existing = TableInfo.read(_db, _info.name);
          if (!_info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, _info.name + "\n Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3c1f0a7e2b9d4e6a8f5c0d1b2a394857");
    // The database file name comes from the Room configuration. The factory chooses the helper
    // implementation, so this method never opens the database itself.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  // primaryKeyPosition 1 marks the single key column and 0 marks a column outside the key. For
  // example, column("pId", false, 1) describes a nullable INTEGER key column.
  private static TableInfo.Column column(String name, boolean notNull, int primaryKeyPosition) {
    return new TableInfo.Column(name, "INTEGER", notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
  }

  // Every index built here is unique with all columns ascending. Collections.nCopies supplies one
  // "ASC" per column, so the three-column downloads index gets a list of three.
  private static TableInfo.Index index(String name, String... columns) {
    return new TableInfo.Index(name, true, Arrays.asList(columns), Collections.nCopies(columns.length, "ASC"));
  }

  // A null foreignKey or index leaves that set empty, which is how a table without one must be
  // described for TableInfo.equals to match. Columns are keyed by name, so a repeated name keeps
  // only the last column.
  private static TableInfo table(String name, TableInfo.ForeignKey foreignKey, TableInfo.Index index, TableInfo.Column... columns) {
    final HashMap<String, TableInfo.Column> _columns = new HashMap<>();
    for (TableInfo.Column _column : columns) {
      _columns.put(_column.name, _column);
    }
    final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<>();
    if (foreignKey != null) _foreignKeys.add(foreignKey);
    final HashSet<TableInfo.Index> _indices = new HashSet<>();
    if (index != null) _indices.add(index);
    return new TableInfo(name, _columns, _foreignKeys, _indices);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches only these four names, and they must match the CREATE statements
    // exactly.
    return new InvalidationTracker(this, "progress", "recent_materials", "downloads", "download_tasks");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed in the
    // builder. The check runs before any connection is requested.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // download_tasks is emptied before downloads, so no task row refers to a deleted parent
      // while the transaction runs.
      _db.execSQL("DELETE FROM `download_tasks`");
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `recent_materials`");
      _db.execSQL("DELETE FROM `progress`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached. If any DELETE throws,
      // all four deletions roll back together.
      super.endTransaction();
    }
  }

  @Override
  public ProgressDao progressDao() {
    // The fast path skips the lock once the DAO exists. Inside the lock the null test is repeated,
    // so two threads that race past the first check still create only one ProgressDao_Impl.
    if (_progressDao != null) {
      return _progressDao;
    }
    synchronized (this) {
      if (_progressDao == null) {
        _progressDao = new ProgressDao_Impl(this);
      }
      return _progressDao;
    }
  }

  @Override
  public DownloadsDao downloadsDao() {
    if (_downloadsDao != null) {
      return _downloadsDao;
    }
    // The lock is taken on this database object, the same monitor that the other three DAO getters
    // use. A first call to one getter therefore briefly blocks a first call to another.
    synchronized (this) {
      if (_downloadsDao == null) {
        _downloadsDao = new DownloadsDao_Impl(this);
      }
      return _downloadsDao;
    }
  }

  @Override
  public DownloadTasksDao downloadTasksDao() {
    if (_downloadTasksDao != null) {
      return _downloadTasksDao;
    }
    synchronized (this) {
      if (_downloadTasksDao == null) {
        _downloadTasksDao = new DownloadTasksDao_Impl(this);
      }
      return _downloadTasksDao;
    }
  }

  @Override
  public RecentMaterialsDao recentMaterialsDao() {
    if (_recentMaterialsDao != null) {
      return _recentMaterialsDao;
    }
    synchronized (this) {
      if (_recentMaterialsDao == null) {
        _recentMaterialsDao = new RecentMaterialsDao_Impl(this);
      }
      return _recentMaterialsDao;
    }
  }
}
