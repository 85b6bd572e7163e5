package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the nullable `withdrawnAtMs` column to the pending sends table.
 */
object PendingSendWithdrawn46Migration {
    val MIGRATION_45_46: Migration = object : Migration(45, 46) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The column has no default, so existing rows read null for withdrawnAtMs after
            // migrating.
            db.execSQL("ALTER TABLE `chat_pending_sends_v1` ADD COLUMN `withdrawnAtMs` INTEGER")
        }
    }
}
