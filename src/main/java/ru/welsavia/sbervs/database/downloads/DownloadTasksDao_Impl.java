/*
 * Writes rows to the download_tasks table through Room. The constructor builds an insertion
 * adapter that pairs an INSERT OR REPLACE statement with a binder for DownloadTask fields, and
 * insertOrUpdateDownloadTask runs that adapter inside a single transaction.
 */
package ru.welsavia.sbervs.database.downloads;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadTasksDao_Impl extends DownloadTasksDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadTask> __insertionAdapterOfDownloadTask;

  public DownloadTasksDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadTask = new EntityInsertionAdapter<DownloadTask>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `download_tasks` (`dId`,`download_id`,`file_downloader_task_id`,`url`,`path`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadTask value) {
        // Placeholders are filled in the statement's column order. The nullable id, url and path
        // go in as SQL NULL when absent, while the two numeric ids are primitives and are always
        // bound as numbers.
        if (value.getDId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getDId());
        }
        stmt.bindLong(2, value.getDownloadId());
        stmt.bindLong(3, value.getFileDownloaderTaskId());
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPath());
        }
      }
    };
  }

  @Override
  public void insertOrUpdateDownloadTask(final DownloadTask task) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and the endTransaction in finally
    // rolls the write back, leaving the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadTask.insert(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
