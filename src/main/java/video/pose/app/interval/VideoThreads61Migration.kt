/*
 * Room migration from schema 60 to 61 that runs twelve SQL statements in a fixed order on the
 * database Room passes in. It creates seven video-thread tables: items, cards, seen, read cutoffs,
 * ops, cursors and dirty. It also adds one column to run_marks_v1 and three to run_voiceovers_v1.
 * The CREATE statements use IF NOT EXISTS, so they pass over tables that are already present. The
 * ALTER statements have no such guard and fail if their column already exists.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object VideoThreads61Migration {
    /**
     * Only a database at exactly version 60 is moved by this object, and it lands at 61.
     */
    val MIGRATION_60_61 = object : Migration(60, 61) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Items are keyed by namespace, thread, kind and source id, so each source item
            // appears once per thread. The anchor, mentions and position columns default to
            // 'moment', '[]', '' and 0, and the end-position columns are nullable.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_items_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `publicationSeq` INTEGER, `origin` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `sourceSeq` INTEGER NOT NULL, `section` TEXT NOT NULL, `authorAccount` TEXT, `replyKind` TEXT, `replyId` TEXT, `mentionsJson` TEXT NOT NULL DEFAULT '[]', `recordingType` TEXT, `anchorScope` TEXT NOT NULL DEFAULT 'moment', `cameraId` TEXT NOT NULL DEFAULT '', `streamId` TEXT NOT NULL DEFAULT '', `sourcePtsUs` INTEGER NOT NULL DEFAULT 0, `endCameraId` TEXT, `endStreamId` TEXT, `endPtsUs` INTEGER, `authorDevice` TEXT, `authorName` TEXT, `createdAtMs` INTEGER, `durationMs` INTEGER, PRIMARY KEY(`ns`, `threadId`, `kind`, `sourceId`))"
            )
            // One card row per namespace and thread; unreadCount, generation and channelId may be
            // NULL while the counts and activitySeq are required.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_cards_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `channelId` TEXT, `generation` INTEGER, `firstPublicationSeq` INTEGER, `activitySeq` INTEGER NOT NULL, `liveCount` INTEGER NOT NULL, `recordingCount` INTEGER NOT NULL, `unreadCount` INTEGER, `openKind` TEXT, `openId` TEXT, `latestKind` TEXT, `latestId` TEXT, `hidden` INTEGER NOT NULL, `title` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`ns`, `threadId`))"
            )
            // Shares the item table's four-part key, so at most one seen record exists per thread
            // item.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_seen_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `seenAtMs` INTEGER NOT NULL, PRIMARY KEY(`ns`, `threadId`, `kind`, `sourceId`))"
            )
            // One cutoff row per namespace, channel and generation, holding allReadSeq and
            // admissionSeq.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_read_cutoffs_v1` (`ns` TEXT NOT NULL, `channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `allReadSeq` INTEGER NOT NULL, `admissionSeq` INTEGER NOT NULL, PRIMARY KEY(`ns`, `channelId`, `generation`))"
            )
            // Operations are keyed by operationId per namespace; retryAtMs and attempts start at 0
            // for rows inserted without them.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_ops_v1` (`ns` TEXT NOT NULL, `operationId` TEXT NOT NULL, `type` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `refKind` TEXT, `refId` TEXT, `threadId` TEXT, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `accountId` TEXT NOT NULL, `bindingVersion` INTEGER NOT NULL, `scopeGroup` TEXT, `scopeGeneration` INTEGER, `localOrder` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `retryAtMs` INTEGER NOT NULL DEFAULT 0, `attempts` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`ns`, `operationId`))"
            )
            // One cursor per namespace and stream, holding an after/through pair with snapshot
            // defaulting to 0.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_cursors_v1` (`ns` TEXT NOT NULL, `stream` TEXT NOT NULL, `after` INTEGER NOT NULL, `through` INTEGER NOT NULL, `snapshot` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`ns`, `stream`))"
            )
            // SQLite only allows adding a NOT NULL column with a non-null default, so existing
            // marks become 'moment'.
            db.execSQL(
                "ALTER TABLE run_marks_v1 ADD COLUMN anchorScope TEXT NOT NULL DEFAULT 'moment'"
            )
            // Existing voiceovers get an empty caption and, in the next statement, a caption
            // revision of 0.
            db.execSQL(
                "ALTER TABLE run_voiceovers_v1 ADD COLUMN caption TEXT NOT NULL DEFAULT ''"
            )
            db.execSQL(
                "ALTER TABLE run_voiceovers_v1 ADD COLUMN captionRevision INTEGER NOT NULL DEFAULT 0"
            )
            // Nullable with no default, so existing voiceover rows read NULL here.
            db.execSQL(
                "ALTER TABLE run_voiceovers_v1 ADD COLUMN presentationKind TEXT"
            )
            // One dirty row per namespace and thread; refsJson starts as an empty JSON array when
            // not given.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `video_thread_dirty_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `riderId` TEXT, `sessionId` TEXT, `runId` TEXT, `scopeGroup` TEXT, `scopeGeneration` INTEGER, `markedAtMs` INTEGER NOT NULL, `refsJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`ns`, `threadId`))"
            )
        }
    }
}
