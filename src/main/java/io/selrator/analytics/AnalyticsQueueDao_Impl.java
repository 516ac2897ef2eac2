/*
 * Keeps a queue of analytics events in the queued_analytics_events table and supports adding,
 * updating and removing events, trimming the queue and measuring its size. Writes to single
 * entities go through insertion, update and deletion adapters keyed on id. Bulk removals use
 * shared statements that are compiled once and rebound on each call. Every write runs in its own
 * transaction, so a failure leaves the table unchanged. getAllPending and deleteOldest share one
 * ordering, timestamp then id, so deleteOldest(n) removes exactly the first n events that
 * getAllPending would return. getCurrentSizeInBytes gives a size figure that sums column lengths
 * plus a constant for each row.
 */
package io.selrator.analytics;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnalyticsQueueDao_Impl implements AnalyticsQueueDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<QueuedAnalyticsEventEntity> insertionAdapter;

  // Binds only the id, so a delete matches on the key and ignores every other field of the entity
  // passed in.
  private final EntityDeletionOrUpdateAdapter<QueuedAnalyticsEventEntity> deletionAdapter;

  // Rewrites all six columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<QueuedAnalyticsEventEntity> updateAdapter;

  // Its LIMIT is bound again on every call, because the one compiled statement is reused.
  private final SharedSQLiteStatement deleteOldestStatement;

  private final SharedSQLiteStatement deleteEventsOlderThanStatement;

  private final SharedSQLiteStatement clearAllStatement;

  public AnalyticsQueueDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<QueuedAnalyticsEventEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif stores an id of 0 as NULL, so an entity with id 0 is inserted with a NULL id.
        return "INSERT OR REPLACE INTO `queued_analytics_events` (`id`,`eventName`,`propertiesJson`,`timestamp`,`attemptCount`,`lastAttempt`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QueuedAnalyticsEventEntity entity) {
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
        statement.bindLong(5, entity.getAttemptCount());
        // A null lastAttempt is stored as SQL NULL, and getAllPending reads it back as null rather
        // than 0.
        if (entity.getLastAttempt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastAttempt());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<QueuedAnalyticsEventEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // If no row has the entity's id, nothing is removed and no error is raised.
        return "DELETE FROM `queued_analytics_events` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QueuedAnalyticsEventEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<QueuedAnalyticsEventEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is bound twice, once as the new value at position 1 and once in the WHERE at
        // position 7, with the same value, so the key never changes. OR ABORT makes a constraint
        // violation throw, and the enclosing transaction then rolls back.
        return "UPDATE OR ABORT `queued_analytics_events` SET `id` = ?,`eventName` = ?,`propertiesJson` = ?,`timestamp` = ?,`attemptCount` = ?,`lastAttempt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QueuedAnalyticsEventEntity entity) {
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
        statement.bindLong(5, entity.getAttemptCount());
        if (entity.getLastAttempt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastAttempt());
        }
        statement.bindLong(7, entity.getId());
      }
    };
    this.deleteOldestStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks the first limit ids in queue order. For rows (timestamp 10, id 5),
        // (10, 3) and (20, 1), a limit of 2 removes ids 3 and 5. In SQLite a negative LIMIT means
        // no bound, so it removes every row, and a limit of 0 removes none.
        return "DELETE FROM queued_analytics_events WHERE id IN (SELECT id FROM queued_analytics_events ORDER BY timestamp ASC, id ASC LIMIT ?)";
      }
    };
    this.deleteEventsOlderThanStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict: with a cutoff of 100, a row stamped 99 is deleted and a row
        // stamped 100 is kept.
        return "DELETE FROM queued_analytics_events WHERE timestamp < ?";
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM queued_analytics_events";
      }
    };
  }

  @Override
  public long insert(final QueuedAnalyticsEventEntity event) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long _result = insertionAdapter.insertAndReturnId(event);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final QueuedAnalyticsEventEntity event) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // A failure inside handle skips setTransactionSuccessful, so the delete is rolled back.
      deletionAdapter.handle(event);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteEvents(final List<QueuedAnalyticsEventEntity> events) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All the deletes share one transaction, so either every listed event is removed or none is;
      // an empty list changes nothing.
      deletionAdapter.handleMultiple(events);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final QueuedAnalyticsEventEntity event) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // If no row has the entity's id, no row changes and no error is raised.
      updateAdapter.handle(event);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int deleteOldest(final int limit) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteOldestStatement.acquire();
    // The int limit is widened to a long and bound before the transaction starts, replacing the
    // value from any earlier call.
    _stmt.bindLong(1, limit);
    try {
      db.beginTransaction();
      try {
        // This is the number of rows actually removed, which is less than limit when the queue
        // holds fewer rows.
        final int _result = _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
        return _result;
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteOldestStatement.release(_stmt);
    }
  }

  @Override
  public int deleteEventsOlderThan(final long cutoffTime) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteEventsOlderThanStatement.acquire();
    _stmt.bindLong(1, cutoffTime);
    try {
      db.beginTransaction();
      try {
        // Returns how many rows had a timestamp below the cutoff.
        final int _result = _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
        return _result;
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteEventsOlderThanStatement.release(_stmt);
    }
  }

  @Override
  public void clearAll() {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = clearAllStatement.acquire();
    try {
      db.beginTransaction();
      try {
        // The row count is discarded, because clearAll returns nothing.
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
  public List<QueuedAnalyticsEventEntity> getAllPending() {
    // This order matches the subquery in deleteOldest, so the head of this list is what trimming
    // removes first.
    final String _sql = "SELECT * FROM queued_analytics_events ORDER BY timestamp ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfPropertiesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "propertiesJson");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
      final int _cursorIndexOfLastAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttempt");
      // With an empty queue the loop never runs and an empty list is returned.
      final List<QueuedAnalyticsEventEntity> _result = new ArrayList<QueuedAnalyticsEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final QueuedAnalyticsEventEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpEventName;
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
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final Long _tmpLastAttempt;
        // lastAttempt is read into a boxed Long so that a NULL column stays null instead of
        // becoming 0.
        if (_cursor.isNull(_cursorIndexOfLastAttempt)) {
          _tmpLastAttempt = null;
        } else {
          _tmpLastAttempt = _cursor.getLong(_cursorIndexOfLastAttempt);
        }
        _item = new QueuedAnalyticsEventEntity(_tmpId,_tmpEventName,_tmpPropertiesJson,_tmpTimestamp,_tmpAttemptCount,_tmpLastAttempt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getCurrentSizeInBytes() {
    // Each row adds the character lengths of eventName and propertiesJson plus 32, so "open" with
    // "{}" counts 4 + 2 + 32 = 38. LENGTH of a NULL value is NULL, which makes that row's sum
    // NULL, and SUM skips it. COALESCE turns the NULL sum of an empty table into 0.
    final String _sql = "SELECT COALESCE(SUM(LENGTH(eventName) + LENGTH(propertiesJson) + 32), 0) FROM queued_analytics_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final long _result;
      // The aggregate always returns exactly one row; the 0L branch covers a cursor that has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a long, int, Long or String, so no type converters are listed.
    return Collections.emptyList();
  }
}
