/*
 * Upgrades the Room database from schema 40 to 41 in a single migrate call. It first widens
 * run_marks_v1 with five columns, then creates three tables, and finally adds three indexes to the
 * output-jobs table. ADD COLUMN keeps existing rows. The IF NOT EXISTS clauses make the table and
 * index steps no-ops on a repeat run. The ALTER steps cannot be repeated, because SQLite rejects
 * adding a column that already exists.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Review41Migration {
    /**
     * Room runs this only for a stored version of 40 on the way to 41 or later, and only once it
     * is registered with the database builder.
     */
    val MIGRATION_40_41 = object : Migration(40, 41) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // These new TEXT columns are nullable with no default, so rows written before version
            // 41 read back null in these four fields.
            db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `editError` TEXT")
            db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `createText` TEXT")
            db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `principalAccount` TEXT")
            db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `creatorAccount` TEXT")
            // version 0 is only the additive default for pre-041 rows.
            db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `principalVersion` INTEGER NOT NULL DEFAULT 0")
            // Keyed by (owner, draftId), so the same draftId may appear under different owners.
            // Only drawing, cueText, takeId, stem and failure may be null, so every insert must
            // supply the rest. The interrupted flag is stored as an INTEGER.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `annotation_attachment_drafts_v1` (" +
                    "`owner` TEXT NOT NULL, `draftId` TEXT NOT NULL, `accountId` TEXT NOT NULL, " +
                    "`bindingVersion` INTEGER NOT NULL, `riderId` TEXT NOT NULL, " +
                    "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, " +
                    "`streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, `text` TEXT NOT NULL, " +
                    "`drawing` TEXT, `cueText` TEXT, `cueId` TEXT NOT NULL, " +
                    "`createdAtMs` INTEGER NOT NULL, `state` TEXT NOT NULL, `takeId` TEXT, " +
                    "`stem` TEXT, `bytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, " +
                    "`durationMs` INTEGER NOT NULL, `preSkipSamples` INTEGER NOT NULL, " +
                    "`interrupted` INTEGER NOT NULL, `failure` TEXT, " +
                    "PRIMARY KEY(`owner`, `draftId`))",
            )
            // Persisted mark-edit operations.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `run_mark_edit_ops_v1` (" +
                    "`owner` TEXT NOT NULL, `operationId` TEXT NOT NULL, `riderId` TEXT NOT NULL, " +
                    "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `markId` TEXT NOT NULL, " +
                    "`accountId` TEXT NOT NULL, `bindingVersion` INTEGER NOT NULL, " +
                    "`expectedRevision` INTEGER NOT NULL, `text` TEXT NOT NULL, " +
                    "`localOrder` INTEGER NOT NULL, `status` TEXT NOT NULL, `error` TEXT, " +
                    "`append` INTEGER NOT NULL, PRIMARY KEY(`owner`, `operationId`))",
            )
            // Speech recognition requests, keyed by readerId+epoch+source key.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `speech_recognition_requests_v1` (" +
                    "`readerId` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, " +
                    "`sourceJson` TEXT NOT NULL, `requestId` TEXT NOT NULL, " +
                    "`pending` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`readerId`, `epoch`, `sourceKey`))",
            )
            // Output jobs are keyed by (owner, outputId), with at most one row per owner and
            // outputId. Only the JSON columns and failure may be null.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `recording_safe_output_jobs_v1` (" +
                    "`owner` TEXT NOT NULL, `outputId` TEXT NOT NULL, `streamId` TEXT NOT NULL, " +
                    "`riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                    "`cameraId` TEXT NOT NULL, `sourceDigest` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, " +
                    "`attempt` INTEGER NOT NULL, `stage` TEXT NOT NULL, `status` TEXT NOT NULL, " +
                    "`permitJson` TEXT, `inventoryJson` TEXT, `proofJson` TEXT, `publicationJson` TEXT, " +
                    "`failure` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`owner`, `outputId`))",
            )
            // Allows at most one job per owner and streamId. A second job for the same stream
            // conflicts even when its outputId differs.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_recording_safe_output_jobs_v1_owner_streamId` " +
                    "ON `recording_safe_output_jobs_v1` (`owner`, `streamId`)",
            )
            // Allows at most one job per owner for a given rider, session, run, camera and source
            // digest. Queuing the same source twice under a new outputId therefore conflicts.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                    "`index_recording_safe_output_jobs_v1_owner_riderId_sessionId_runId_cameraId_sourceDigest` " +
                    "ON `recording_safe_output_jobs_v1` (`owner`, `riderId`, `sessionId`, `runId`, " +
                    "`cameraId`, `sourceDigest`)",
            )
            // This non-unique index serves per-owner scans filtered by stage and ordered by
            // outputId.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_recording_safe_output_jobs_v1_owner_stage_outputId` " +
                    "ON `recording_safe_output_jobs_v1` (`owner`, `stage`, `outputId`)",
            )
        }
    }
}
