/*
 * Room migration from 55 to 56 that adds three nullable text columns to
 * original_upload_intents_v2; every existing row gets NULL in each.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v55→v56: location and receipt columns on original upload intents. */
object OriginalLocation56Migration {
    /**
     * Because no default is given, the matching entity fields must stay nullable.
     */
    val MIGRATION_55_56: Migration = object : Migration(55, 56) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `original_upload_intents_v2` ADD COLUMN `location` TEXT")
            db.execSQL("ALTER TABLE `original_upload_intents_v2` ADD COLUMN `receiptLocation` TEXT")
            db.execSQL("ALTER TABLE `original_upload_intents_v2` ADD COLUMN `receiptEtag` TEXT")
        }
    }
}
