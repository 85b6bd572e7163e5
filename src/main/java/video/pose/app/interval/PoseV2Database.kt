/*
 * Declares the Room database that hands out each feature's data-access object and carries the
 * schema upgrade steps from version 2 onward. Room supplies the implementations of the abstract
 * accessors. The companion object builds Migration objects and collects them into MIGRATIONS. Most
 * steps are plain DDL. Version 10, however, exists in two shapes, so MIGRATION_10_15 reads the
 * stored identity hash, checks tables and columns against the HistoricalColumn snapshots, and then
 * replays the 10→15 work that fits that shape. MIGRATION_9_15 and MIGRATION_10_15 call other
 * steps' migrate methods and the private helpers directly, so those steps must stay valid when
 * chained in that order.
 */
package video.pose.app.interval

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import video.pose.app.album.AlbumDao
import video.pose.app.album.ClipMetadataDao
import video.pose.app.album.ClipReviewDao
import video.pose.app.album.ClipTrimDao
import video.pose.app.album.CueCardDao
import video.pose.app.album.RunMarkDao
import video.pose.app.album.RunSourceDao
import video.pose.app.album.RunVoiceoverDao
import video.pose.app.album.SavedComparisonDao
import video.pose.app.album.WatchInviteDao
import video.pose.app.album.annotation.AnnotationAttachmentDao
import video.pose.app.album.demos.DemoCopyDao
import video.pose.app.album.demos.DemoUploadDao
import video.pose.app.album.imports.ImportDao
import video.pose.app.album.library.LibraryDao
import video.pose.app.album.recording.RecordingSafeOutputDao
import video.pose.app.album.review.ReviewCacheDao
import video.pose.app.album.review.ReviewCreationDao
import video.pose.app.album.threads.VideoThreadDao
import video.pose.app.backup.BackupArchiveDao
import video.pose.app.backup.BackupArchiveSql
import video.pose.app.chat.ChatDao
import video.pose.app.chat.files.ChatFileDao
import video.pose.app.chat.state.AccountStateDao
import video.pose.app.chat.state.AccountStateMigration
import video.pose.app.control.CameraAuthorityDao
import video.pose.app.media.MediaIndexDao
import video.pose.app.speech.SpeechCacheDao
import video.pose.app.speech.SpeechRecognitionRequestDao
import video.pose.app.target.TargetDao

/**
 * All DAOs returned here work on the one SQLite database behind this instance. A new DAO whose
 * entities need new tables or columns also needs a step appended to MIGRATIONS, or existing
 * installs cannot reach the new schema version.
 */
internal abstract class PoseV2Database : RoomDatabase() {
    abstract fun stateObjectDao(): StateObjectDao
    abstract fun trustedPeerDao(): TrustedPeerDao
    abstract fun recordingSafeOutputDao(): RecordingSafeOutputDao
    abstract fun trustedTimeMappingDao(): TrustedTimeMappingDao
    abstract fun mediaIndexDao(): MediaIndexDao
    abstract fun cameraJournalDao(): CameraJournalDao
    abstract fun cameraAuthorityDao(): CameraAuthorityDao
    abstract fun pairingRevocationDao(): PairingRevocationDao
    abstract fun riderPlanDao(): RiderPlanDao
    abstract fun riderDeliveryDao(): RiderDeliveryDao
    abstract fun albumDao(): AlbumDao
    abstract fun backupArchiveDao(): BackupArchiveDao
    abstract fun libraryDao(): LibraryDao
    abstract fun clipTrimDao(): ClipTrimDao
    abstract fun clipReviewDao(): ClipReviewDao
    abstract fun previewLeaseDao(): PreviewLeaseDao
    abstract fun channelDao(): ChannelDao
    abstract fun targetDao(): TargetDao
    abstract fun clipMetadataDao(): ClipMetadataDao
    abstract fun cueCardDao(): CueCardDao
    abstract fun importDao(): ImportDao
    abstract fun chatDao(): ChatDao
    abstract fun chatFileDao(): ChatFileDao
    abstract fun accountStateDao(): AccountStateDao
    abstract fun reviewCacheDao(): ReviewCacheDao
    abstract fun speechCacheDao(): SpeechCacheDao
    abstract fun runSourceDao(): RunSourceDao
    abstract fun watchInviteDao(): WatchInviteDao
    abstract fun runVoiceoverDao(): RunVoiceoverDao
    abstract fun runMarkDao(): RunMarkDao
    abstract fun annotationAttachmentDao(): AnnotationAttachmentDao
    abstract fun demoUploadDao(): DemoUploadDao
    abstract fun demoCopyDao(): DemoCopyDao
    abstract fun savedComparisonDao(): SavedComparisonDao
    abstract fun reviewCreationDao(): ReviewCreationDao
    abstract fun speechRecognitionRequestDao(): SpeechRecognitionRequestDao
    abstract fun videoThreadDao(): VideoThreadDao

    companion object {
        /**
         * This is the identity hash Room stored for the target-shaped version 10 schema.
         * MIGRATION_10_15 compares the hash in room_master_table against this value and
         * TRAINING_10_IDENTITY. A match selects the path, and any other value aborts the upgrade.
         */
        private const val TARGET_10_IDENTITY = "13c605961ef193516d9ce947c823529d"
        /**
         * A match on this hash makes MIGRATION_10_15 treat the database as the training shape,
         * which holds only the two review tables described by training10Columns.
         */
        private const val TRAINING_10_IDENTITY = "878731d593a1eca7fbc4dfc0455bf9e4"
        /**
         * This is the maximum number of characters per chunk row in MIGRATION_12_13. SQLite's
         * length and substr count characters, not bytes. For example, a 40,000-character column
         * splits into pieces of 16,000, 16,000 and 8,000 characters, stored at ordinals 0, 1 and
         * 2.
         */
        private const val LEGACY_CHUNK_CHARS = 16_000

        private data class HistoricalColumn(
            val name: String, val type: String, val notNull: Boolean, val primaryKey: Int, val default: String?
        )
        /**
         * Snapshot of the five tables of the target-shaped version 10, listed in table_info order
         * and matching the CREATE statements in MIGRATION_9_10. Composite keys carry positions 1
         * to 3, following the PRIMARY KEY clause order. List comparison is order-sensitive, so
         * reordering entries here makes verification reject databases that are otherwise correct.
         */
        private val target10Columns = mapOf(
            "rider_target_settings_v1" to listOf(
                HistoricalColumn("owner", "TEXT", true, 1, null),
                HistoricalColumn("enabled", "INTEGER", true, 0, null),
                HistoricalColumn("profileJson", "TEXT", false, 0, null),
                HistoricalColumn("imagePath", "TEXT", false, 0, null),
                HistoricalColumn("confirmedCamera", "TEXT", false, 0, null),
                HistoricalColumn("confirmedVersion", "INTEGER", false, 0, null),
                HistoricalColumn("enableRequested", "INTEGER", true, 0, null),
                HistoricalColumn("syncError", "TEXT", false, 0, null),
                HistoricalColumn("preRollSeconds", "REAL", true, 0, null),
                HistoricalColumn("postRollSeconds", "REAL", true, 0, null)
            ),
            "camera_target_profiles_v1" to listOf(
                HistoricalColumn("rider", "TEXT", true, 1, null),
                HistoricalColumn("profileId", "TEXT", true, 2, null),
                HistoricalColumn("version", "INTEGER", true, 3, null),
                HistoricalColumn("profileJson", "TEXT", true, 0, null)
            ),
            "target_source_policy_v1" to listOf(
                HistoricalColumn("streamId", "TEXT", true, 1, null),
                HistoricalColumn("uploadOriginal", "INTEGER", true, 0, null),
                HistoricalColumn("protectedForTarget", "INTEGER", true, 0, null)
            ),
            "target_processing_v1" to listOf(
                HistoricalColumn("sessionId", "TEXT", true, 1, null),
                HistoricalColumn("runId", "TEXT", true, 2, null),
                HistoricalColumn("cameraId", "TEXT", true, 3, null),
                HistoricalColumn("owner", "TEXT", true, 0, null),
                HistoricalColumn("frozenProfileJson", "TEXT", true, 0, null),
                HistoricalColumn("frozenSelectionJson", "TEXT", true, 0, null),
                HistoricalColumn("state", "TEXT", true, 0, null),
                HistoricalColumn("sourceJson", "TEXT", true, 0, null),
                HistoricalColumn("intervalsJson", "TEXT", true, 0, null),
                HistoricalColumn("mappingJson", "TEXT", true, 0, null),
                HistoricalColumn("generation", "INTEGER", true, 0, null),
                HistoricalColumn("attempts", "INTEGER", true, 0, null),
                HistoricalColumn("error", "TEXT", false, 0, null),
                HistoricalColumn("outputStreamId", "TEXT", false, 0, null),
                HistoricalColumn("outputPath", "TEXT", false, 0, null),
                HistoricalColumn("outputSha256", "TEXT", false, 0, null),
                HistoricalColumn("sourceDurationUs", "INTEGER", true, 0, null),
                HistoricalColumn("outputDurationUs", "INTEGER", true, 0, null),
                HistoricalColumn("sourceBytes", "INTEGER", true, 0, null),
                HistoricalColumn("outputBytes", "INTEGER", true, 0, null),
                HistoricalColumn("scanMs", "INTEGER", true, 0, null),
                HistoricalColumn("exportMs", "INTEGER", true, 0, null),
                HistoricalColumn("published", "INTEGER", true, 0, null),
                HistoricalColumn("retryAtMs", "INTEGER", true, 0, null),
                HistoricalColumn("resultSynced", "INTEGER", true, 0, null)
            ),
            "target_source_scans_v1" to listOf(
                HistoricalColumn("streamId", "TEXT", true, 1, null),
                HistoricalColumn("algorithmVersion", "INTEGER", true, 0, null),
                HistoricalColumn("sourceDigest", "TEXT", true, 0, null),
                HistoricalColumn("resultsJson", "TEXT", true, 0, null)
            )
        )
        /**
         * Snapshot of the two review tables of the training-shaped version 10, matching the
         * statements in addReviews. clip_review_marks_v1 extends the review key with id as key
         * position 4, so a run can hold many marks.
         */
        private val training10Columns = mapOf(
            "clip_reviews_v1" to listOf(
                HistoricalColumn("owner", "TEXT", true, 1, null),
                HistoricalColumn("sessionId", "TEXT", true, 2, null),
                HistoricalColumn("runId", "TEXT", true, 3, null),
                HistoricalColumn("favorite", "INTEGER", true, 0, null),
                HistoricalColumn("note", "TEXT", true, 0, null),
                HistoricalColumn("action", "TEXT", true, 0, null)
            ),
            "clip_review_marks_v1" to listOf(
                HistoricalColumn("owner", "TEXT", true, 1, null),
                HistoricalColumn("sessionId", "TEXT", true, 2, null),
                HistoricalColumn("runId", "TEXT", true, 3, null),
                HistoricalColumn("id", "TEXT", true, 4, null),
                HistoricalColumn("cameraId", "TEXT", true, 0, null),
                HistoricalColumn("streamId", "TEXT", true, 0, null),
                HistoricalColumn("sourcePtsUs", "INTEGER", true, 0, null),
                HistoricalColumn("text", "TEXT", true, 0, null)
            )
        )

        /**
         * ALTER TABLE ADD COLUMN fails when the column already exists, so this must run once per
         * database. MIGRATION_9_15, MIGRATION_10_15 and MIGRATION_13_14 each call it exactly once.
         * The '[]' default fills existing settings rows, because SQLite only accepts a NOT NULL
         * column added to a populated table when it has a non-null default.
         */
        private fun addConfirmedCameras(db: SupportSQLiteDatabase) {
            db.execSQL(
                "ALTER TABLE rider_target_settings_v1 ADD COLUMN " +
                    "confirmedCamerasJson TEXT NOT NULL DEFAULT '[]'"
            )
        }

        /**
         * Uses plain CREATE TABLE without IF NOT EXISTS, so it throws when either review table is
         * already present. For that reason MIGRATION_10_15 skips it on the training shape. The
         * column definitions must keep matching training10Columns.
         */
        private fun addReviews(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE `clip_reviews_v1` (`owner` TEXT NOT NULL, " +
                    "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                    "`favorite` INTEGER NOT NULL, `note` TEXT NOT NULL, " +
                    "`action` TEXT NOT NULL, PRIMARY KEY(`owner`, " +
                    "`sessionId`, `runId`))"
            )
            // The mark key is the review key plus id. A mark therefore belongs to one (owner,
            // sessionId, runId) review and is anchored by cameraId, streamId and sourcePtsUs.
            db.execSQL(
                "CREATE TABLE `clip_review_marks_v1` (`owner` TEXT NOT NULL, " +
                    "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                    "`id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, " +
                    "`streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, " +
                    "`text` TEXT NOT NULL, PRIMARY KEY(`owner`, " +
                    "`sessionId`, `runId`, `id`))"
            )
        }

        /** Checks that a version-10 database holds exactly the tables and columns of the expected variant. */
        private fun verifyVersion10Shape(db: SupportSQLiteDatabase, training: Boolean) {
            // The snapshot is chosen by the shape that the identity hash named. The table scan
            // then proves the file really has that shape.
            val expected = if (training) training10Columns else target10Columns
            // This set is every table either shape may hold, plus the chunk table that only
            // MIGRATION_12_13 creates. Any of these found beyond the chosen shape's tables breaks
            // the equality below. A database holding tables of both shapes, or already holding
            // chunk rows, is therefore rejected.
            val expectedTables = target10Columns.keys + training10Columns.keys +
                "target_data_chunks_v1"
            // The scan reads every table name in sqlite_master but keeps only those in
            // expectedTables. Tables from unrelated features present at version 10 do not affect
            // the check.
            val actualTables = db.query(
                "SELECT name FROM sqlite_master WHERE type='table'"
            ).use { table ->
                buildSet {
                    while (table.moveToNext()) {
                        // The name is read twice from the same cursor row, once for the membership
                        // test and once for the add. Both reads return the same value because the
                        // cursor has not moved.
                        if (table.getString(0) in expectedTables) add(table.getString(0))
                    }
                }
            }
            // Set equality catches both a missing table and an extra one. For example, a target
            // database that also holds clip_reviews_v1 yields six names against five expected ones
            // and throws. An exception here aborts the upgrade before any statement has changed
            // the database.
            if (actualTables != expected.keys) {
                throw IllegalStateException("mixed or partial version10 schema")
            }
            // Each expected table is then compared column by column, so a table that has the right
            // name but was altered, for instance with an added or retyped column, is also
            // rejected.
            expected.forEach { (name, columns) ->
                val actual = db.query("PRAGMA table_info(`$name`)").use { rows ->
                    buildList {
                        while (rows.moveToNext()) {
                            // table_info rows give cid, name, type, notnull, dflt_value and pk at
                            // indexes 0 to 5. notnull arrives as 0 or 1 and becomes a Boolean. A
                            // SQL NULL default stays Kotlin null, so it equals the snapshot's null
                            // entries.
                            add(
                                HistoricalColumn(
                                    rows.getString(1), rows.getString(2), rows.getInt(3) != 0,
                                    rows.getInt(5), if (rows.isNull(4)) null else rows.getString(4)
                                )
                            )
                        }
                    }
                }
                // The lists must match in length, order and every field. A column whose NOT NULL
                // flag or key position differs from the snapshot fails just as a missing column
                // does.
                if (actual != columns) throw IllegalStateException("invalid version10 columns: $name")
                db.query("PRAGMA index_list(`$name`)").use { indexes ->
                    while (indexes.moveToNext()) {
                        if (indexes.getString(indexes.getColumnIndexOrThrow("origin")) != "pk") {
                            throw IllegalStateException("invalid version10 index: $name")
                        }
                    }
                }
            }
        }

        /**
         * The suppression only silences the IDE inspection named in the annotation for these
         * backtick-quoted statements. It has no runtime effect, and the later steps without it
         * behave the same.
         */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Creates one timing row per asset. The foreign key with RESTRICT means that,
                // while SQLite enforces foreign keys, a media_assets_v2 row cannot be deleted or
                // have its assetId changed while a timing row points at it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_asset_timing_v2` (`assetId` TEXT NOT NULL, `provenance` TEXT NOT NULL, `policyVersion` INTEGER NOT NULL, `errorBoundUs` INTEGER, `reason` TEXT, PRIMARY KEY(`assetId`), FOREIGN KEY(`assetId`) REFERENCES `media_assets_v2`(`assetId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Holds at most one invalid mark per stream, keyed by streamId, and each mark must
                // name an existing media_streams_v2 row when foreign keys are enforced.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_invalid_v2` (`streamId` TEXT NOT NULL, `reason` TEXT NOT NULL, `recordedElapsedMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_streams_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
                // Holds at most one finalisation row per stream, with the same RESTRICT link to
                // media_streams_v2 as the invalid table above.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_final_v2` (`streamId` TEXT NOT NULL, `finalisedElapsedMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_streams_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The acknowledgement references the invalid table, not the stream. With foreign
                // keys enforced, a stream can be acknowledged only after it has been marked
                // invalid, and that invalid row cannot be deleted while its acknowledgement
                // exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_invalid_ack_v2` (`streamId` TEXT NOT NULL, `acknowledgedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_stream_timing_invalid_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every statement in this step uses IF NOT EXISTS. A table or index already
                // present is left as it is instead of failing the step, and none of the statements
                // copies or changes existing rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_walks_v2` (`owner` TEXT NOT NULL, `allocated` INTEGER NOT NULL, `applied` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_run_cache_v2` (`owner` TEXT NOT NULL, `generation` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `undated` INTEGER NOT NULL, `negWall` INTEGER NOT NULL, `open` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`owner`, `generation`, `sessionId`, `runId`))")
                // The index starts with owner and generation and then follows the same undated,
                // negWall, sessionId, runId order as the plan index. Queries filtered by owner and
                // generation can therefore walk cached runs in that order without sorting.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_run_cache_v2_owner_generation_undated_negWall_sessionId_runId` ON `album_run_cache_v2` (`owner`, `generation`, `undated`, `negWall`, `sessionId`, `runId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_access_fences_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `deniedAt` INTEGER, `deniedUnder` TEXT, `affirmedAt` INTEGER, `affirmedUnder` TEXT, PRIMARY KEY(`owner`, `cameraId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_manifest_checks_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `exchangeId` TEXT, `leavesOpen` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_manifest_checks_v2_owner_leavesOpen_sessionId_runId` ON `album_manifest_checks_v2` (`owner`, `leavesOpen`, `sessionId`, `runId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_hidden_v2` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `scopeId` TEXT NOT NULL, `itemId` TEXT NOT NULL, PRIMARY KEY(`owner`, `kind`, `scopeId`, `itemId`))")
                // Because the key is only (owner, generation), each owner holds at most one check
                // row per generation, whatever camera or run it names.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_checks_v2` (`owner` TEXT NOT NULL, `generation` INTEGER NOT NULL, `process` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, PRIMARY KEY(`owner`, `generation`))")
                // Plan rows are unique per owner and run. The three indexes below serve lookups by
                // date order, by localOrder, and by settled state followed by date order.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_plan_index_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `localOrder` INTEGER NOT NULL, `ordinal` INTEGER NOT NULL, `undated` INTEGER NOT NULL, `negWall` INTEGER NOT NULL, `settled` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_undated_negWall_sessionId_runId` ON `album_plan_index_v2` (`owner`, `undated`, `negWall`, `sessionId`, `runId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_localOrder` ON `album_plan_index_v2` (`owner`, `localOrder`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_settled_undated_negWall_sessionId_runId` ON `album_plan_index_v2` (`owner`, `settled`, `undated`, `negWall`, `sessionId`, `runId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_copy_state_v2` (`owner` TEXT NOT NULL, `autoAfter` INTEGER NOT NULL, `autoThrough` INTEGER NOT NULL, `sealedAt` INTEGER, PRIMARY KEY(`owner`))")
                // Copy rows are keyed per owner, run and camera, so one run copied from two
                // cameras yields two rows. The two indexes support scanning queued work by state
                // and queuedAt, and listing copies per camera.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_copies_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, `reason` TEXT, `wanted` INTEGER NOT NULL, `exchangeId` TEXT, `queuedAt` INTEGER NOT NULL, `usedAt` INTEGER NOT NULL, `doneParts` INTEGER NOT NULL, `totalParts` INTEGER, `bytes` INTEGER NOT NULL, `durationMs` INTEGER, `partial` INTEGER NOT NULL, `thumbnail` INTEGER NOT NULL, `filesJson` TEXT, `grantJson` TEXT, `progressJson` TEXT, `retryAtElapsedMs` INTEGER NOT NULL, `failures` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_copies_v2_owner_state_queuedAt` ON `album_copies_v2` (`owner`, `state`, `queuedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_album_copies_v2_owner_cameraId` ON `album_copies_v2` (`owner`, `cameraId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_copy_streams_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, PRIMARY KEY(`owner`, `cameraId`, `streamId`, `sessionId`, `runId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_stream_authority_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `vetoed` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cameraId`, `streamId`))")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The key (owner, kind, itemId) gives one name per item and kind. MIGRATION_20_21
                // later adds color and icon to this table, and MIGRATION_21_22 reads its 'phone'
                // rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_names_v2` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`owner`, `kind`, `itemId`))")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A lease is unique per camera, session and preview, and the companion index
                // serves lookups of a camera's leases by state.
                db.execSQL("CREATE TABLE IF NOT EXISTS `preview_leases_v1` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `previewId` TEXT NOT NULL, `state` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `previewId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_preview_leases_v1_cameraId_state` ON `preview_leases_v1` (`cameraId`, `state`)")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Lifecycle rows are keyed per run, with nullable deletion and expiry times.
                // MIGRATION_15_16 later adds a scope column whose default covers the rows created
                // here.
                db.execSQL("CREATE TABLE IF NOT EXISTS `album_lifecycle_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `state` TEXT NOT NULL, `deletedAtMs` INTEGER, `expiresAtMs` INTEGER, `pending` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `displayJson` TEXT, PRIMARY KEY(`owner`,`sessionId`,`runId`))")
                // Holds one retention row per stream, and only confirmedAtMs may be left null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `media_retention_v1` (`streamId` TEXT NOT NULL, `proof` TEXT NOT NULL, `state` TEXT NOT NULL, `confirmedAtMs` INTEGER, `checkedAtMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`))")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These definitions must stay identical to target10Columns, because
                // MIGRATION_10_15 checks target-shaped databases against that snapshot. IF NOT
                // EXISTS lets MIGRATION_10_15 run this step on a training-shaped database just to
                // add the missing target tables.
                db.execSQL("CREATE TABLE IF NOT EXISTS rider_target_settings_v1 (owner TEXT NOT NULL PRIMARY KEY, enabled INTEGER NOT NULL, profileJson TEXT, imagePath TEXT, confirmedCamera TEXT, confirmedVersion INTEGER, enableRequested INTEGER NOT NULL, syncError TEXT, preRollSeconds REAL NOT NULL, postRollSeconds REAL NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS camera_target_profiles_v1 (rider TEXT NOT NULL, profileId TEXT NOT NULL, version INTEGER NOT NULL, profileJson TEXT NOT NULL, PRIMARY KEY(rider,profileId,version))")
                db.execSQL("CREATE TABLE IF NOT EXISTS target_source_policy_v1 (streamId TEXT NOT NULL PRIMARY KEY, uploadOriginal INTEGER NOT NULL, protectedForTarget INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS target_source_scans_v1 (streamId TEXT NOT NULL PRIMARY KEY, algorithmVersion INTEGER NOT NULL, sourceDigest TEXT NOT NULL, resultsJson TEXT NOT NULL)")
                // The key (sessionId, runId, cameraId) identifies a processing row.
                // MIGRATION_12_13 uses exactly these three values to find each row when it splits
                // the JSON columns into chunks.
                db.execSQL("CREATE TABLE IF NOT EXISTS target_processing_v1 (sessionId TEXT NOT NULL, runId TEXT NOT NULL, cameraId TEXT NOT NULL, owner TEXT NOT NULL, frozenProfileJson TEXT NOT NULL, frozenSelectionJson TEXT NOT NULL, state TEXT NOT NULL, sourceJson TEXT NOT NULL, intervalsJson TEXT NOT NULL, mappingJson TEXT NOT NULL, generation INTEGER NOT NULL, attempts INTEGER NOT NULL, error TEXT, outputStreamId TEXT, outputPath TEXT, outputSha256 TEXT, sourceDurationUs INTEGER NOT NULL, outputDurationUs INTEGER NOT NULL, sourceBytes INTEGER NOT NULL, outputBytes INTEGER NOT NULL, scanMs INTEGER NOT NULL, exportMs INTEGER NOT NULL, published INTEGER NOT NULL, retryAtMs INTEGER NOT NULL, resultSynced INTEGER NOT NULL, PRIMARY KEY(sessionId,runId,cameraId))")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows get an empty JSON array for targets and 0 for
                // annotationEnabled. confirmedSelectionHash has no default, so it reads as NULL on
                // old rows.
                db.execSQL("ALTER TABLE rider_target_settings_v1 ADD COLUMN targetsJson TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE rider_target_settings_v1 ADD COLUMN annotationEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE rider_target_settings_v1 ADD COLUMN confirmedSelectionHash TEXT")
                // Existing processing rows start with '[]'. MIGRATION_12_13 skips rows that still
                // hold that value, so only rows written after this step are chunked.
                db.execSQL("ALTER TABLE target_processing_v1 ADD COLUMN annotationsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Like annotationsJson, the new analysisJson defaults to '[]' so old rows need no
                // chunking in the next step.
                db.execSQL("ALTER TABLE target_processing_v1 ADD COLUMN analysisJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The chunk key is the processing row's key plus kind and ordinal. Each JSON
                // column of a run thus becomes an ordered series starting at ordinal 0, and the
                // two kinds never collide.
                db.execSQL("CREATE TABLE IF NOT EXISTS `target_data_chunks_v1` (`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `kind` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`sessionId`, `runId`, `cameraId`, `kind`, `ordinal`))")
                // Copies a legacy JSON column into chunk rows of LEGACY_CHUNK_CHARS characters, then clears it.
                fun move(column: String, kind: String) {
                    // Identities and lengths are gathered first, and the cursor closes at the end
                    // of the use block. All later substr reads and inserts therefore run with no
                    // open scan over target_processing_v1.
                    val rows = mutableListOf<Pair<Array<String>, Int>>()
                    // Rows whose column is NULL or still '[]' are left out, so a table without
                    // real payloads adds no chunk rows and skips the clearing UPDATE.
                    db.query("SELECT sessionId, runId, cameraId, length(`$column`) FROM target_processing_v1 WHERE `$column` IS NOT NULL AND `$column` <> '[]'").use { cursor ->
                        while (cursor.moveToNext()) rows += arrayOf(cursor.getString(0), cursor.getString(1), cursor.getString(2)) to cursor.getInt(3)
                    }
                    rows.forEach { (identity, length) ->
                        var offset = 1
                        // SQLite's substr is 1-based, so the first chunk starts at offset 1, not
                        // 0.
                        var ordinal = 0
                        // The byte total resets for every row, so the 32 MiB limit applies to one
                        // column of one run, not to the whole table.
                        var bytes = 0
                        // Offsets advance by LEGACY_CHUNK_CHARS until they pass the length. For a
                        // 16,001-character value the loop reads offsets 1 and 16,001 and stops at
                        // 32,001, giving two chunks of 16,000 and 1 characters.
                        while (offset <= length) {
                            // Each chunk is read back with bound parameters in the order offset,
                            // length, sessionId, runId, cameraId. If the row is no longer found,
                            // the result is null.
                            val chunk = db.query("SELECT substr(`$column`, ?, ?) FROM target_processing_v1 WHERE sessionId = ? AND runId = ? AND cameraId = ?", arrayOf<Any>(offset, LEGACY_CHUNK_CHARS, identity[0], identity[1], identity[2])).use { cursor -> if (cursor.moveToNext()) cursor.getString(0) else null }
                            // A null or empty chunk before the recorded length is reached means
                            // the value ended early, so the step throws rather than storing a
                            // truncated series.
                            if (chunk.isNullOrEmpty()) {
                                throw IllegalStateException("legacy $column ended before its $length characters were read")
                            }
                            // Kotlin's toByteArray encodes as UTF-8, so the size counts encoded
                            // bytes. A 16,000-character chunk of one-byte characters measures
                            // 16,000 bytes, while multi-byte characters raise the count.
                            val size = chunk.toByteArray().size
                            // 64 * 1024 is 65,536 bytes per chunk. If a chunk exceeds it, the
                            // whole upgrade fails instead of storing that payload.
                            if (size > 64 * 1024) {
                                throw IllegalStateException("legacy $column chunk is larger than 64 KiB")
                            }
                            bytes += size
                            // 32 * 1024 * 1024 is 33,554,432 bytes. With full chunks of one-byte
                            // characters, 2,097 chunks (33,552,000 bytes) pass and the 2,098th
                            // (33,568,000 bytes) throws.
                            if (bytes > 32 * 1024 * 1024) {
                                throw IllegalStateException("legacy $column is larger than 32 MiB")
                            }
                            // INSERT OR REPLACE overwrites a row with the same key. If chunk rows
                            // for a run and kind already exist, matching ordinals are replaced
                            // instead of failing on the primary key.
                            db.execSQL("INSERT OR REPLACE INTO target_data_chunks_v1 (sessionId, runId, cameraId, kind, ordinal, payload) VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any?>(identity[0], identity[1], identity[2], kind, ordinal, chunk))
                            ordinal++
                            offset += LEGACY_CHUNK_CHARS
                        }
                    }
                    // The column is reset to '[]' only after every selected row has been chunked.
                    // The WHERE clause matches the same rows the initial query picked, and the
                    // isNotEmpty guard skips the write when nothing was moved.
                    if (rows.isNotEmpty()) db.execSQL("UPDATE target_processing_v1 SET `$column` = '[]' WHERE `$column` IS NOT NULL AND `$column` <> '[]'")
                }
                // annotationsJson is moved first under kind "annotations" and analysisJson second
                // under kind "analysis". Each call runs its own scan, chunk loop and clearing
                // UPDATE.
                move("annotationsJson", "annotations")
                move("analysisJson", "analysis")
            }
        }

        /**
         * This is the only step in MIGRATIONS that starts at version 9, because MIGRATION_9_10 and
         * MIGRATION_10_11 are not listed there. A version 9 database always has the target layout,
         * so both the target tables and the review tables are created without any shape check.
         */
        val MIGRATION_9_15 = object : Migration(9, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                MIGRATION_9_10.migrate(db)
                MIGRATION_10_11.migrate(db)
                MIGRATION_11_12.migrate(db)
                MIGRATION_12_13.migrate(db)
                // These two helper calls do what MIGRATION_13_14 does, keeping the same order
                // between MIGRATION_12_13 and MIGRATION_14_15.
                addConfirmedCameras(db)
                addReviews(db)
                MIGRATION_14_15.migrate(db)
            }
        }

        /** Version 10 exists in a target and a training shape, told apart by Room's identity hash. */
        val MIGRATION_10_15 = object : Migration(10, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room keeps its identity hash in the room_master_table row with id 42. A missing
                // row throws before anything is changed. Android's SQLiteOpenHelper runs upgrades
                // inside a transaction, so a failure here leaves the file at version 10.
                val identity = db.query("SELECT identity_hash FROM room_master_table WHERE id=42").use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else throw IllegalStateException("missing version10 identity")
                }
                val training = when (identity) {
                    TARGET_10_IDENTITY -> false
                    TRAINING_10_IDENTITY -> true
                    else -> throw IllegalStateException("unknown version10 identity")
                }
                // The shape is verified before any statement runs, so a database whose tables
                // disagree with its identity hash is rejected untouched.
                verifyVersion10Shape(db, training)
                // The training shape lacks the target tables that MIGRATION_10_11 alters.
                // MIGRATION_9_10 creates them first, and its IF NOT EXISTS guards cannot collide
                // because verification proved none of them exist.
                if (training) MIGRATION_9_10.migrate(db)
                MIGRATION_10_11.migrate(db)
                MIGRATION_11_12.migrate(db)
                MIGRATION_12_13.migrate(db)
                addConfirmedCameras(db)
                // The target shape lacks the review tables. The training shape already holds them,
                // and addReviews would throw on its plain CREATE TABLE.
                if (!training) addReviews(db)
                // The final step drops the target tables created or altered above, apart from
                // rider_target_settings_v1, so both shapes end at the same version 15 layout.
                MIGRATION_14_15.migrate(db)
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This step adds the confirmed-cameras column and the review tables in one move,
                // the same pair that MIGRATION_9_15 and MIGRATION_10_15 run inline.
                addConfirmedCameras(db)
                addReviews(db)
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Releases held intents unless their asset sits on a stream whose id starts with
                // "target-". For example, a HELD_TARGET intent at revision 3 for an asset on
                // stream "cam-1" becomes PENDING at revision 4, while one on stream "target-7"
                // stays held.
                db.execSQL("UPDATE original_upload_intents_v2 SET state='PENDING', revision=revision+1 WHERE state='HELD_TARGET' AND assetId NOT IN (SELECT assetId FROM media_assets_v2 WHERE streamId LIKE 'target-%')")
                // DROP TABLE IF EXISTS lets this run on every path reaching 15, including one
                // where the chunk table was never created. rider_target_settings_v1 is not in this
                // list and survives.
                listOf(
                    "camera_target_profiles_v1", "target_source_policy_v1",
                    "target_processing_v1", "target_source_scans_v1",
                    "target_data_chunks_v1"
                ).forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
                // Uses plain CREATE TABLE, so it fails if clip_trims_v1 already exists. Each path
                // into version 15 reaches it once. MIGRATION_34_35_FRAME later adds frameJson and
                // clears the stream and PTS columns.
                db.execSQL(
                    "CREATE TABLE `clip_trims_v1` (`owner` TEXT NOT NULL, " +
                        "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                        "`cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, " +
                        "`suggestedJson` TEXT NOT NULL, `streamId` TEXT, " +
                        "`fromPtsUs` INTEGER, `toPtsUs` INTEGER, " +
                        "`algorithmVersion` TEXT NOT NULL, `error` TEXT, " +
                        "PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))"
                )
            }
        }

        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing lifecycle row receives the scope 'ACCOUNT'. Rows inserted later
                // without an explicit scope get the same value.
                db.execSQL("ALTER TABLE album_lifecycle_v1 ADD COLUMN scope TEXT NOT NULL DEFAULT 'ACCOUNT'")
            }
        }

        /** 16->17: clip metadata sync rows and the per-owner cursor. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A sync row is keyed per owner, run and item, and carries its own seq, dirty
                // flag, revision and retry time. MIGRATION_21_22 and MIGRATION_34_35_FRAME later
                // insert and delete rows by item prefix.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `clip_metadata_sync_v1` (`owner` TEXT NOT NULL, " +
                        "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `item` TEXT NOT NULL, " +
                        "`seq` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `rev` INTEGER NOT NULL, " +
                        "`retryAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `item`))"
                )
                // The cursor holds a single row per owner, recording the accountId and the last
                // seq.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `clip_metadata_cursor_v1` (`owner` TEXT NOT NULL, " +
                        "`accountId` TEXT NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`owner`))"
                )
            }
        }

        /** 17->18: the cue-card table. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Card ids are unique per owner, and sessionId and runId may be null, so a card
                // need not belong to a run.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `cue_cards_v1` (`owner` TEXT NOT NULL, " +
                        "`id` TEXT NOT NULL, `text` TEXT NOT NULL, `sessionId` TEXT, " +
                        "`runId` TEXT, `pinned` INTEGER NOT NULL, `pinnedAtMs` INTEGER NOT NULL, " +
                        "`createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `id`))"
                )
            }
        }

        /** 18→19: cue cards gain a camera, stream and source PTS anchor. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three anchor columns are nullable without defaults, so existing cards read
                // NULL for camera, stream and source PTS.
                db.execSQL("ALTER TABLE cue_cards_v1 ADD COLUMN cameraId TEXT")
                db.execSQL("ALTER TABLE cue_cards_v1 ADD COLUMN streamId TEXT")
                db.execSQL("ALTER TABLE cue_cards_v1 ADD COLUMN sourcePtsUs INTEGER")
            }
        }

        /** 19->20: per-card completion time. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing cards get NULL for doneAtMs.
                db.execSQL("ALTER TABLE cue_cards_v1 ADD COLUMN doneAtMs INTEGER")
            }
        }

        /** 20->21: names gain a color and an icon. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are nullable, so names created before this step have no color or
                // icon.
                db.execSQL("ALTER TABLE `album_names_v2` ADD COLUMN `color` TEXT")
                db.execSQL("ALTER TABLE `album_names_v2` ADD COLUMN `icon` TEXT")
            }
        }

        /**
         * 21->22: existing local phone names are queued as bootstrap rows (revision 0) in the
         * clip metadata sync table.
         */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default of 0 marks every existing sync row as non-bootstrap. Only the rows
                // inserted by the next statement set the flag to 1.
                db.execSQL("ALTER TABLE `clip_metadata_sync_v1` ADD COLUMN `bootstrap` INTEGER NOT NULL DEFAULT 0")
                // For each phone name, a sync row is queued with sessionId 'account', runId
                // 'phones' and item 'phone:' plus the itemId. For example, itemId "p7" becomes
                // item "phone:p7" with dirty 1 and rev 0. INSERT OR IGNORE keeps any row that
                // already has that key.
                db.execSQL(
                    "INSERT OR IGNORE INTO `clip_metadata_sync_v1` " +
                        "(`owner`, `sessionId`, `runId`, `item`, `seq`, `dirty`, `rev`, `retryAtMs`, `bootstrap`) " +
                        "SELECT `owner`, 'account', 'phones', 'phone:' || `itemId`, 0, 1, 0, 0, 1 " +
                        "FROM `album_names_v2` WHERE `kind` = 'phone'"
                )
            }
        }

        /** 22->23: durable import jobs. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // An import job is keyed per owner and id. It records its source, current stage,
                // status and percent, and the nullable JSON fields hold later probe, plan and
                // inventory results.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `album_imports_v1` (" +
                        "`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `requestId` TEXT NOT NULL, " +
                        "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `stage` TEXT NOT NULL, " +
                        "`status` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `quality` TEXT NOT NULL, " +
                        "`origin` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `sourceName` TEXT, " +
                        "`sourceSizeBytes` INTEGER NOT NULL, `sourceSha256` TEXT, `takenAtMs` INTEGER NOT NULL, " +
                        "`dateSource` TEXT NOT NULL, `defaultTitle` TEXT NOT NULL, `probeJson` TEXT, " +
                        "`planJson` TEXT, `durationUs` INTEGER, `inventoryJson` TEXT, " +
                        "`outputBytes` INTEGER, `totalAssets` INTEGER NOT NULL, `percent` INTEGER NOT NULL, " +
                        "`failure` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, " +
                        "`doneAtMs` INTEGER, PRIMARY KEY(`owner`, `id`))"
                )
                // The unique index lets an owner hold one job per requestId and sourceUri, so
                // inserting the same source again under the same request fails or is ignored,
                // depending on the insert's conflict clause.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_album_imports_v1_owner_requestId_sourceUri` " +
                        "ON `album_imports_v1` (`owner`, `requestId`, `sourceUri`)"
                )
            }
        }

        /** 23->24: chat tables (messages, voice chunks, blobs, members, sync state, tombstones). */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Messages are keyed by id alone. owner, sender, epoch and authorSeq identify the
                // author's copy, and arrivalSeq orders them locally. The two unique indexes below
                // enforce those orderings.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_messages_v1` (" +
                        "`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, " +
                        "`sender` TEXT NOT NULL, `epoch` TEXT NOT NULL, `authorSeq` INTEGER NOT NULL, " +
                        "`kind` TEXT NOT NULL, `sentAtMs` INTEGER NOT NULL, `receivedAtMs` INTEGER NOT NULL, " +
                        "`arrivalSeq` INTEGER NOT NULL, `serverSeq` INTEGER, `envelope` TEXT NOT NULL, " +
                        "`sig` TEXT NOT NULL, `endJson` TEXT, `endSig` TEXT, `blobId` TEXT, " +
                        "`state` TEXT NOT NULL, `localAcks` INTEGER NOT NULL, `live` INTEGER NOT NULL, " +
                        "`liveUntilMs` INTEGER, `liveSession` TEXT, `liveOrder` INTEGER, " +
                        "`seenAtMs` INTEGER, `heardAtMs` INTEGER, `pinned` INTEGER NOT NULL, " +
                        "`endUploaded` INTEGER NOT NULL, `expiresAtMs` INTEGER NOT NULL, " +
                        "`generation` INTEGER NOT NULL, `complete` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
                )
                // Each owner's arrivalSeq values must be distinct, so two messages cannot take the
                // same local arrival position.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_arrival` " +
                        "ON `chat_messages_v1` (`owner`, `arrivalSeq`)"
                )
                // A sender may use each authorSeq only once per epoch and owner, so a second
                // message carrying the same tuple is refused.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_author` " +
                        "ON `chat_messages_v1` (`owner`, `sender`, `epoch`, `authorSeq`)"
                )
                // Voice audio is stored as BLOB rows numbered by idx within a message, each with
                // its own signature and upload flag.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_voice_chunks_v1` (" +
                        "`messageId` TEXT NOT NULL, `idx` INTEGER NOT NULL, `bytes` BLOB NOT NULL, " +
                        "`uploaded` INTEGER NOT NULL, `sig` TEXT NOT NULL, `auCount` INTEGER NOT NULL, " +
                        "`liveUntilMs` INTEGER, `liveSession` TEXT, `liveOrder` INTEGER, " +
                        "PRIMARY KEY(`messageId`, `idx`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_blobs_v1` (" +
                        "`blobId` TEXT NOT NULL, `owner` TEXT NOT NULL, `mime` TEXT NOT NULL, " +
                        "`path` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, " +
                        "`uploaded` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, " +
                        "`lastUsedMs` INTEGER NOT NULL, PRIMARY KEY(`blobId`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_members_v1` (" +
                        "`owner` TEXT NOT NULL, `device` TEXT NOT NULL, `role` TEXT NOT NULL, " +
                        "`name` TEXT, `publicSpki` TEXT NOT NULL, `removed` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`owner`, `device`))"
                )
                // Holds one sync row per owner, carrying the cursor and the next author and
                // arrival sequence numbers. MIGRATION_29_30 later adds inviteToken.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_sync_v1` (" +
                        "`owner` TEXT NOT NULL, `groupId` TEXT, `cursor` INTEGER NOT NULL, " +
                        "`epoch` TEXT NOT NULL, `nextAuthorSeq` INTEGER NOT NULL, " +
                        "`nextArrivalSeq` INTEGER NOT NULL, `lastSeenArrivalSeq` INTEGER NOT NULL, " +
                        "`rosterAtMs` INTEGER, `inviteCode` TEXT, `inviteExpiresAt` INTEGER, " +
                        "`generation` INTEGER NOT NULL, PRIMARY KEY(`owner`))"
                )
                // Tombstones are keyed down to the message within a group generation. expiredAtMs
                // and forgetAtMs are both required.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_tombstones_v1` (" +
                        "`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, " +
                        "`messageId` TEXT NOT NULL, `expiredAtMs` INTEGER NOT NULL, " +
                        "`forgetAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`, " +
                        "`generation`, `messageId`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_file_deletions_v1` (" +
                        "`jobId` TEXT NOT NULL, `owner` TEXT NOT NULL, `blobId` TEXT NOT NULL, " +
                        "`path` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, " +
                        "`queuedAtMs` INTEGER NOT NULL, PRIMARY KEY(`jobId`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_reservations_v1` (" +
                        "`token` TEXT NOT NULL, `owner` TEXT NOT NULL, `purpose` TEXT NOT NULL, " +
                        "`remainingBytes` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`token`))"
                )
                // Holds one fence per owner and group. MIGRATION_25_26 and MIGRATION_28_29 later
                // add cursor, name, role, sequence and label columns to it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_group_fences_v1` (" +
                        "`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`owner`, `groupId`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_acks_v1` (" +
                        "`owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `messageId` TEXT NOT NULL, " +
                        "PRIMARY KEY(`owner`, `peer`, `messageId`))"
                )
            }
        }

        /** 24→25: queued chat sends. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A queued send is keyed by id and names its group and generation. clipBlobId is
                // the only optional reference.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_pending_sends_v1` (" +
                        "`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, " +
                        "`generation` INTEGER NOT NULL, `text` TEXT NOT NULL, `clipBlobId` TEXT, " +
                        "`createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
            }
        }

        /** 25→26: group fences gain a cursor, name, role and latest/seen sequence numbers. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // cursor, latestSeq and seenLatestSeq start at 0 on existing fences. name and role
                // start NULL until the role update below or a later write fills them.
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `cursor` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `name` TEXT")
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `role` TEXT")
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `latestSeq` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `seenLatestSeq` INTEGER NOT NULL DEFAULT 0")
                // Legacy member/coach/guest roles map onto account/invited.
                db.execSQL("UPDATE `chat_members_v1` SET `role` = CASE `role` WHEN 'member' THEN 'account' WHEN 'coach' THEN 'invited' WHEN 'guest' THEN 'invited' ELSE `role` END WHERE `role` IN ('member','coach','guest')")
                // The same mapping is applied to fences. Example: a fence with role 'coach'
                // becomes 'invited', while 'account' or NULL roles fall outside the WHERE clause
                // and stay unchanged.
                db.execSQL("UPDATE `chat_group_fences_v1` SET `role` = CASE `role` WHEN 'member' THEN 'account' WHEN 'coach' THEN 'invited' WHEN 'guest' THEN 'invited' ELSE `role` END WHERE `role` IN ('member','coach','guest')")
            }
        }

        /** 26→27: camera rosters, control authority bindings and run authorities. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Holds one roster group per owner and groupId, with generation, authority epoch
                // and active flags. Members are kept in the next table under the same (owner,
                // groupId) prefix.
                db.execSQL("CREATE TABLE IF NOT EXISTS `camera_roster_groups_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `rosterAt` INTEGER NOT NULL, `refreshedAtMs` INTEGER NOT NULL, `authorityEpoch` INTEGER NOT NULL, `active` INTEGER NOT NULL, `uncertainMark` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`))")
                // Members are unique per device within a group. publicSpki may be null, and
                // MIGRATION_29_30 later adds the access columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `camera_roster_members_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `device` TEXT NOT NULL, `role` TEXT NOT NULL, `publicSpki` TEXT, `cameraOk` INTEGER NOT NULL, `cameraRevision` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`, `device`))")
                // Holds one binding per owner, session and camera. The index serves lookups of
                // bindings by group and generation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `control_authority_bindings_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `controllerDeviceId` TEXT NOT NULL, `groupId` TEXT, `generation` INTEGER, `sourceJson` TEXT NOT NULL, `contextJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `cameraId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_control_authority_bindings_v1_owner_groupId_generation` ON `control_authority_bindings_v1` (`owner`, `groupId`, `generation`)")
                // Holds one authority row per camera and run, storing issuer key data, digests and
                // the acceptance receipt. The index serves lookups by issuer device and session.
                db.execSQL("CREATE TABLE IF NOT EXISTS `camera_run_authorities_v1` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `issuerDeviceId` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `groupId` TEXT, `generation` INTEGER, `contextJson` TEXT NOT NULL, `issuerPublicSpki` TEXT NOT NULL, `issuerKeyFingerprint` TEXT NOT NULL, `planDigest` TEXT NOT NULL, `beginCommandId` TEXT NOT NULL, `beginDigest` TEXT NOT NULL, `acceptanceReceipt` TEXT NOT NULL, `acceptedAtMs` INTEGER NOT NULL, `issuerName` TEXT, `groupName` TEXT, PRIMARY KEY(`owner`, `cameraId`, `sessionId`, `runId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_camera_run_authorities_v1_owner_issuerDeviceId_sessionId` ON `camera_run_authorities_v1` (`owner`, `issuerDeviceId`, `sessionId`)")
            }
        }

        /** 27→28: chat messages gain a `via` column. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // via is nullable, so earlier messages read NULL.
                db.execSQL("ALTER TABLE `chat_messages_v1` ADD COLUMN `via` TEXT")
            }
        }

        /** 28→29: group fences gain an owner label. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing fences get NULL for ownerLabel.
                db.execSQL("ALTER TABLE `chat_group_fences_v1` ADD COLUMN `ownerLabel` TEXT")
            }
        }

        /** 29→30: trusted-peer provenance and retirement, issuer withdrawals and admission epochs,
         * pairing offers, camera access and pending joins. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing peer starts with provenance 'legacy', and the final UPDATE of
                // this step moves matching peers to 'managed'. proofTombstoned starts at 0, and
                // the retirement fields stay NULL.
                db.execSQL("ALTER TABLE `trusted_peers_v2` ADD COLUMN `provenance` TEXT NOT NULL DEFAULT 'legacy'")
                db.execSQL("ALTER TABLE `trusted_peers_v2` ADD COLUMN `retiredAt` INTEGER")
                db.execSQL("ALTER TABLE `trusted_peers_v2` ADD COLUMN `retireReason` TEXT")
                db.execSQL("ALTER TABLE `trusted_peers_v2` ADD COLUMN `proofTombstoned` INTEGER NOT NULL DEFAULT 0")
                // Holds one withdrawal row per owner and peer, with the announced epoch and the
                // applied epoch side by side.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `issuer_withdrawals_v1` (" +
                        "`owner` TEXT NOT NULL, `peer` TEXT NOT NULL, " +
                        "`epoch` INTEGER NOT NULL, `appliedEpoch` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`owner`, `peer`))"
                )
                // Holds one admission row per camera and run, naming the issuer device and the
                // accepted epoch.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `issuer_admission_epochs_v1` (" +
                        "`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                        "`issuerDeviceId` TEXT NOT NULL, `acceptedEpoch` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`cameraId`, `sessionId`, `runId`))"
                )
                // Offers are keyed per owner and exchangeId, and the index serves lookups of an
                // owner's offers by peer.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_pairing_offers_v1` (" +
                        "`owner` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `peer` TEXT NOT NULL, " +
                        "`host` INTEGER NOT NULL, `qrWrapped` TEXT NOT NULL, " +
                        "PRIMARY KEY(`owner`, `exchangeId`))"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_chat_pairing_offers_v1_owner_peer` " +
                        "ON `chat_pairing_offers_v1` (`owner`, `peer`)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chat_pairing_offers_meta_v1` (" +
                        "`owner` TEXT NOT NULL, `version` INTEGER NOT NULL, " +
                        "`fetchedAt` INTEGER NOT NULL, `authoritative` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`owner`))"
                )
                // Holds one reconcile row per owner with three cursors. offerCursor carries a
                // default so inserts may omit it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pairing_reconcile_cursor_v1` (" +
                        "`owner` TEXT NOT NULL, `peerCursor` TEXT NOT NULL, " +
                        "`intentCursor` TEXT NOT NULL, `offerCursor` TEXT NOT NULL DEFAULT '', " +
                        "PRIMARY KEY(`owner`))"
                )
                // Holds one access setting per owner, with mode, allowed JSON, revision, dirty
                // flag and retry time.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `camera_access_v1` (" +
                        "`owner` TEXT NOT NULL, `mode` TEXT NOT NULL, `allowedJson` TEXT NOT NULL, " +
                        "`revision` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, " +
                        "`retryAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`))"
                )
                // The three access columns on roster members are nullable, so members already
                // stored have no access data.
                db.execSQL("ALTER TABLE `camera_roster_members_v1` ADD COLUMN `accessMode` TEXT")
                db.execSQL("ALTER TABLE `camera_roster_members_v1` ADD COLUMN `accessAllowedJson` TEXT")
                db.execSQL("ALTER TABLE `camera_roster_members_v1` ADD COLUMN `accessRevision` INTEGER")
                // The key is owner alone, so an owner holds at most one pending join at a time.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_join_v1` (" +
                        "`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `value` TEXT NOT NULL, " +
                        "`channel` TEXT, `name` TEXT, `createdAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`owner`))"
                )
                db.execSQL("ALTER TABLE `chat_sync_v1` ADD COLUMN `inviteToken` TEXT")
                // This call runs after all of the step's tables and columns exist and before the
                // provenance update. In the update below, SQLite's LIKE ignores ASCII case by
                // default, so an exchangeId starting with "ACCT-" also counts as managed.
                SettlementGeneration.install(db)
                // Peers whose exchange id starts with "acct-" are marked as managed.
                db.execSQL("UPDATE `trusted_peers_v2` SET `provenance` = 'managed' WHERE `exchangeId` LIKE 'acct-%'")
            }
        }

        /** 30→31: shared per-run marks and the per-owner cursor. */
        @Suppress("RemoveRedundantBackticks")
        val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Marks are keyed per owner, rider, run and id. They carry sync state (seq, dirty,
                // sentAtMs, retryAtMs), and failed defaults to 0. MIGRATION_38_39 later adds the
                // text-edit and audio columns.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `run_marks_v1` (" +
                        "`owner` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, " +
                        "`runId` TEXT NOT NULL, `id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, " +
                        "`streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, " +
                        "`text` TEXT NOT NULL, `drawing` TEXT, `creator` TEXT NOT NULL, " +
                        "`deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, " +
                        "`dirty` INTEGER NOT NULL, `sentAtMs` INTEGER, " +
                        "`retryAtMs` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, " +
                        "`failed` INTEGER NOT NULL DEFAULT 0, " +
                        "PRIMARY KEY(`owner`, `riderId`, `sessionId`, `runId`, `id`))"
                )
                // Holds one cursor per owner, with seq, generation and reset time.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `run_marks_cursor_v1` (" +
                        "`owner` TEXT NOT NULL, `seq` INTEGER NOT NULL, `generation` INTEGER NOT NULL, " +
                        "`resetAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`))"
                )
            }
        }

        /** 31→32: the hidden flag on chat messages. */
        val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing messages start visible, with hidden set to 0.
                db.execSQL("ALTER TABLE `chat_messages_v1` ADD COLUMN `hidden` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** 32→33: received watch invites, one row per (owner, messageId). */
        val MIGRATION_32_33_WATCH_INVITES: Migration = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Holds one invite per owner and messageId. The run fields are nullable, and
                // checkedAtMs is required.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `watch_invites_v1` (" +
                        "`owner` TEXT NOT NULL, `messageId` TEXT NOT NULL, `groupId` TEXT NOT NULL, " +
                        "`generation` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, " +
                        "`state` TEXT NOT NULL, `riderId` TEXT, `runSessionId` TEXT, " +
                        "`runId` TEXT, `cameraId` TEXT, `leader` TEXT, " +
                        "`checkedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `messageId`))"
                )
            }
        }

        /** 33→34: per-run voiceovers and the per-owner cursor. */
        val MIGRATION_33_34_VOICEOVER = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Voiceovers use the same five-part key as run marks. They carry audio size,
                // SHA-256, part count and sync state, and playedAtMs defaults to 0.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `run_voiceovers_v1` (" +
                        "`owner` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, " +
                        "`runId` TEXT NOT NULL, `id` TEXT NOT NULL, `creator` TEXT NOT NULL, " +
                        "`cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, `interrupted` TEXT, " +
                        "`truncatedMs` INTEGER, `durationMs` INTEGER NOT NULL, " +
                        "`audioBytes` INTEGER NOT NULL, `audioSha256` TEXT NOT NULL, " +
                        "`audioStem` TEXT NOT NULL, `timeline` TEXT, " +
                        "`deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, " +
                        "`dirty` INTEGER NOT NULL, `sentAtMs` INTEGER, " +
                        "`retryAtMs` INTEGER NOT NULL, `failed` INTEGER NOT NULL, " +
                        "`partsDone` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, " +
                        "`playedAtMs` INTEGER NOT NULL DEFAULT 0, " +
                        "PRIMARY KEY(`owner`, `riderId`, `sessionId`, `runId`, `id`))"
                )
                // Holds one cursor per owner, in the same shape as run_marks_cursor_v1.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `run_voiceovers_cursor_v1` (" +
                        "`owner` TEXT NOT NULL, `seq` INTEGER NOT NULL, `generation` INTEGER NOT NULL, " +
                        "`resetAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`))"
                )
            }
        }

        /**
         * 34→35: trim frames and per-run trims. Stored trim source pointers are cleared, empty
         * trim rows are dropped and queued trim metadata syncs are discarded.
         */
        val MIGRATION_34_35_FRAME = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // frameJson has to be added before the DELETE below can name it. It is NULL on
                // every existing row, so that condition holds for all of them.
                db.execSQL("ALTER TABLE `clip_trims_v1` ADD COLUMN `frameJson` TEXT")
                // Holds one run-level trim per owner and run, measured in milliseconds. Per-camera
                // PTS values stay in clip_trims_v1.
                db.execSQL("CREATE TABLE IF NOT EXISTS `run_trims_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `fromMs` INTEGER NOT NULL, `toMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
                // Clears the stream and PTS pointers on every trim row, with no WHERE clause.
                db.execSQL("UPDATE `clip_trims_v1` SET `streamId` = NULL, `fromPtsUs` = NULL, `toPtsUs` = NULL")
                // Only rows that carry no state, no suggestions, no algorithm version, no error
                // and no frame are deleted. Rows holding any of these stay.
                db.execSQL("DELETE FROM `clip_trims_v1` WHERE `state` = 'none' AND `suggestedJson` = '[]' AND `algorithmVersion` = '' AND `error` IS NULL AND `frameJson` IS NULL")
                // Removes every queued metadata sync whose item starts with "trim:", whatever its
                // owner or dirty state.
                db.execSQL("DELETE FROM `clip_metadata_sync_v1` WHERE `item` LIKE 'trim:%'")
            }
        }

        /** 35→36: chat messages name the message they withdraw, indexed per owner. */
        val MIGRATION_35_36_WITHDRAW = object : Migration(35, 36) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // withdrawTarget is nullable, and the index on (owner, withdrawTarget) serves
                // lookups of the message that withdraws a given one.
                db.execSQL("ALTER TABLE `chat_messages_v1` ADD COLUMN `withdrawTarget` TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS `chat_messages_v1_withdraw` ON `chat_messages_v1` (`owner`, `withdrawTarget`)")
            }
        }

        /** 36→37: the per-camera rotation of an owner. */
        val MIGRATION_36_37_CAMERA_ROTATION = object : Migration(36, 37) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Holds one rotation per owner and camera, with the time it was set.
                db.execSQL("CREATE TABLE IF NOT EXISTS `camera_rotations_v1` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `rotation` INTEGER NOT NULL, `setAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cameraId`))")
            }
        }

        /** 37→38: demo uploads, speech transcripts, backup archive tables and demo copies. */
        val MIGRATION_37_38_DEMO_UPLOADS = object : Migration(37, 38) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Demo uploads are keyed per owner and demoId. The three indexes below make
                // requestId unique per owner and speed up lookups by import and by status.
                db.execSQL("CREATE TABLE IF NOT EXISTS `demo_uploads_v1` (`owner` TEXT NOT NULL, `demoId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `importId` TEXT NOT NULL, `title` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `sourceUrl` TEXT, `sourceUri` TEXT NOT NULL, `sourceName` TEXT, `sourceSizeBytes` INTEGER NOT NULL, `quality` TEXT NOT NULL, `accountId` TEXT NOT NULL, `status` TEXT NOT NULL, `failure` TEXT, `version` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `publishedAtMs` INTEGER, PRIMARY KEY(`owner`, `demoId`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_requestId` ON `demo_uploads_v1` (`owner`, `requestId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_importId` ON `demo_uploads_v1` (`owner`, `importId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_status` ON `demo_uploads_v1` (`owner`, `status`)")
                // Transcripts are keyed per reader, identity epoch and source key, and the index
                // covers lookups of all transcripts for one reader and epoch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `speech_transcripts_v1` (`readerId` TEXT NOT NULL, `identityEpoch` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, `sourceKind` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `status` TEXT NOT NULL, `text` TEXT, `version` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `cachedAtMs` INTEGER NOT NULL, PRIMARY KEY(`readerId`, `identityEpoch`, `sourceKey`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_speech_transcripts_v1_reader` ON `speech_transcripts_v1` (`readerId`, `identityEpoch`)")
                // Runs each statement from BackupArchiveSql.ALL in list order inside this same
                // step.
                for (sql in BackupArchiveSql.ALL) db.execSQL(sql)
                // Holds one demo copy per owner and demoId, tracking bytes against doneBytes. The
                // index serves lookups by status.
                db.execSQL("CREATE TABLE IF NOT EXISTS `demo_copies_v1` (`owner` TEXT NOT NULL, `demoId` TEXT NOT NULL, `status` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `demoVersion` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `doneBytes` INTEGER NOT NULL, `projectionJson` TEXT, `metadataJson` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `demoId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_copies_v1_owner_status` ON `demo_copies_v1` (`owner`, `status`)")
            }
        }

        /**
         * 38→39: spoken annotations on marks and saved comparisons. Existing marks get the audio
         * state NONE.
         */
        val MIGRATION_38_39_ANNOTATION_COMPARISON = object : Migration(38, 39) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every column added to run marks is either nullable or carries a default. For
                // example, an existing mark ends with textRevision 0, audioBytes 0 and audioParts
                // 0, and its editText and editId read NULL.
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `textRevision` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `editText` TEXT")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `editBaseRevision` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `editId` TEXT")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioBytes` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioSha256` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioParts` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioDurationMs` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioPreSkipSamples` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioStem` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `audioState` TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE `run_marks_v1` ADD COLUMN `autoAppended` INTEGER NOT NULL DEFAULT 0")
                // Comparisons are keyed per owner and projectId. The conflict columns default to 0
                // or NULL, and the two indexes serve listing by deleted and created time and
                // finding dirty rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparisons_v1` (`owner` TEXT NOT NULL, `projectId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `serverRevision` INTEGER NOT NULL, `localRevision` INTEGER NOT NULL, `title` TEXT NOT NULL, `descriptorJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `conflictRevision` INTEGER NOT NULL DEFAULT 0, `conflictTitle` TEXT, `conflictDescriptorJson` TEXT, `conflictDeleted` INTEGER NOT NULL DEFAULT 0, `refusal` TEXT, `seq` INTEGER NOT NULL, PRIMARY KEY(`owner`, `projectId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparisons_v1_owner_deleted_createdAtMs` ON `saved_comparisons_v1` (`owner`, `deleted`, `createdAtMs`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparisons_v1_owner_dirty` ON `saved_comparisons_v1` (`owner`, `dirty`)")
                // Outbox entries are keyed by requestId. The unique index on (owner, projectId)
                // allows only one pending request per project, and the retry index orders retries.
                db.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparison_outbox_v1` (`owner` TEXT NOT NULL, `requestId` TEXT NOT NULL, `projectId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `kind` TEXT NOT NULL, `localRevision` INTEGER NOT NULL, `expectedServerRevision` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `sentAtMs` INTEGER, `retryAtMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`owner`, `requestId`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_saved_comparison_outbox_v1_owner_projectId` ON `saved_comparison_outbox_v1` (`owner`, `projectId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparison_outbox_v1_owner_retryAtMs` ON `saved_comparison_outbox_v1` (`owner`, `retryAtMs`)")
                // Holds one cursor per owner, tied to an accountId and accountEpoch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparisons_cursor_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
            }
        }

        /**
         * This array must stay the last property of the companion object, because Kotlin
         * initialises properties in source order and every entry has to be built before it is
         * collected here. Version 9 can only jump to 15 and version 10 only via MIGRATION_10_15,
         * because neither MIGRATION_9_10 nor MIGRATION_10_11 is listed. Versions 11 to 14 step one
         * version at a time.
         */
        val MIGRATIONS: Array<Migration> =
            arrayOf(
                MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_15,
                MIGRATION_10_15, MIGRATION_11_12, MIGRATION_12_13,
                MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21,
                MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25,
                MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28, MIGRATION_28_29,
                MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32,
                MIGRATION_32_33_WATCH_INVITES, MIGRATION_33_34_VOICEOVER,
                MIGRATION_34_35_FRAME,
                MIGRATION_35_36_WITHDRAW, MIGRATION_36_37_CAMERA_ROTATION,
                MIGRATION_37_38_DEMO_UPLOADS, MIGRATION_38_39_ANNOTATION_COMPARISON,
                AccountStateMigration.MIGRATION_39_40,
                Review41Migration.MIGRATION_40_41,
                ReviewCreation42Migration.MIGRATION_41_42,
                SpeechRecognition43Migration.MIGRATION_42_43,
                ReviewCache44Migration.MIGRATION_43_44,
                RunChannel45Migration.MIGRATION_44_45,
                PendingSendWithdrawn46Migration.MIGRATION_45_46,
                Library47Migration.MIGRATION_46_47,
                ImportChannel48Migration.MIGRATION_47_48,
                TalkKept49Migration.MIGRATION_48_49,
                DemoAudio50Migration.MIGRATION_49_50,
                SharedNote51Migration.MIGRATION_50_51,
                ChannelArchive52Migration.MIGRATION_51_52,
                RunFolder53Migration.MIGRATION_52_53,
                VoiceoverFace54Migration.MIGRATION_53_54_VOICEOVER_FACE,
                RunDestination55Migration.MIGRATION_54_55,
                OriginalLocation56Migration.MIGRATION_55_56, VoiceVerified57Migration.MIGRATION_56_57, ChatFiles58Migration.MIGRATION_57_58, RunSource59Migration.MIGRATION_58_59,
                SharedAnnotations60Migration.MIGRATION_59_60,
                VideoThreads61Migration.MIGRATION_60_61
            )
    }
}
