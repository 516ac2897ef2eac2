/*
 * Drains the durable analytics queue by reading every pending row and sending them in chunks. Each
 * chunk is settled in its own transaction based on the send result. Success deletes the rows, and
 * a terminal error moves all of them to the dead-letter table. A transient error bumps each row's
 * attempt count, or dead-letters the row once the retry limit is reached.
 */
package io.selrator.analytics

import io.selrator.analytics.SelraTorAnalytics.FlushResult
import io.selrator.core.SelraTorAnalyticsEvent
import org.json.JSONObject

internal suspend fun SelraTorAnalytics.flushFrom(db: SelraTorAnalyticsDatabase) {
    try {
        val queueDao = db.queueDao()
        val deadLetterDao = db.deadLetterDao()
        
        val pending = queueDao.getAllPending()
        if (pending.isEmpty()) return

        if (config?.enableLogging == true) println("[SelraTor Analytics] Flushing ${pending.size} events from database")

        // Chunking keeps queue order; for example, 120 rows with a limit of 50 give chunks of 50,
        // 50 and 20. A non-positive limit makes chunked throw, which the outer catch logs.
        val batches = pending.chunked(resolvedMaxBatchPerRequest)
        
        for (batch in batches) {
            val events = batch.map { entity ->
                val propsMap = mutableMapOf<String, Any>()
                // Unparseable properties JSON leaves the map empty rather than dropping the event.
                try {
                    val json = JSONObject(entity.propertiesJson)
                    json.keys().forEach { key -> propsMap[key] = json.get(key) }
                } catch (e: Exception) { /* ignore */ }
                
                SelraTorAnalyticsEvent(
                    name = entity.eventName,
                    properties = propsMap,
                    timestamp = entity.timestamp
                )
            }

            // Chunks are sent and settled one at a time, so earlier chunks are already deleted or
            // updated if a later one fails.
            val result = sendBatch(events)

            when (result) {
                is FlushResult.Success -> {
                    db.runInTransaction {
                        queueDao.deleteEvents(batch)
                    }
                }
                is FlushResult.TerminalError -> {
                    // Move to DLQ and remove from queue in a single transaction
                    db.runInTransaction {
                        // Deleting and inserting in one transaction means a row is never both
                        // queued and dead-lettered, nor lost in between.
                        queueDao.deleteEvents(batch)
                        for (event in batch) {
                            deadLetterDao.insert(
                                DeadLetterAnalyticsEventEntity(
                                    eventName = event.eventName,
                                    propertiesJson = event.propertiesJson,
                                    timestamp = event.timestamp,
                                    movedAt = System.currentTimeMillis(),
                                    reason = result.message
                                )
                            )
                        }
                    }
                    if (config?.enableLogging == true) println("[SelraTor Analytics] Moved batch of ${batch.size} events to DLQ: ${result.message}")
                }
                is FlushResult.TransientError -> {
                    // Update attempt count and last attempt timestamp in DB
                    db.runInTransaction {
                        for (event in batch) {
                            val nextAttemptCount = event.attemptCount + 1
                            // With a limit of 3, a row at attemptCount 2 reaches 3 and is
                            // dead-lettered. A row at 1 is updated to 2 and stays queued for a
                            // later flush.
                            if (nextAttemptCount >= resolvedMaxRetries) {
                                queueDao.delete(event)
                                deadLetterDao.insert(
                                    DeadLetterAnalyticsEventEntity(
                                        eventName = event.eventName,
                                        propertiesJson = event.propertiesJson,
                                        timestamp = event.timestamp,
                                        movedAt = System.currentTimeMillis(),
                                        reason = "Exhausted retry budget ($resolvedMaxRetries attempts): ${result.message}"
                                    )
                                )
                            } else {
                                queueDao.update(
                                    event.copy(
                                        attemptCount = nextAttemptCount,
                                        lastAttempt = System.currentTimeMillis()
                                    )
                                )
                            }
                        }
                    }
                    if (config?.enableLogging == true) println("[SelraTor Analytics] Transient error sending batch: ${result.message}. Retry state updated in DB.")
                }
            }
        }
    } catch (e: Exception) {
        if (config?.enableLogging == true) println("[SelraTor Analytics] Error flushing events: ${e.message}")
    }
}
