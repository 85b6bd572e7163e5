package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Additive schema v55 migration. Existing rows get no channel and no demo save. */
internal object RunDestination55Migration {
    val MIGRATION_54_55: Migration = object : Migration(54, 55) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `demo_uploads_v1` ADD COLUMN `channelId` TEXT")
            // SQLite's ADD COLUMN needs a default for NOT NULL; 0 keeps existing plans out of demo
            // saves.
            db.execSQL("ALTER TABLE `rider_plans_v2` ADD COLUMN `saveToDemo` INTEGER NOT NULL DEFAULT 0")
        }
    }
}
