/*
 * Moves the Room schema from version 42 to 43 by adding three nullable principal columns to
 * speech_recognition_requests_v1, so existing requests read null, and by indexing readerId,
 * sourceKey and pending.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object SpeechRecognition43Migration {
    val MIGRATION_42_43: Migration = object : Migration(42, 43) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "ALTER TABLE `speech_recognition_requests_v1` ADD COLUMN `principalDeviceId` TEXT",
            )
            db.execSQL(
                "ALTER TABLE `speech_recognition_requests_v1` ADD COLUMN `principalAccountId` TEXT",
            )
            db.execSQL(
                "ALTER TABLE `speech_recognition_requests_v1` ADD COLUMN `principalBindingVersion` INTEGER",
            )
            // Column order matters: SQLite can use this index for filters on readerId alone, on
            // readerId with sourceKey, or on all three columns, but not on sourceKey or pending
            // alone.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_speech_recognition_requests_v1_readerId_sourceKey_pending` " +
                    "ON `speech_recognition_requests_v1` (`readerId`, `sourceKey`, `pending`)",
            )
        }
    }
}
