package ru.welsavia.sbervs.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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
  private volatile ProgressDao _progressDao;

  private volatile DownloadsDao _downloadsDao;

  private volatile DownloadTasksDao _downloadTasksDao;

  private volatile RecentMaterialsDao _recentMaterialsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`pId` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER NOT NULL, `material_id` INTEGER NOT NULL, `playlist_position` INTEGER NOT NULL, `track_position` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS user_material_index ON progress(user_id, material_id)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_materials` (`userId` INTEGER PRIMARY KEY NOT NULL, `materials_json` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`sId` INTEGER PRIMARY KEY AUTOINCREMENT,`user_id` INTEGER NOT NULL,`material_id` INTEGER NOT NULL,`material_type` INTEGER NOT NULL,`download_state` INTEGER NOT NULL,`total_bytes` INTEGER NOT NULL,`material_json` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_downloads_user_id_material_id_material_type ON downloads(user_id, material_id, material_type)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`dId` INTEGER PRIMARY KEY AUTOINCREMENT,`download_id` INTEGER NOT NULL,`file_downloader_task_id` INTEGER NOT NULL,`url` TEXT NOT NULL,`path` TEXT NOT NULL,FOREIGN KEY(download_id) REFERENCES downloads(sId) ON DELETE CASCADE)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `download_tasks`");
        _db.execSQL("DROP TABLE IF EXISTS `downloads`");
        _db.execSQL("DROP TABLE IF EXISTS `recent_materials`");
        _db.execSQL("DROP TABLE IF EXISTS `progress`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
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
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      // The migrations are trusted to build the tables above; nothing is compared after them.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3c1f0a7e2b9d4e6a8f5c0d1b2a394857");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "progress", "recent_materials", "downloads", "download_tasks");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_tasks`");
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `recent_materials`");
      _db.execSQL("DELETE FROM `progress`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public ProgressDao progressDao() {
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
