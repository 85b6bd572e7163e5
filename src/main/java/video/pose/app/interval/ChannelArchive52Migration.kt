/*
 * Room migration from schema 51 to 52 that adds integer archived and hidden flags to
 * chat_group_fences_v1.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds archived/hidden flags. Defaults are additive: untouched rows remain
 * active and visible.
 */
object ChannelArchive52Migration {
    val MIGRATION_51_52: Migration = object : Migration(51, 52) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "ALTER TABLE `chat_group_fences_v1` ADD COLUMN `archived` INTEGER NOT NULL DEFAULT 0"
            )
            // A second statement is needed because SQLite's ALTER TABLE adds only one column at a
            // time.
            db.execSQL(
                "ALTER TABLE `chat_group_fences_v1` ADD COLUMN `hidden` INTEGER NOT NULL DEFAULT 0"
            )
        }
    }
}
