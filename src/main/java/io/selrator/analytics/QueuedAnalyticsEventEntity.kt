/*
 * A Room row that holds one queued event with its JSON-encoded properties and how often and when
 * sending it was last tried.
 */
package io.selrator.analytics

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queued_analytics_events")
data class QueuedAnalyticsEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val eventName: String,
    val propertiesJson: String,
    val timestamp: Long,
    val attemptCount: Int = 0,
    val lastAttempt: Long? = null,
)
