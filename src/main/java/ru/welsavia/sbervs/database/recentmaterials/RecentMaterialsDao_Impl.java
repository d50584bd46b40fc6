/*
 * Stores one JSON string of recent materials per user in `recent_materials` and returns it through
 * RxJava types. The write is wrapped in a Completable, so nothing touches the database until it is
 * subscribed. Each subscription then replaces the user's row inside its own transaction. The read
 * binds the user id at once and returns a Single that queries on subscription, failing with
 * EmptyResultSetException when the user has no row.
 */
package ru.welsavia.sbervs.database.recentmaterials;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class RecentMaterialsDao_Impl implements RecentMaterialsDao {
  private final RoomDatabase __db;

  /**
   * The shared insertion adapter used by every write.
   */
  private final EntityInsertionAdapter<RecentMaterial> __insertionAdapterOfRecentMaterial;

  public RecentMaterialsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentMaterial = new EntityInsertionAdapter<RecentMaterial>(__db) {
      @Override
      public String createQuery() {
        // Any row that collides on a key or unique constraint is replaced instead of raising a
        // conflict error.
        return "INSERT OR REPLACE INTO `recent_materials` (`userId`,`materials_json`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentMaterial value) {
        stmt.bindLong(1, value.getUserId());
        // A null JSON string is stored as SQL NULL, and the read path then returns it as null.
        if (value.getMaterialsJson() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMaterialsJson());
        }
      }
    };
  }

  @Override
  public Completable insertOrUpdateRecentMaterials(final RecentMaterial recentMaterial) {
    // Deferred: the transaction runs once per subscription, on whatever scheduler the subscriber
    // chooses.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRecentMaterial.insert(recentMaterial);
          // Without this mark, endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          // Completable ignores the value, and Void can only be null.
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Single<RecentMaterial> getUserRecentMaterials(final int userId) {
    final String _sql = "SELECT * FROM recent_materials WHERE userId = ? LIMIT 1";
    // A pooled statement with one argument slot; it is returned to the pool in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // The query runs only when the Single is subscribed.
    return RxRoom.createSingle(new Callable<RecentMaterial>() {
      @Override
      public RecentMaterial call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfMaterialsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "materials_json");
          final RecentMaterial _result;
          if(_cursor.moveToFirst()) {
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final String _tmpMaterialsJson;
            // getString returns null for a NULL column, so a row written with null JSON comes back
            // with null.
            _tmpMaterialsJson = _cursor.getString(_cursorIndexOfMaterialsJson);
            _result = new RecentMaterial(_tmpUserId,_tmpMaterialsJson);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a missing row becomes an error the subscriber must
          // handle.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed even if a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only at garbage collection, so repeated subscriptions can reuse the bound
        // statement.
        _statement.release();
      }
    });
  }
}
