/*
 * Moves the Room schema from version 58 to 59 by creating album_run_sources_v1 with an integer
 * fileImport flag, keyed by owner, session and run; IF NOT EXISTS lets the step run over a table
 * that already exists.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object RunSource59Migration {
    val MIGRATION_58_59: Migration = object : Migration(58, 59) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `album_run_sources_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, " +
                    "`runId` TEXT NOT NULL, `fileImport` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))",
            )
        }
    }
}
