/*
 * Room's implementation of SelraTorAnalyticsDatabase, found by name when the database is built.
 * It creates the queued_analytics_events and dead_letter_analytics_events tables from the
 * entities' columns and hands out one instance of each DAO implementation.
 */
package io.selrator.analytics;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Opens the database, creates its two tables on first use and hands out their DAOs. The DAO
 * getters create each DAO lazily, once per database instance. clearAllTables empties both tables
 * in one transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SelraTorAnalyticsDatabase_Impl extends SelraTorAnalyticsDatabase {
  // Passed as both the identity hash and the legacy hash. Room stores it in the database and
  // compares it on each open, so a schema change needs a new value here.
  private static final String IDENTITY_HASH = "selrator-analytics-schema-1";

  // Volatile, so a DAO built under the lock in queueDao is fully visible to threads that read it
  // without the lock.
  private volatile AnalyticsQueueDao queueDao;

  private volatile AnalyticsDeadLetterDao deadLetterDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 is the schema version; a database of another version goes through Room's migration
    // handling rather than createAllTables.
    final RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the database file is new; IF NOT EXISTS keeps a repeated call harmless.
        // lastAttempt is the only nullable column, so a never-tried event can hold no attempt
        // time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `queued_analytics_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT NOT NULL, `propertiesJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `lastAttempt` INTEGER)");
        // Same columns as the queue table up to timestamp, then movedAt and a non-null reason that
        // records why the event left the queue.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dead_letter_analytics_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT NOT NULL, `propertiesJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `movedAt` INTEGER NOT NULL, `reason` TEXT NOT NULL)");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `queued_analytics_events`");
        db.execSQL("DROP TABLE IF EXISTS `dead_letter_analytics_events`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Gives RoomDatabase the open connection before the invalidation tracker is set up on it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @NonNull
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Every opened schema is reported as valid, so Room does not compare table columns with
        // the entities.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // Uses the configured factory, name and callback; the callback above is what creates, opens
    // and validates the tables.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(callback).build());
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean no shadow tables and no views; the two names are the tables whose
    // changes the tracker reports to observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0),
        new HashMap<String, Set<String>>(0), "queued_analytics_events", "dead_letter_analytics_events");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, as Room requires for this call.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, if one
      // statement fails, neither is.
      beginTransaction();
      db.execSQL("DELETE FROM `queued_analytics_events`");
      db.execSQL("DELETE FROM `dead_letter_analytics_events`");
      setTransactionSuccessful();
    } finally {
      // Without setTransactionSuccessful having run, ending the transaction rolls it back.
      endTransaction();
    }
  }

  @NonNull
  @Override
  public AnalyticsQueueDao queueDao() {
    // Double-checked locking: the unlocked check skips the lock once the DAO exists, and the
    // second check stops two threads that both saw null from each building one.
    if (queueDao == null) {
      synchronized (this) {
        if (queueDao == null) {
          queueDao = new AnalyticsQueueDao_Impl(this);
        }
      }
    }
    return queueDao;
  }

  @NonNull
  @Override
  public AnalyticsDeadLetterDao deadLetterDao() {
    if (deadLetterDao == null) {
      synchronized (this) {
        if (deadLetterDao == null) {
          deadLetterDao = new AnalyticsDeadLetterDao_Impl(this);
        }
      }
    }
    return deadLetterDao;
  }
}
