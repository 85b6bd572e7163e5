/*
 * Upgrades schema 43 to 44 by adding two new tables, cached review copies and the files belonging
 * to each copy, together with their indexes. Existing tables are left untouched. File rows carry
 * the copy's owner and cacheId as the leading part of their key, but no foreign key is declared.
 * SQLite therefore does not tie file rows to copy rows or delete them together.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ReviewCache44Migration {
    val MIGRATION_43_44 = object : Migration(43, 44) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `review_cache_copies_v1` (" +
                    "`owner` TEXT NOT NULL, `cacheId` TEXT NOT NULL, `accountId` TEXT NOT NULL, " +
                    "`channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `riderId` TEXT NOT NULL, " +
                    "`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, " +
                    "`storageOwner` TEXT NOT NULL, `outputId` TEXT NOT NULL, " +
                    "`coverageVersion` INTEGER NOT NULL, `outputVersion` TEXT NOT NULL, " +
                    "`manifestDigest` TEXT NOT NULL, `manifestJson` TEXT NOT NULL, " +
                    "`outputBindingToken` TEXT NOT NULL, `attempt` INTEGER NOT NULL, " +
                    "`attemptBindingVersion` INTEGER NOT NULL, `attemptIdentityEpoch` INTEGER NOT NULL, " +
                    "`attemptSelectionEpoch` INTEGER NOT NULL, `state` TEXT NOT NULL, " +
                    "`wanted` INTEGER NOT NULL, `failure` TEXT, `createdAtMs` INTEGER NOT NULL, " +
                    "`changedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cacheId`))",
            )
            // This unique index spans thirteen columns, from owner through manifestDigest. An
            // owner gets one copy per full output identity. A change in any single column, such as
            // a new generation or manifestDigest, allows another row.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_review_cache_copies_v1_full_output` " +
                    "ON `review_cache_copies_v1` (`owner`, `accountId`, `channelId`, `generation`, " +
                    "`riderId`, `sessionId`, `runId`, `cameraId`, `storageOwner`, `outputId`, " +
                    "`coverageVersion`, `outputVersion`, `manifestDigest`)",
            )
            // This non-unique index serves work lists for one owner and account, filtered by state
            // and ordered by cacheId.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_review_cache_copies_v1_work` " +
                    "ON `review_cache_copies_v1` (`owner`, `accountId`, `state`, `cacheId`)",
            )
            // Files are keyed by (owner, cacheId, fileId). The nullable assetId, trackId,
            // partSequence and parentFileId columns let rows describe different kinds of file.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `review_cache_files_v1` (" +
                    "`owner` TEXT NOT NULL, `cacheId` TEXT NOT NULL, `fileId` TEXT NOT NULL, " +
                    "`kind` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, " +
                    "`assetId` TEXT, `trackId` INTEGER, `partSequence` INTEGER, " +
                    "`sizeBytes` INTEGER NOT NULL, `sha256Hex` TEXT NOT NULL, " +
                    "`state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `parentFileId` TEXT, " +
                    "PRIMARY KEY(`owner`, `cacheId`, `fileId`))",
            )
            // The unique path index spans every copy of an owner, not one cacheId. Two copies of
            // the same owner therefore cannot record the same relativePath.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_review_cache_files_v1_path` " +
                    "ON `review_cache_files_v1` (`owner`, `relativePath`)",
            )
        }
    }
}
