/*
 * Room database holding the pending-queue and dead-letter tables. It is exposed as one
 * process-wide instance, built lazily from the application context.
 */
package io.selrator.analytics

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [QueuedAnalyticsEventEntity::class, DeadLetterAnalyticsEventEntity::class], version = 1, exportSchema = false)
internal abstract class SelraTorAnalyticsDatabase : RoomDatabase() {
    abstract fun queueDao(): AnalyticsQueueDao
    abstract fun deadLetterDao(): AnalyticsDeadLetterDao

    companion object {
        @Volatile
        private var INSTANCE: SelraTorAnalyticsDatabase? = null

        fun getInstance(context: Context): SelraTorAnalyticsDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so threads racing past the first check build only
                // one database. @Volatile makes the stored instance visible across threads.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SelraTorAnalyticsDatabase::class.java,
                    "selrator_analytics.db"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
