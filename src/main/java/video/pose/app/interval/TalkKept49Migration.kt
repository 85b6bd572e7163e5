/*
 * Moves the database from schema 48 to 49 in three steps. First, it rebuilds chat_messages_v1 by
 * copying every row into a fresh table and then recreating its indexes. Next, it rebuilds
 * chat_tombstones_v1 the same way while carrying expiredAtMs over into a column named purgedAtMs.
 * Last, it adds two columns to chat_account_cursor_v1. Within each rebuild the order matters: the
 * old table must be dropped before the new one can take its name.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object TalkKept49Migration {
    val MIGRATION_48_49 = object : Migration(48, 49) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The new table is built under a temporary name because SQLite's ALTER TABLE cannot
            // change an existing column's constraints or default; it must define every column the
            // copy below selects.
            db.execSQL("CREATE TABLE `chat_messages_v1_new` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `sender` TEXT NOT NULL, `epoch` TEXT NOT NULL, `authorSeq` INTEGER NOT NULL, `kind` TEXT NOT NULL, `sentAtMs` INTEGER NOT NULL, `receivedAtMs` INTEGER NOT NULL, `arrivalSeq` INTEGER NOT NULL, `serverSeq` INTEGER, `envelope` TEXT NOT NULL, `sig` TEXT NOT NULL, `endJson` TEXT, `endSig` TEXT, `blobId` TEXT, `state` TEXT NOT NULL, `localAcks` INTEGER NOT NULL, `live` INTEGER NOT NULL, `liveUntilMs` INTEGER, `liveSession` TEXT, `liveOrder` INTEGER, `seenAtMs` INTEGER, `heardAtMs` INTEGER, `pinned` INTEGER NOT NULL, `endUploaded` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `complete` INTEGER NOT NULL, `via` TEXT, `hidden` INTEGER NOT NULL DEFAULT 0, `withdrawTarget` TEXT, PRIMARY KEY(`id`))")
            val columns = "`id`, `owner`, `groupId`, `sender`, `epoch`, `authorSeq`, `kind`, `sentAtMs`, `receivedAtMs`, `arrivalSeq`, `serverSeq`, `envelope`, `sig`, `endJson`, `endSig`, `blobId`, `state`, `localAcks`, `live`, `liveUntilMs`, `liveSession`, `liveOrder`, `seenAtMs`, `heardAtMs`, `pinned`, `endUploaded`, `generation`, `complete`, `via`, `hidden`, `withdrawTarget`"
            // The same list is used on both sides, so the old table must already have all 31
            // columns, including hidden and withdrawTarget, and no NULL in a column now NOT NULL,
            // or this INSERT fails.
            db.execSQL("INSERT INTO `chat_messages_v1_new` ($columns) SELECT $columns FROM `chat_messages_v1`")
            db.execSQL("DROP TABLE `chat_messages_v1`")
            db.execSQL("ALTER TABLE `chat_messages_v1_new` RENAME TO `chat_messages_v1`")

            // Dropping the old table dropped its indexes, so they are created again on the renamed
            // table; the two unique ones fail if copied rows repeat (owner, arrivalSeq) or (owner,
            // sender, epoch, authorSeq).
            listOf(
                "CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_arrival` ON `chat_messages_v1` (`owner`, `arrivalSeq`)",
                "CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_author` ON `chat_messages_v1` (`owner`, `sender`, `epoch`, `authorSeq`)",
                "CREATE INDEX IF NOT EXISTS `chat_messages_v1_withdraw` ON `chat_messages_v1` (`owner`, `withdrawTarget`)",
                "CREATE INDEX IF NOT EXISTS `chat_messages_v1_received` ON `chat_messages_v1` (`owner`, `groupId`, `generation`, `receivedAtMs`, `arrivalSeq`)",
            ).forEach(db::execSQL)

            db.execSQL("CREATE TABLE `chat_tombstones_v1_new` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `messageId` TEXT NOT NULL, `purgedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`, `generation`, `messageId`))")
            // expiredAtMs values land in purgedAtMs, so the column changes name while each row
            // keeps its time.
            db.execSQL("INSERT INTO `chat_tombstones_v1_new` (`owner`, `groupId`, `generation`, `messageId`, `purgedAtMs`) SELECT `owner`, `groupId`, `generation`, `messageId`, `expiredAtMs` FROM `chat_tombstones_v1`")
            db.execSQL("DROP TABLE `chat_tombstones_v1`")
            db.execSQL("ALTER TABLE `chat_tombstones_v1_new` RENAME TO `chat_tombstones_v1`")

            db.execSQL("ALTER TABLE `chat_account_cursor_v1` ADD COLUMN `olderBefore` INTEGER")
            // SQLite only accepts ADD COLUMN with NOT NULL when a default is given; existing
            // cursor rows get olderDone = 0 and olderBefore = NULL.
            db.execSQL("ALTER TABLE `chat_account_cursor_v1` ADD COLUMN `olderDone` INTEGER NOT NULL DEFAULT 0")
        }
    }
}
