/*
 * Room access to the pending analytics queue. Rows are read and trimmed oldest first, ordered by
 * timestamp, with id breaking ties between equal timestamps.
 */
package io.selrator.analytics

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * DAO for the analytics event queue
 */
@Dao
internal interface AnalyticsQueueDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: QueuedAnalyticsEventEntity): Long

    @Delete
    fun delete(event: QueuedAnalyticsEventEntity)

    @Delete
    fun deleteEvents(events: List<QueuedAnalyticsEventEntity>)

    @Query("SELECT * FROM queued_analytics_events ORDER BY timestamp ASC, id ASC")
    fun getAllPending(): List<QueuedAnalyticsEventEntity>

    @Update
    fun update(event: QueuedAnalyticsEventEntity)

    /**
     * Estimates the queue's size. Each row counts the character lengths of eventName and
     * propertiesJson plus 32, so a 10-character name with 58 characters of JSON counts as 100.
     * COALESCE makes an empty table return 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(LENGTH(eventName) + LENGTH(propertiesJson) + 32), 0) FROM queued_analytics_events")
    fun getCurrentSizeInBytes(): Long

    /**
     * Deletes the first limit rows in the same order getAllPending reads them. It returns the
     * number actually deleted, which is lower when fewer rows exist.
     */
    @Query("DELETE FROM queued_analytics_events WHERE id IN (SELECT id FROM queued_analytics_events ORDER BY timestamp ASC, id ASC LIMIT :limit)")
    fun deleteOldest(limit: Int): Int

    /**
     * Time-based expiry: deletes events whose stored timestamp is strictly older than
     * [cutoffTime]. Returns the number of deleted rows.
     */
    @Query("DELETE FROM queued_analytics_events WHERE timestamp < :cutoffTime")
    fun deleteEventsOlderThan(cutoffTime: Long): Int

    @Query("DELETE FROM queued_analytics_events")
    fun clearAll()
}
