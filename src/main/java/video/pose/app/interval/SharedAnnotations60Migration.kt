/*
 * Moves the Room schema from version 59 to 60 only by adding columns to six existing tables. It
 * adds principal fields to voiceovers and clip-metadata sync, replay flags to three cursor tables,
 * a generation to the clip-metadata cursor and a shared value to cue cards.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Additive schema v60 migration adding principal, replay and shared-value columns.
 */
internal object SharedAnnotations60Migration {
    val MIGRATION_59_60: Migration = object : Migration(59, 60) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE run_voiceovers_v1 ADD COLUMN principalAccount TEXT")
            // Existing voiceover rows get principalVersion -1, while the NOT NULL replay and
            // generation columns below start at 0.
            db.execSQL("ALTER TABLE run_voiceovers_v1 ADD COLUMN principalVersion INTEGER NOT NULL DEFAULT -1")
            db.execSQL("ALTER TABLE run_voiceovers_cursor_v1 ADD COLUMN replayOwed INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE run_marks_cursor_v1 ADD COLUMN replayOwed INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE clip_metadata_cursor_v1 ADD COLUMN generation INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE clip_metadata_cursor_v1 ADD COLUMN replayOwed INTEGER NOT NULL DEFAULT 0")
            // These four sync columns are nullable text, so existing rows read null for each of
            // them.
            listOf(
                "retainedValueJson", "principalAccount", "conflictError", "receiptJson",
            ).forEach { db.execSQL("ALTER TABLE clip_metadata_sync_v1 ADD COLUMN $it TEXT") }
            db.execSQL("ALTER TABLE clip_metadata_sync_v1 ADD COLUMN principalBindingVersion INTEGER")
            db.execSQL("ALTER TABLE cue_cards_v1 ADD COLUMN sharedValueJson TEXT")
        }
    }
}
