/*
 * Persists playback progress per user and material in the SQLite `progress` table through Room,
 * and reads it back as an RxJava Single. The constructor builds one insertion adapter, and
 * insertOrUpdateProgress runs its statement inside a transaction on the calling thread.
 * getUserProgress binds both ids at once but runs the query only when the Single is subscribed. If
 * no row matches, the Single fails with EmptyResultSetException.
 */
package ru.welsavia.sbervs.database.progress;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ProgressDao_Impl implements ProgressDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and binds one Progress into it per call; every
   * insertOrUpdateProgress call shares it.
   */
  private final EntityInsertionAdapter<Progress> __insertionAdapterOfProgress;

  public ProgressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgress = new EntityInsertionAdapter<Progress>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that collides on a primary key or unique constraint
        // and writes the new one, so saving twice overwrites rather than fails.
        return "INSERT OR REPLACE INTO `progress` (`pId`,`user_id`,`material_id`,`playlist_position`,`track_position`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Progress value) {
        // A null pId is bound as SQL NULL; passing it to bindLong would unbox null and throw
        // NullPointerException.
        if (value.getPId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getPId());
        }
        stmt.bindLong(2, value.getUserId());
        stmt.bindLong(3, value.getMaterialId());
        stmt.bindLong(4, value.getPlaylistPosition());
        // Parameter indices start at 1 and must follow the column order in the INSERT text above.
        stmt.bindLong(5, value.getTrackPosition());
      }
    };
  }

  @Override
  public void insertOrUpdateProgress(final Progress progress) {
    // Room's guard that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProgress.insert(progress);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<Progress> getUserProgress(final int userId, final int materialId) {
    final String _sql = "SELECT * FROM progress WHERE user_id = ? AND material_id = ?";
    // Takes a pooled statement sized for two arguments; it goes back to the pool only in finalize
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, materialId);
    // The query runs on each subscription, not here, and reuses the arguments bound above.
    return RxRoom.createSingle(new Callable<Progress>() {
      @Override
      public Progress call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfMaterialId = CursorUtil.getColumnIndexOrThrow(_cursor, "material_id");
          final int _cursorIndexOfPlaylistPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_position");
          final int _cursorIndexOfTrackPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "track_position");
          final Progress _result;
          // Only the first row is read; further rows for the same user and material are ignored.
          if(_cursor.moveToFirst()) {
            final Integer _tmpPId;
            if (_cursor.isNull(_cursorIndexOfPId)) {
              _tmpPId = null;
            } else {
              _tmpPId = _cursor.getInt(_cursorIndexOfPId);
            }
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final int _tmpMaterialId;
            _tmpMaterialId = _cursor.getInt(_cursorIndexOfMaterialId);
            final int _tmpPlaylistPosition;
            _tmpPlaylistPosition = _cursor.getInt(_cursorIndexOfPlaylistPosition);
            final long _tmpTrackPosition;
            // Read as long, matching bindLong on write, so values beyond int range are not
            // truncated.
            _tmpTrackPosition = _cursor.getLong(_cursorIndexOfTrackPosition);
            _result = new Progress(_tmpPId,_tmpUserId,_tmpMaterialId,_tmpPlaylistPosition,_tmpTrackPosition);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a user with no saved progress gets an error that
          // subscribers must handle.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releasing only on garbage collection keeps the statement valid across repeated
        // subscriptions.
        _statement.release();
      }
    });
  }
}
