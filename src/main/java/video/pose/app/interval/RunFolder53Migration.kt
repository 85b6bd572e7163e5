/*
 * Moves the Room schema from version 52 to 53 by adding a nullable folderId text column to both
 * album_imports_v1 and rider_plans_v2, leaving existing rows null.
 */
package video.pose.app.interval

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object RunFolder53Migration {
    val MIGRATION_52_53: Migration = object : Migration(52, 53) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `album_imports_v1` ADD COLUMN `folderId` TEXT")
            db.execSQL("ALTER TABLE `rider_plans_v2` ADD COLUMN `folderId` TEXT")
        }
    }
}
