/*
 * Room migration from 49 to 50 that adds a NOT NULL audio integer to demo_items_v1; the DEFAULT
 * lets SQLite fill existing rows.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DemoAudio50Migration {
    val MIGRATION_49_50: Migration = object : Migration(49, 50) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing rows default to audio = 0.
            db.execSQL(
                "ALTER TABLE `demo_items_v1` ADD COLUMN `audio` INTEGER NOT NULL DEFAULT 0",
            )
        }
    }
}
