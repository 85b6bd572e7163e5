/*
 * Room migration from schema 46 to 47 that adds five library tables and rebuilds the demo uploads
 * table so that its category column becomes a nullable folder column. It first creates the new
 * tables and their indexes. It then moves the old uploads table aside and creates the new layout.
 * Rows are copied with an explicit column list, and the row counts are checked to match. Only
 * after that check passes are the old copy dropped and the uploads indexes recreated.
 */
package video.pose.app.interval

import android.util.Log
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v47 создаёт 5 library-таблиц; uploads — RENAME+COPY,
 * categoryId-sentinel→folderId, КОЛОНОЧНЫЙ перечень.
 */
object Library47Migration {
    /**
     * Sentinel category id that the copy turns into a NULL folderId; every other categoryId value
     * is carried over unchanged.
     */
    private const val UNCATEGORIZED = "cat_ffffffffffffffff"

    /**
     * Room checks the resulting schema against its entities after this runs, so the column types,
     * nullability and index names below have to match exactly.
     */
    val MIGRATION_46_47: Migration = object : Migration(46, 47) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // library_* — CREATE-IF-NOT-EXISTS
            db.execSQL("CREATE TABLE IF NOT EXISTS `library_folders_v1` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `parentId` TEXT, `name` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_library_folders_v1_scope_parentId` ON `library_folders_v1` (`scope`, `parentId`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `library_members_v1` (`scope` TEXT NOT NULL, `folderId` TEXT NOT NULL, `ref` TEXT NOT NULL, PRIMARY KEY(`scope`, `folderId`, `ref`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_library_members_v1_scope_ref` ON `library_members_v1` (`scope`, `ref`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `demo_items_v1` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `uploaderId` TEXT NOT NULL, `uploaderName` TEXT NOT NULL, `sourceUrl` TEXT, `durationUs` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `version` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `trashedAt` INTEGER, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE IF NOT EXISTS `library_cursor_v1` (`scope` TEXT NOT NULL, `upTo` INTEGER NOT NULL, `pulledAtMs` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
            // AUTOINCREMENT keeps seq increasing and never reuses a value, so the scope/seq index
            // gives a stable per-scope order of ops.
            db.execSQL("CREATE TABLE IF NOT EXISTS `library_ops_v1` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scope` TEXT NOT NULL, `opId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `ackUpTo` INTEGER)")
            // Unique opId means inserting a second op with the same id fails, or is skipped under
            // an OR IGNORE insert.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_library_ops_v1_opId` ON `library_ops_v1` (`opId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_library_ops_v1_scope_seq` ON `library_ops_v1` (`scope`, `seq`)")

            // === uploads categoryId → folderId (RENAME+COPY) ===
            db.execSQL("DROP INDEX IF EXISTS `index_demo_uploads_v1_owner_requestId`")
            db.execSQL("DROP INDEX IF EXISTS `index_demo_uploads_v1_owner_importId`")
            db.execSQL("DROP INDEX IF EXISTS `index_demo_uploads_v1_owner_status`")
            db.execSQL("ALTER TABLE `demo_uploads_v1` RENAME TO `demo_uploads_v1_46`")
            db.execSQL("CREATE TABLE IF NOT EXISTS `demo_uploads_v1` (`owner` TEXT NOT NULL, `demoId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `importId` TEXT NOT NULL, `title` TEXT NOT NULL, `folderId` TEXT, `sourceUrl` TEXT, `sourceUri` TEXT NOT NULL, `sourceName` TEXT, `sourceSizeBytes` INTEGER NOT NULL, `quality` TEXT NOT NULL, `accountId` TEXT NOT NULL, `status` TEXT NOT NULL, `failure` TEXT, `version` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `publishedAtMs` INTEGER, `runSourceJson` TEXT, PRIMARY KEY(`owner`, `demoId`))")
            // КОЛОНОЧНЫЙ перечень: categoryId-sentinel → folderId=NULL; остальное as-is (runSource=NULL)
            db.execSQL("INSERT OR IGNORE INTO `demo_uploads_v1` " +
                "(`owner`, `demoId`, `requestId`, `importId`, `title`, `folderId`, `sourceUrl`, `sourceUri`, `sourceName`, `sourceSizeBytes`, `quality`, `accountId`, `status`, `failure`, `version`, `createdAtMs`, `changedAtMs`, `publishedAtMs`, `runSourceJson`) " +
                "SELECT `owner`, `demoId`, `requestId`, `importId`, `title`, " +
                "CASE WHEN `categoryId` = '$UNCATEGORIZED' THEN NULL ELSE `categoryId` END, " +
                "`sourceUrl`, `sourceUri`, `sourceName`, `sourceSizeBytes`, `quality`, `accountId`, `status`, `failure`, `version`, `createdAtMs`, `changedAtMs`, `publishedAtMs`, NULL " +
                "FROM `demo_uploads_v1_46`")
            // гейт копии: число строк до и после должно совпасть
            val kept = db.query("SELECT (SELECT COUNT(*) FROM `demo_uploads_v1_46`), (SELECT COUNT(*) FROM `demo_uploads_v1`)").use {
                it.moveToFirst(); Pair(it.getLong(0), it.getLong(1))
            }
            // With 10 old rows and 9 copied, this throws IllegalStateException with the message
            // "10 -> 9" before the DROP, so the old table is not removed by this code.
            check(kept.first == kept.second) { "demo uploads copy lost rows: ${kept.first} -> ${kept.second}" }
            db.execSQL("DROP TABLE `demo_uploads_v1_46`")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_requestId` ON `demo_uploads_v1` (`owner`, `requestId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_importId` ON `demo_uploads_v1` (`owner`, `importId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_status` ON `demo_uploads_v1` (`owner`, `status`)")

            // runCatching stops a logging exception from failing a migration whose data work is
            // already done.
            runCatching { Log.i("PoseLibrary", "Room 47: library tables created; ${kept.second} demo upload intents kept") }
        }
    }
}
