/*
 * Room migration from schema 53 to 54 that adds four columns to run_voiceovers_v1 in order,
 * leaving existing rows otherwise unchanged.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v53 -> v54: adds the face sub-columns to `run_voiceovers_v1`.
 */
@Suppress("LongMethod")
object VoiceoverFace54Migration {
    val MIGRATION_53_54_VOICEOVER_FACE = object : Migration(53, 54) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // faceJson is nullable, so existing rows read NULL; the next three columns are NOT
            // NULL and need DEFAULT 0 before SQLite will add them.
            db.execSQL("ALTER TABLE `run_voiceovers_v1` ADD COLUMN `faceJson` TEXT")
            db.execSQL("ALTER TABLE `run_voiceovers_v1` ADD COLUMN `facePartsDone` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `run_voiceovers_v1` ADD COLUMN `faceFetchedAtMs` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `run_voiceovers_v1` ADD COLUMN `faceOmitted` INTEGER NOT NULL DEFAULT 0")
        }
    }
}
