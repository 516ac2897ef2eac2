/*
 * Room access to the dead-letter table: an insert replaces any row with a conflicting key, getAll
 * returns the most recently moved events first, and clearAll empties the table.
 */
package io.selrator.analytics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * DAO for the dead letter queue.
 */
@Dao
internal interface AnalyticsDeadLetterDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: DeadLetterAnalyticsEventEntity): Long

    @Query("SELECT * FROM dead_letter_analytics_events ORDER BY movedAt DESC")
    fun getAll(): List<DeadLetterAnalyticsEventEntity>

    @Query("DELETE FROM dead_letter_analytics_events")
    fun clearAll()
}
