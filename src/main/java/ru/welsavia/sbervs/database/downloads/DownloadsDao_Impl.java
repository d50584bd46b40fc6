/*
 * Reads and writes rows of the downloads table through Room and loads the download_tasks rows that
 * belong to a download. Writes go through one insertion adapter and three reusable
 * SharedSQLiteStatements; each acquires its statement, binds arguments, runs inside a transaction
 * and releases the statement in a finally block. Reads return RxJava Singles whose callables run
 * the bound query only when subscribed. getDownloadWithTasks first gathers the sId keys from its
 * result rows, then the relationship helper fills one task list per key with a chunked IN query,
 * and finally the first row is paired with its list.
 */
package ru.welsavia.sbervs.database.downloads;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.welsavia.sbervs.domain.downloads.DownloadState;
import ru.welsavia.sbervs.domain.material.MaterialSourceType;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadsDao_Impl extends DownloadsDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert. Its binder depends on the two
  // converter fields below to turn enum values into stored integers.
  private final EntityInsertionAdapter<Download> __insertionAdapterOfDownload;

  // Both converters are shared between the write paths (enum to Integer) and the read paths (int
  // back to enum), so a value stored by one side must map back through the other.
  private final MaterialSourceTypeConverter __materialSourceTypeConverter = new MaterialSourceTypeConverter();

  private final DownloadStateTypeConverter __downloadStateTypeConverter = new DownloadStateTypeConverter();

  // Each SharedSQLiteStatement compiles its SQL once and hands the same statement out again on the
  // next acquire, as long as the previous caller released it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDownload;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllActiveDownloads;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadedMaterial;

  public DownloadsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownload = new EntityInsertionAdapter<Download>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `downloads` (`sId`,`user_id`,`material_id`,`material_type`,`download_state`,`total_bytes`,`material_json`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Download value) {
        if (value.getSId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getSId());
        }
        stmt.bindLong(2, value.getUserId());
        stmt.bindLong(3, value.getMaterialId());
        final Integer _tmp;
        // The converter result is an Integer that bindLong unboxes, so the converter must return
        // non-null for every type stored; a null would throw before the insert runs.
        _tmp = __materialSourceTypeConverter.fromMaterialSourceType(value.getMaterialType());
        stmt.bindLong(4, _tmp);
        final Integer _tmp_1;
        _tmp_1 = __downloadStateTypeConverter.fromDownloadState(value.getDownloadState());
        stmt.bindLong(5, _tmp_1);
        stmt.bindLong(6, value.getTotalBytes());
        if (value.getMaterialJson() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMaterialJson());
        }
      }
    };
    this.__preparedStmtOfDeleteDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE user_id = ? and material_id = ? and material_type = ?";
        return _query;
      }
    };
    // Removes every row for the user whose stored download_state code is 2, whatever the material.
    this.__preparedStmtOfDeleteAllActiveDownloads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE user_id = ? and download_state = 2";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadedMaterial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET material_json = ? WHERE user_id = ? and material_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertOrUpdateDownload(final Download download) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite rowid of the inserted or replacing row. That is the
      // value callers get back as the download's key when they pass a null sId.
      long _result = __insertionAdapterOfDownload.insertAndReturnId(download);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDownload(final int userId, final int materialId, final MaterialSourceType type) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction starts. The release in the finally block runs
    // even when the delete throws, so the shared statement is never left checked out.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDownload.acquire();
    _stmt.bindLong(1, userId);
    _stmt.bindLong(2, materialId);
    final Integer _tmp;
    // The type is converted the same way as on insert, so the delete matches only rows written
    // with the same MaterialSourceType.
    _tmp = __materialSourceTypeConverter.fromMaterialSourceType(type);
    _stmt.bindLong(3, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDownload.release(_stmt);
    }
  }

  @Override
  public void deleteAllActiveDownloads(final int userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllActiveDownloads.acquire();
    _stmt.bindLong(1, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllActiveDownloads.release(_stmt);
    }
  }

  @Override
  public void updateDownloadedMaterial(final int userId, final int materialId,
      final String json) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadedMaterial.acquire();
    // A null json is bound as SQL NULL, which clears material_json for the matching rows instead
    // of skipping the update.
    if (json == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, json);
    }
    _stmt.bindLong(2, userId);
    _stmt.bindLong(3, materialId);
    __db.beginTransaction();
    try {
      // The update has no material_type condition, so it changes every row for that user and
      // material id across all source types.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadedMaterial.release(_stmt);
    }
  }

  @Override
  public Single<List<Download>> getFinishedDownloads(final int userId) {
    // Rows whose state code is 3 are returned newest key first; for example sIds 4, 9 and 7 come
    // back in the order 9, 7, 4.
    final String _sql = "SELECT * FROM downloads WHERE user_id = ? and download_state = 3 ORDER BY sId DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Nothing runs until subscription, and each subscriber reruns the query on the same bound
    // statement. No matching rows yield an empty list, not an error.
    return RxRoom.createSingle(new Callable<List<Download>>() {
      @Override
      public List<Download> call() throws Exception {
        // The copy flag is false because this cursor is read in a single forward pass.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "sId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfMaterialId = CursorUtil.getColumnIndexOrThrow(_cursor, "material_id");
          final int _cursorIndexOfMaterialType = CursorUtil.getColumnIndexOrThrow(_cursor, "material_type");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfMaterialJson = CursorUtil.getColumnIndexOrThrow(_cursor, "material_json");
          // Sizing the list by the row count avoids regrowth; the count is zero when nothing
          // matched.
          final List<Download> _result = new ArrayList<Download>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Download _item;
            final Integer _tmpSId;
            // sId is nullable in Download, so a NULL key is read as null instead of getInt's zero.
            if (_cursor.isNull(_cursorIndexOfSId)) {
              _tmpSId = null;
            } else {
              _tmpSId = _cursor.getInt(_cursorIndexOfSId);
            }
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final int _tmpMaterialId;
            _tmpMaterialId = _cursor.getInt(_cursorIndexOfMaterialId);
            final MaterialSourceType _tmpMaterialType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMaterialType);
            _tmpMaterialType = __materialSourceTypeConverter.toMaterialSourceType(_tmp);
            final DownloadState _tmpDownloadState;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDownloadState);
            _tmpDownloadState = __downloadStateTypeConverter.toDownloadState(_tmp_1);
            final long _tmpTotalBytes;
            _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            final String _tmpMaterialJson;
            _tmpMaterialJson = _cursor.getString(_cursorIndexOfMaterialJson);
            _item = new Download(_tmpSId,_tmpUserId,_tmpMaterialId,_tmpMaterialType,_tmpDownloadState,_tmpTotalBytes,_tmpMaterialJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized, which keeps its bound
      // arguments alive for every resubscription.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<DownloadWithTasks> getDownloadWithTasks(final int userId, final int materialId,
      final MaterialSourceType type) {
    final String _sql = "SELECT * FROM downloads WHERE user_id = ? and material_id = ? and material_type = ? ORDER BY sId DESC";
    // Three placeholders are reserved, and the type goes through the same converter used on insert
    // so it matches stored codes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, materialId);
    _argIndex = 3;
    final Integer _tmp;
    _tmp = __materialSourceTypeConverter.fromMaterialSourceType(type);
    _statement.bindLong(_argIndex, _tmp);
    return RxRoom.createSingle(new Callable<DownloadWithTasks>() {
      @Override
      public DownloadWithTasks call() throws Exception {
        // The copy flag is true here because the cursor is walked twice: once to collect keys and
        // again from the start to build the result.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "sId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfMaterialId = CursorUtil.getColumnIndexOrThrow(_cursor, "material_id");
          final int _cursorIndexOfMaterialType = CursorUtil.getColumnIndexOrThrow(_cursor, "material_type");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "total_bytes");
          final int _cursorIndexOfMaterialJson = CursorUtil.getColumnIndexOrThrow(_cursor, "material_json");
          // Each distinct non-null sId gets one empty list. Duplicate keys reuse the existing
          // list, so a key appears once however many rows carry it.
          final LongSparseArray<ArrayList<DownloadTask>> _collectionDownloadTasks = new LongSparseArray<ArrayList<DownloadTask>>();
          while (_cursor.moveToNext()) {
            if (!_cursor.isNull(_cursorIndexOfSId)) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfSId);
              ArrayList<DownloadTask> _tmpDownloadTasksCollection = _collectionDownloadTasks.get(_tmpKey);
              if (_tmpDownloadTasksCollection == null) {
                _tmpDownloadTasksCollection = new ArrayList<DownloadTask>();
                _collectionDownloadTasks.put(_tmpKey, _tmpDownloadTasksCollection);
              }
            }
          }
          // Rewinding to before the first row lets the second pass start again after the
          // key-collection pass reached the end.
          _cursor.moveToPosition(-1);
          // The helper appends tasks into the lists held by this map, so after it returns every
          // key's list is filled in place.
          __fetchRelationshipdownloadTasksAsruWelsaviaSbervsDatabaseDownloadsDownloadTask(_collectionDownloadTasks);
          final DownloadWithTasks _result;
          // Only the first row is turned into a result. Because of ORDER BY sId DESC that is the
          // row with the highest sId, although tasks were fetched for the keys of every matching
          // row.
          if(_cursor.moveToFirst()) {
            final Download _tmpSavedMaterial;
            // A download is set to null only when all seven columns are NULL; otherwise the row is
            // mapped field by field.
            if (_cursor.isNull(_cursorIndexOfSId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfMaterialId) && _cursor.isNull(_cursorIndexOfMaterialType) && _cursor.isNull(_cursorIndexOfDownloadState) && _cursor.isNull(_cursorIndexOfTotalBytes) && _cursor.isNull(_cursorIndexOfMaterialJson)) {
              _tmpSavedMaterial = null;
            } else {
              final Integer _tmpSId;
              if (_cursor.isNull(_cursorIndexOfSId)) {
                _tmpSId = null;
              } else {
                _tmpSId = _cursor.getInt(_cursorIndexOfSId);
              }
              final int _tmpUserId;
              _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
              final int _tmpMaterialId;
              _tmpMaterialId = _cursor.getInt(_cursorIndexOfMaterialId);
              final MaterialSourceType _tmpMaterialType;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfMaterialType);
              _tmpMaterialType = __materialSourceTypeConverter.toMaterialSourceType(_tmp_1);
              final DownloadState _tmpDownloadState;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfDownloadState);
              _tmpDownloadState = __downloadStateTypeConverter.toDownloadState(_tmp_2);
              final long _tmpTotalBytes;
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
              final String _tmpMaterialJson;
              _tmpMaterialJson = _cursor.getString(_cursorIndexOfMaterialJson);
              _tmpSavedMaterial = new Download(_tmpSId,_tmpUserId,_tmpMaterialId,_tmpMaterialType,_tmpDownloadState,_tmpTotalBytes,_tmpMaterialJson);
            }
            // A row with a NULL sId, or one whose key got no tasks, ends up with an empty list
            // rather than null.
            ArrayList<DownloadTask> _tmpTasksCollection = null;
            if (!_cursor.isNull(_cursorIndexOfSId)) {
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfSId);
              _tmpTasksCollection = _collectionDownloadTasks.get(_tmpKey_1);
            }
            if (_tmpTasksCollection == null) {
              _tmpTasksCollection = new ArrayList<DownloadTask>();
            }
            _result = new DownloadWithTasks();
            _result.setSavedMaterial(_tmpSavedMaterial);
            _result.setTasks(_tmpTasksCollection);
          } else {
            _result = null;
          }
          // An empty result becomes an EmptyResultSetException, which the Single delivers to
          // subscribers as an error instead of a value.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private void __fetchRelationshipdownloadTasksAsruWelsaviaSbervsDatabaseDownloadsDownloadTask(
      final LongSparseArray<ArrayList<DownloadTask>> _map) {
    // With no keys there is nothing to query. This also covers a download query that matched only
    // rows with NULL sId.
    if (_map.isEmpty()) {
      return;
    }
    // too many keys for one query: split them into chunks
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // recursively fetch
      LongSparseArray<ArrayList<DownloadTask>> _tmpInnerMap = new LongSparseArray<ArrayList<DownloadTask>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      // _tmpIndex counts keys in the current chunk and _mapIndex walks the whole map. With the
      // limit at 999, 2500 keys are fetched as chunks of 999, 999 and 502.
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunk maps hold the same list objects as _map, so the recursive calls fill the caller's
        // lists directly.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipdownloadTasksAsruWelsaviaSbervsDatabaseDownloadsDownloadTask(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<DownloadTask>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // This sends the last partial chunk; a key count that divides evenly leaves _tmpIndex at
      // zero and skips it.
      if (_tmpIndex > 0) {
        __fetchRelationshipdownloadTasksAsruWelsaviaSbervsDatabaseDownloadsDownloadTask(_tmpInnerMap);
      }
      // The return keeps the oversized map from also going through the single-query path below.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `dId`,`download_id`,`file_downloader_task_id`,`url`,`path` FROM `download_tasks` WHERE `download_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder is appended per key, which keeps the statement within the bind limit checked
    // above.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's index order starting at position 1, matching the placeholders
    // appended above.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "download_id");
      // If the result has no download_id column the task rows cannot be matched to keys, so the
      // lists stay as they are.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfDId = CursorUtil.getColumnIndexOrThrow(_cursor, "dId");
      final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_id");
      final int _cursorIndexOfFileDownloaderTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_downloader_task_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Each task row is added to the list of its download_id. A row whose key is absent from
          // the map is skipped.
          final ArrayList<DownloadTask> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final DownloadTask _item_1;
            final Integer _tmpDId;
            if (_cursor.isNull(_cursorIndexOfDId)) {
              _tmpDId = null;
            } else {
              _tmpDId = _cursor.getInt(_cursorIndexOfDId);
            }
            final long _tmpDownloadId;
            _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
            final int _tmpFileDownloaderTaskId;
            _tmpFileDownloaderTaskId = _cursor.getInt(_cursorIndexOfFileDownloaderTaskId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _item_1 = new DownloadTask(_tmpDId,_tmpDownloadId,_tmpFileDownloaderTaskId,_tmpUrl,_tmpPath);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
