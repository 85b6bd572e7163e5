/*
 * Room migration from 57 to 58 that creates chat_file_transfers_v1, keyed by owner, fileId and
 * direction, plus an index on owner and messageId. IF NOT EXISTS lets it run without error when
 * the table or index is already present. Only uri, target, error, pendingIdx and pendingPlainSha
 * accept null.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Chat file transfer state, one row per (owner, fileId, direction).
 */
object ChatFiles58Migration {
    val MIGRATION_57_58: Migration = object : Migration(57, 58) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Additive only: creates the transfer table and its message index.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `chat_file_transfers_v1` (" +
                    "`owner` TEXT NOT NULL, `fileId` TEXT NOT NULL, `direction` TEXT NOT NULL, " +
                    "`groupId` TEXT NOT NULL, `messageId` TEXT NOT NULL, `uri` TEXT, " +
                    "`target` TEXT, `doneBits` BLOB NOT NULL, `doneCount` INTEGER NOT NULL, " +
                    "`state` TEXT NOT NULL, `error` TEXT, `updatedAtMs` INTEGER NOT NULL, " +
                    "`pendingIdx` INTEGER, `pendingPlainSha` TEXT, " +
                    "PRIMARY KEY(`owner`, `fileId`, `direction`))",
            )
            // The index leads with owner, so lookups by owner and messageId, or by owner alone,
            // can use it.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `chat_file_transfers_v1_message` " +
                    "ON `chat_file_transfers_v1` (`owner`, `messageId`)",
            )
        }
    }
}
