/*
 * Stores and reads favorite channel rows in the favorite_info table through the Room database
 * handle passed to the constructor. The constructor prepares an insert adapter and a reusable
 * delete statement once. insert and deleteByChannelId each run one of these inside their own
 * transaction. The two queries borrow a pooled RoomSQLiteQuery, copy the Cursor into a list, and
 * close and release both in finally. FavoriteInfo.id maps to the id column and channelId maps to
 * channel_id.
 */
package app.data.local;

import android.database.Cursor;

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

public final class FavoriteDaoImpl implements FavoriteDao {
  /**
   * Database handle shared by every method here; each transaction and query goes through it.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT for one FavoriteInfo; it is created once in the constructor so
   * every insert call reuses it.
   */
  private final EntityInsertionAdapter<FavoriteInfo> __insertionAdapterOfFavoriteInfo;

  /**
   * Compiled DELETE reused across calls; each acquire must be paired with a release so the next
   * call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByChannelId;

  public FavoriteDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteInfo = new EntityInsertionAdapter<FavoriteInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0, the default for an int id that was never set, into NULL;
        // what the column then receives depends on the table definition. OR ABORT makes a
        // constraint conflict throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `favorite_info` (`id`,`channel_id`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final FavoriteInfo entity) {
        statement.bindLong(1, entity.getId());
        // A null channelId goes in as SQL NULL instead of through bindString.
        if (entity.getChannelId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getChannelId());
        }
      }
    };
    this.__preparedStmtOfDeleteByChannelId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_info WHERE channel_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FavoriteInfo favorite) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert returns normally, so on a conflict
    // endTransaction rolls the insert back and the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavoriteInfo.insert(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByChannelId(final String channelId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByChannelId.acquire();
    // With null the test becomes channel_id = NULL, which SQL never treats as true, so nothing is
    // deleted; rows whose channel_id is NULL stay.
    if (channelId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, channelId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, even when the delete throws, so the shared statement is
      // free for the next call.
      __preparedStmtOfDeleteByChannelId.release(_stmt);
    }
  }

  @Override
  public List<String> getAllChannelIds() {
    // There is no ORDER BY, so the order is not fixed. Each row gives one entry, so a channel
    // added twice appears twice, a NULL channel_id gives a null entry, and an empty table gives an
    // empty list.
    final String _sql = "SELECT channel_id FROM favorite_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs without copying the cursor and without a cancellation signal; the cursor is closed in
    // finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getCount only presizes the list; the loop adds the rows.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Hands the pooled query object back; it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public List<FavoriteInfo> getByChannelId(final String channelId) {
    // Returns every row for the channel, several if it was inserted more than once; a null
    // argument matches nothing, as in deleteByChannelId.
    final String _sql = "SELECT * FROM favorite_info WHERE channel_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (channelId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, channelId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column makes
      // getColumnIndexOrThrow throw.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final List<FavoriteInfo> _result = new ArrayList<FavoriteInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FavoriteInfo _item;
        _item = new FavoriteInfo();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpChannelId;
        if (_cursor.isNull(_cursorIndexOfChannelId)) {
          _tmpChannelId = null;
        } else {
          _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        }
        _item.setChannelId(_tmpChannelId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because every FavoriteInfo field is an int or a String, which need no converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
