/*
 * Persists analytics events that have been set aside into the dead_letter_analytics_events table,
 * and lets them be listed or wiped through a RoomDatabase. The insert adapter and the delete-all
 * statement are compiled once in the constructor and reused on every call. Each write runs in its
 * own transaction that commits only if the statement finishes without throwing. getAll reads every
 * row back into entities, with the most recently moved events first.
 */
package io.selrator.analytics;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnalyticsDeadLetterDao_Impl implements AnalyticsDeadLetterDao {
  // Shared by both statement holders and all queries, so every read and write goes through this
  // one database and its transaction state.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<DeadLetterAnalyticsEventEntity> insertionAdapter;

  // Holds one compiled DELETE that is handed out by acquire and must be returned by release after
  // each use.
  private final SharedSQLiteStatement clearAllStatement;

  public AnalyticsDeadLetterDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<DeadLetterAnalyticsEventEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity with id 0 is inserted with a NULL
        // id, while an entity with id 7 that collides with an existing key makes OR REPLACE remove
        // the conflicting row first.
        return "INSERT OR REPLACE INTO `dead_letter_analytics_events` (`id`,`eventName`,`propertiesJson`,`timestamp`,`movedAt`,`reason`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeadLetterAnalyticsEventEntity entity) {
        // Parameter positions 1 to 6 follow the column order in createQuery. Nullable strings go
        // through bindNull, so bindString only ever receives a non-null value.
        statement.bindLong(1, entity.getId());
        if (entity.getEventName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEventName());
        }
        if (entity.getPropertiesJson() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPropertiesJson());
        }
        statement.bindLong(4, entity.getTimestamp());
        statement.bindLong(5, entity.getMovedAt());
        if (entity.getReason() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getReason());
        }
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM dead_letter_analytics_events";
      }
    };
  }

  @Override
  public long insert(final DeadLetterAnalyticsEventEntity event) {
    // Rejects use of this blocking method from inside a suspending Room transaction on the same
    // thread.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long _result = insertionAdapter.insertAndReturnId(event);
      // Marking success before endTransaction commits the row; if insertAndReturnId throws, the
      // finally block ends the transaction without it, and the insert is rolled back.
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    db.assertNotSuspendingTransaction();
    // Released in the outer finally, so the shared statement goes back even when the delete or the
    // commit throws.
    final SupportSQLiteStatement _stmt = clearAllStatement.acquire();
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      clearAllStatement.release(_stmt);
    }
  }

  @Override
  public List<DeadLetterAnalyticsEventEntity> getAll() {
    // Newest moves come first: rows with movedAt 200 and 100 are returned in that order, and the
    // order of equal movedAt values is not fixed.
    final String _sql = "SELECT * FROM dead_letter_analytics_events ORDER BY movedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // Passing false runs the query on the live cursor without copying it, and null means the query
    // has no cancellation signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfPropertiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "propertiesJson");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfMovedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "movedAt");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      // An empty table yields an empty list, never null.
      final List<DeadLetterAnalyticsEventEntity> _result = new ArrayList<DeadLetterAnalyticsEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeadLetterAnalyticsEventEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpEventName;
        // The isNull checks keep a SQL NULL apart from an empty string when the entity is built.
        if (_cursor.isNull(_cursorIndexOfEventName)) {
          _tmpEventName = null;
        } else {
          _tmpEventName = _cursor.getString(_cursorIndexOfEventName);
        }
        final String _tmpPropertiesJson;
        if (_cursor.isNull(_cursorIndexOfPropertiesJson)) {
          _tmpPropertiesJson = null;
        } else {
          _tmpPropertiesJson = _cursor.getString(_cursorIndexOfPropertiesJson);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final long _tmpMovedAt;
        _tmpMovedAt = _cursor.getLong(_cursorIndexOfMovedAt);
        final String _tmpReason;
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _tmpReason = null;
        } else {
          _tmpReason = _cursor.getString(_cursorIndexOfReason);
        }
        _item = new DeadLetterAnalyticsEventEntity(_tmpId,_tmpEventName,_tmpPropertiesJson,_tmpTimestamp,_tmpMovedAt,_tmpReason);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a long or a String, so no type converters are listed.
    return Collections.emptyList();
  }
}
