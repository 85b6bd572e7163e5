/*
 * Upgrades schema 41 to 42 by creating one sidecar table, with one row per owner, session and run,
 * plus two unique indexes. Most columns are nullable, and only the key columns, creationDigest and
 * status are always required.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ReviewCreation42Migration {
    val MIGRATION_41_42 =
        object : Migration(41, 42) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `review_creation_sidecars_v1` (" +
                        "`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, " +
                        "`kind` TEXT NOT NULL, `importId` TEXT, `creatorAccountId` TEXT, " +
                        "`creatorBindingVersion` INTEGER, `identityEpoch` INTEGER, " +
                        "`channelId` TEXT, `generation` INTEGER, `selectionEpoch` INTEGER, " +
                        "`receiptId` TEXT, `creationDigest` TEXT NOT NULL, `assertionJson` TEXT, " +
                        "`status` TEXT NOT NULL, `receiptJson` TEXT, `refusalCode` TEXT, " +
                        "PRIMARY KEY(`owner`, `sessionId`, `runId`))",
                )
                // The receiptId index is unique across all owners. SQLite treats NULLs as distinct
                // in a unique index, so any number of rows may still lack a receipt.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_review_creation_sidecars_v1_receiptId` " +
                        "ON `review_creation_sidecars_v1` (`receiptId`)",
                )
                // An owner can link an importId to only one row. As with receiptId, rows whose
                // importId is null do not conflict.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_review_creation_sidecars_v1_owner_importId` " +
                        "ON `review_creation_sidecars_v1` (`owner`, `importId`)",
                )
            }
        }
}
