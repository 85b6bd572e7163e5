/*
 * Room migration from schema 56 to 57 that runs four ALTER TABLE statements in order against one
 * table.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v56 -> v57: adds the voice lifecycle columns (`voiceVerified`,
 * `endIncomplete`, `voiceVerifyFailures`, `voiceUnrecoverable`) to
 * `chat_messages_v1`.
 */
object VoiceVerified57Migration {
    val MIGRATION_56_57 = object : Migration(56, 57) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Each added column is NOT NULL with DEFAULT 0, which SQLite requires for such an
            // addition, so every existing message starts with all four values at 0.
            db.execSQL(
                "ALTER TABLE `chat_messages_v1` ADD COLUMN `voiceVerified` INTEGER NOT NULL DEFAULT 0"
            )
            db.execSQL(
                "ALTER TABLE `chat_messages_v1` ADD COLUMN `endIncomplete` INTEGER NOT NULL DEFAULT 0"
            )
            db.execSQL(
                "ALTER TABLE `chat_messages_v1` ADD COLUMN `voiceVerifyFailures` INTEGER NOT NULL DEFAULT 0"
            )
            db.execSQL(
                "ALTER TABLE `chat_messages_v1` ADD COLUMN `voiceUnrecoverable` INTEGER NOT NULL DEFAULT 0"
            )
        }
    }
}
