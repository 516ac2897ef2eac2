/*
 * Row of the dead-letter table: a failed event's original data, plus when it was moved and why.
 */
package io.selrator.analytics

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dead_letter_analytics_events")
internal data class DeadLetterAnalyticsEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventName: String,
    val propertiesJson: String,
    val timestamp: Long,
    val movedAt: Long,
    val reason: String
)
