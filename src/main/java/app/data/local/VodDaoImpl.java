/*
 * Persists VodInfo objects in the vod_info table through the Room database handle given to the
 * constructor. The constructor builds an insert adapter, a delete adapter and an update adapter
 * keyed by id, plus a reusable statement that clears last_access. Each write method runs one of
 * these inside its own transaction and commits only if the statement returns normally. The three
 * read methods borrow a pooled RoomSQLiteQuery, resolve the thirteen column indexes once, copy
 * each cursor row into a new VodInfo, and close the cursor and release the query in finally.
 * Fields and columns pair one to one, with vodLength stored in vod_legth.
 */
package app.data.local;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VodDaoImpl implements VodDao {
  /**
   * Single database handle used by every transaction and query in this class.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole VodInfo as a new row; it is built once and reused by insert.
   */
  private final EntityInsertionAdapter<VodInfo> __insertionAdapterOfVodInfo;

  /**
   * Matches rows by id only, so the other fields of the VodInfo passed in do not affect which row
   * is removed.
   */
  private final EntityDeletionOrUpdateAdapter<VodInfo> __deletionAdapterOfVodInfo;

  /**
   * Overwrites every column of the row whose id matches the VodInfo passed in.
   */
  private final EntityDeletionOrUpdateAdapter<VodInfo> __updateAdapterOfVodInfo;

  /**
   * Compiled statement for clearLastAccess; each use takes it with acquire and hands it back with
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearLastAccess;

  public VodDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVodInfo = new EntityInsertionAdapter<VodInfo>(__db) {
      @Override
      public String createQuery() {
        // The thirteen placeholders follow the column list, and the bind calls below fill them in
        // that order. An id of 0, the default for an unset int, is turned into NULL by nullif. OR
        // ABORT makes a conflict on any constraint throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `vod_info` (`id`,`broadcast_id`,`position`,`last_access`,`published_date`,`video_thumbnail`,`logo_image`,`vod_legth`,`channel_name`,`category_name`,`title`,`channel_id`,`channel_name_english`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final VodInfo entity) {
        // Parameter indexes are 1-based and must match the column list above. Moving or adding a
        // column in the SQL needs the same change here, in the update adapter and in the cursor
        // reads.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getBroadcastId());
        statement.bindLong(3, entity.getPosition());
        // Each String field is null-checked so that null goes in as SQL NULL. The int and long
        // fields are always bound with bindLong, so this adapter never stores NULL in those
        // columns.
        if (entity.getLastAccess() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastAccess());
        }
        if (entity.getPublishedDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPublishedDate());
        }
        if (entity.getVideoThumbnail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getVideoThumbnail());
        }
        if (entity.getLogoImage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLogoImage());
        }
        // The value from getVodLength fills the vod_legth column, the eighth in the list.
        statement.bindLong(8, entity.getVodLength());
        if (entity.getChannelName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getChannelName());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCategoryName());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTitle());
        }
        // The int channel id is widened to long for bindLong.
        statement.bindLong(12, entity.getChannelId());
        if (entity.getChannelNameEnglish() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getChannelNameEnglish());
        }
      }
    };
    this.__deletionAdapterOfVodInfo = new EntityDeletionOrUpdateAdapter<VodInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is bound, so a VodInfo that holds just the right id is enough to
        // delete its row. An id with no matching row deletes nothing and raises no error.
        return "DELETE FROM `vod_info` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final VodInfo entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfVodInfo = new EntityDeletionOrUpdateAdapter<VodInfo>(__db) {
      @Override
      public String createQuery() {
        // Sets all thirteen columns from the object, id included, and matches the row by id in the
        // fourteenth placeholder. Every column is overwritten, so a VodInfo with only some fields
        // set turns the rest into NULL for Strings or 0 for numbers. To change one field, load the
        // row, modify it and pass it back.
        return "UPDATE OR ABORT `vod_info` SET `id` = ?,`broadcast_id` = ?,`position` = ?,`last_access` = ?,`published_date` = ?,`video_thumbnail` = ?,`logo_image` = ?,`vod_legth` = ?,`channel_name` = ?,`category_name` = ?,`title` = ?,`channel_id` = ?,`channel_name_english` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final VodInfo entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getBroadcastId());
        statement.bindLong(3, entity.getPosition());
        if (entity.getLastAccess() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLastAccess());
        }
        if (entity.getPublishedDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPublishedDate());
        }
        if (entity.getVideoThumbnail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getVideoThumbnail());
        }
        if (entity.getLogoImage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLogoImage());
        }
        statement.bindLong(8, entity.getVodLength());
        if (entity.getChannelName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getChannelName());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCategoryName());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTitle());
        }
        statement.bindLong(12, entity.getChannelId());
        if (entity.getChannelNameEnglish() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getChannelNameEnglish());
        }
        // The WHERE uses the same id as the SET, so update never changes a row's key.
        statement.bindLong(14, entity.getId());
      }
    };
    this.__preparedStmtOfClearLastAccess = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets last_access to NULL on every row that has a value. The IS NOT NULL filter only
        // limits which rows are touched; the end state would be the same without it. Afterwards
        // getLastAccessedVods returns an empty list until some row gets a new last_access.
        final String _query = "UPDATE vod_info SET last_access = NULL WHERE last_access IS NOT NULL";
        return _query;
      }
    };
  }

  @Override
  public VodInfo getByBroadcastId(final long broadcastId) {
    final String _sql = "SELECT * FROM vod_info WHERE broadcast_id = ?";
    // Pooled query with one argument slot; it is released in finally, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The long broadcastId is bound as the single parameter.
    _statement.bindLong(_argIndex, broadcastId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by name, so the reads below do not depend on the table's column
      // order; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_id");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfLastAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access");
      final int _cursorIndexOfPublishedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "published_date");
      final int _cursorIndexOfVideoThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "video_thumbnail");
      final int _cursorIndexOfLogoImage = CursorUtil.getColumnIndexOrThrow(_cursor, "logo_image");
      final int _cursorIndexOfVodLegth = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_legth");
      final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfChannelNameEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name_english");
      final VodInfo _result;
      // Only the first row is read. If several rows share the broadcast id, the query has no ORDER
      // BY, so which row comes back is not fixed. With no match the method returns null, which
      // callers must check.
      if (_cursor.moveToFirst()) {
        _result = new VodInfo();
        final int _tmpId;
        // Numeric columns are read straight with getInt or getLong. Each String column below is
        // checked with isNull first, so SQL NULL becomes a Java null.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpBroadcastId;
        _tmpBroadcastId = _cursor.getLong(_cursorIndexOfBroadcastId);
        _result.setBroadcastId(_tmpBroadcastId);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _result.setPosition(_tmpPosition);
        final String _tmpLastAccess;
        if (_cursor.isNull(_cursorIndexOfLastAccess)) {
          _tmpLastAccess = null;
        } else {
          _tmpLastAccess = _cursor.getString(_cursorIndexOfLastAccess);
        }
        _result.setLastAccess(_tmpLastAccess);
        final String _tmpPublishedDate;
        if (_cursor.isNull(_cursorIndexOfPublishedDate)) {
          _tmpPublishedDate = null;
        } else {
          _tmpPublishedDate = _cursor.getString(_cursorIndexOfPublishedDate);
        }
        _result.setPublishedDate(_tmpPublishedDate);
        final String _tmpVideoThumbnail;
        if (_cursor.isNull(_cursorIndexOfVideoThumbnail)) {
          _tmpVideoThumbnail = null;
        } else {
          _tmpVideoThumbnail = _cursor.getString(_cursorIndexOfVideoThumbnail);
        }
        _result.setVideoThumbnail(_tmpVideoThumbnail);
        final String _tmpLogoImage;
        if (_cursor.isNull(_cursorIndexOfLogoImage)) {
          _tmpLogoImage = null;
        } else {
          _tmpLogoImage = _cursor.getString(_cursorIndexOfLogoImage);
        }
        _result.setLogoImage(_tmpLogoImage);
        final int _tmpVodLength;
        // vod_legth is read back into vodLength, matching how the insert and update adapters bind
        // it.
        _tmpVodLength = _cursor.getInt(_cursorIndexOfVodLegth);
        _result.setVodLength(_tmpVodLength);
        final String _tmpChannelName;
        if (_cursor.isNull(_cursorIndexOfChannelName)) {
          _tmpChannelName = null;
        } else {
          _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
        }
        _result.setChannelName(_tmpChannelName);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        _result.setCategoryName(_tmpCategoryName);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final int _tmpChannelId;
        // channel_id is read with getInt to match the int field set by setChannelId.
        _tmpChannelId = _cursor.getInt(_cursorIndexOfChannelId);
        _result.setChannelId(_tmpChannelId);
        final String _tmpChannelNameEnglish;
        if (_cursor.isNull(_cursorIndexOfChannelNameEnglish)) {
          _tmpChannelNameEnglish = null;
        } else {
          _tmpChannelNameEnglish = _cursor.getString(_cursorIndexOfChannelNameEnglish);
        }
        _result.setChannelNameEnglish(_tmpChannelNameEnglish);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when a column lookup
      // or read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearLastAccess() {
    // The check comes before acquire, so a call it rejects never takes the shared statement and
    // has nothing to release.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearLastAccess.acquire();
    // The UPDATE runs in its own transaction. If executeUpdateDelete throws, endTransaction rolls
    // it back and the statement is still released in finally.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearLastAccess.release(_stmt);
    }
  }

  @Override
  public void insert(final VodInfo vodInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint conflict throws because of OR ABORT, setTransactionSuccessful is skipped, and
      // endTransaction discards the row.
      __insertionAdapterOfVodInfo.insert(vodInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final VodInfo vodInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; the number of rows affected is not passed back to
      // the caller.
      __deletionAdapterOfVodInfo.handle(vodInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VodInfo vodInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An id that matches no row updates nothing and raises no error, so update cannot add a new
      // VodInfo; insert is needed for that.
      __updateAdapterOfVodInfo.handle(vodInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VodInfo> getLastAccessedVods() {
    // Keeps rows where both last_access and channel_name_english are set, so rows cleared by
    // clearLastAccess or lacking an English channel name are left out. There is no ORDER BY, so to
    // get the most recent first, sort the list, for example by getLastAccessDateTime.
    final String _sql = "Select * FROM vod_info WHERE last_access IS NOT NULL and channel_name_english IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once per query and reused for every row in the loop.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_id");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfLastAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access");
      final int _cursorIndexOfPublishedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "published_date");
      final int _cursorIndexOfVideoThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "video_thumbnail");
      final int _cursorIndexOfLogoImage = CursorUtil.getColumnIndexOrThrow(_cursor, "logo_image");
      final int _cursorIndexOfVodLegth = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_legth");
      final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfChannelNameEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name_english");
      // Presized from the row count; no matching rows give an empty list, never null.
      final List<VodInfo> _result = new ArrayList<VodInfo>(_cursor.getCount());
      // Each row becomes a new VodInfo filled field by field, with the same null handling as
      // getByBroadcastId.
      while (_cursor.moveToNext()) {
        final VodInfo _item;
        _item = new VodInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpBroadcastId;
        _tmpBroadcastId = _cursor.getLong(_cursorIndexOfBroadcastId);
        _item.setBroadcastId(_tmpBroadcastId);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.setPosition(_tmpPosition);
        final String _tmpLastAccess;
        if (_cursor.isNull(_cursorIndexOfLastAccess)) {
          _tmpLastAccess = null;
        } else {
          // last_access is never NULL here because the WHERE clause excludes such rows.
          _tmpLastAccess = _cursor.getString(_cursorIndexOfLastAccess);
        }
        _item.setLastAccess(_tmpLastAccess);
        final String _tmpPublishedDate;
        if (_cursor.isNull(_cursorIndexOfPublishedDate)) {
          _tmpPublishedDate = null;
        } else {
          _tmpPublishedDate = _cursor.getString(_cursorIndexOfPublishedDate);
        }
        _item.setPublishedDate(_tmpPublishedDate);
        final String _tmpVideoThumbnail;
        if (_cursor.isNull(_cursorIndexOfVideoThumbnail)) {
          _tmpVideoThumbnail = null;
        } else {
          _tmpVideoThumbnail = _cursor.getString(_cursorIndexOfVideoThumbnail);
        }
        _item.setVideoThumbnail(_tmpVideoThumbnail);
        final String _tmpLogoImage;
        if (_cursor.isNull(_cursorIndexOfLogoImage)) {
          _tmpLogoImage = null;
        } else {
          _tmpLogoImage = _cursor.getString(_cursorIndexOfLogoImage);
        }
        _item.setLogoImage(_tmpLogoImage);
        final int _tmpVodLength;
        _tmpVodLength = _cursor.getInt(_cursorIndexOfVodLegth);
        _item.setVodLength(_tmpVodLength);
        final String _tmpChannelName;
        if (_cursor.isNull(_cursorIndexOfChannelName)) {
          _tmpChannelName = null;
        } else {
          _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
        }
        _item.setChannelName(_tmpChannelName);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        _item.setCategoryName(_tmpCategoryName);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final int _tmpChannelId;
        _tmpChannelId = _cursor.getInt(_cursorIndexOfChannelId);
        _item.setChannelId(_tmpChannelId);
        final String _tmpChannelNameEnglish;
        if (_cursor.isNull(_cursorIndexOfChannelNameEnglish)) {
          _tmpChannelNameEnglish = null;
        } else {
          // channel_name_english is also guaranteed non-null by the WHERE clause, though the
          // isNull check still runs.
          _tmpChannelNameEnglish = _cursor.getString(_cursorIndexOfChannelNameEnglish);
        }
        _item.setChannelNameEnglish(_tmpChannelNameEnglish);
        _result.add(_item);
      }
      // Each call builds and returns a new list.
      return _result;
    } finally {
      _cursor.close();
      // The pooled query goes back only after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public List<VodInfo> getAll() {
    // Returns every row, with no filter and no defined order, including rows whose last_access or
    // channel_name_english is NULL.
    final String _sql = "Select * FROM vod_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBroadcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_id");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfLastAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access");
      final int _cursorIndexOfPublishedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "published_date");
      final int _cursorIndexOfVideoThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "video_thumbnail");
      final int _cursorIndexOfLogoImage = CursorUtil.getColumnIndexOrThrow(_cursor, "logo_image");
      final int _cursorIndexOfVodLegth = CursorUtil.getColumnIndexOrThrow(_cursor, "vod_legth");
      final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfChannelNameEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name_english");
      // An empty table gives an empty list, not null.
      final List<VodInfo> _result = new ArrayList<VodInfo>(_cursor.getCount());
      // Same row-to-VodInfo copy as getLastAccessedVods, so a change to the column mapping must be
      // made in all three read methods.
      while (_cursor.moveToNext()) {
        final VodInfo _item;
        _item = new VodInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpBroadcastId;
        _tmpBroadcastId = _cursor.getLong(_cursorIndexOfBroadcastId);
        _item.setBroadcastId(_tmpBroadcastId);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.setPosition(_tmpPosition);
        final String _tmpLastAccess;
        if (_cursor.isNull(_cursorIndexOfLastAccess)) {
          _tmpLastAccess = null;
        } else {
          _tmpLastAccess = _cursor.getString(_cursorIndexOfLastAccess);
        }
        _item.setLastAccess(_tmpLastAccess);
        final String _tmpPublishedDate;
        if (_cursor.isNull(_cursorIndexOfPublishedDate)) {
          _tmpPublishedDate = null;
        } else {
          _tmpPublishedDate = _cursor.getString(_cursorIndexOfPublishedDate);
        }
        _item.setPublishedDate(_tmpPublishedDate);
        final String _tmpVideoThumbnail;
        if (_cursor.isNull(_cursorIndexOfVideoThumbnail)) {
          _tmpVideoThumbnail = null;
        } else {
          _tmpVideoThumbnail = _cursor.getString(_cursorIndexOfVideoThumbnail);
        }
        _item.setVideoThumbnail(_tmpVideoThumbnail);
        final String _tmpLogoImage;
        if (_cursor.isNull(_cursorIndexOfLogoImage)) {
          _tmpLogoImage = null;
        } else {
          _tmpLogoImage = _cursor.getString(_cursorIndexOfLogoImage);
        }
        _item.setLogoImage(_tmpLogoImage);
        final int _tmpVodLength;
        _tmpVodLength = _cursor.getInt(_cursorIndexOfVodLegth);
        _item.setVodLength(_tmpVodLength);
        final String _tmpChannelName;
        if (_cursor.isNull(_cursorIndexOfChannelName)) {
          _tmpChannelName = null;
        } else {
          _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
        }
        _item.setChannelName(_tmpChannelName);
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        _item.setCategoryName(_tmpCategoryName);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final int _tmpChannelId;
        _tmpChannelId = _cursor.getInt(_cursorIndexOfChannelId);
        _item.setChannelId(_tmpChannelId);
        final String _tmpChannelNameEnglish;
        if (_cursor.isNull(_cursorIndexOfChannelNameEnglish)) {
          _tmpChannelNameEnglish = null;
        } else {
          _tmpChannelNameEnglish = _cursor.getString(_cursorIndexOfChannelNameEnglish);
        }
        _item.setChannelNameEnglish(_tmpChannelNameEnglish);
        _result.add(_item);
      }
      // The result is built fresh on each call, and later changes to its objects do not reach the
      // table until update is called with them.
      return _result;
    } finally {
      _cursor.close();
      // Released in finally after the cursor closes, so the pooled query is returned even if
      // reading a row throws.
      _statement.release();
    }
  }

  /**
   * Empty because every VodInfo field is an int, long or String, which are stored directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
