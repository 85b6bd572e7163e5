/*
 * Moves the Room schema from version 44 to 45 by adding a nullable channelId text column to
 * rider_plans_v2, so existing rows read null.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object RunChannel45Migration {
    val MIGRATION_44_45: Migration = object : Migration(44, 45) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `rider_plans_v2` ADD COLUMN `channelId` TEXT")
        }
    }
}
