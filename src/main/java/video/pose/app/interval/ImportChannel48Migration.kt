package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the nullable `channelId` column to the existing import ledger.
 */
internal object ImportChannel48Migration {
    val MIGRATION_47_48: Migration = object : Migration(47, 48) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing rows get NULL, so the version 48 entity must declare channelId as nullable
            // TEXT.
            db.execSQL("ALTER TABLE `album_imports_v1` ADD COLUMN `channelId` TEXT")
        }
    }
}
