/*
 * Moves the Room schema from version 50 to 51 by creating clip_note_editors_v1. Because owner,
 * session and run form the primary key, the table holds at most one deviceId and atMs pair per
 * run.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Adds the table recording which device last edited each clip note. */
internal object SharedNote51Migration {
    val MIGRATION_50_51: Migration = object : Migration(50, 51) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `clip_note_editors_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, " +
                    "`runId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `atMs` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`owner`, `sessionId`, `runId`))",
            )
        }
    }
}
