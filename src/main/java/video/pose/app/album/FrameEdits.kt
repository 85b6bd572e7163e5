/*
 * Keeps per-owner frame edit times and named one-time flags in two SQLite tables, reached through
 * the database's raw writable handle. Every accessor first goes through `sql()`, which creates
 * both tables the first time it sees a database instance in this process. It then records that
 * instance in a weak set, so the tables exist before any read or write. Edit rows are keyed by
 * owner, session, run and camera, and flag rows by owner and name.
 */
package video.pose.app.album

import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.Collections
import java.util.WeakHashMap
import video.pose.app.interval.PoseV2Database

object FrameEdits {
    private const val TABLE = "frame_edits_v1"
    private const val FLAGS = "frame_edits_flags_v1"
    const val LEGACY_PUSH = "legacy_push"
    const val UNKNOWN_MS = 1L

    // Databases whose tables have already been created in this process.
    private val installed = Collections.newSetFromMap(WeakHashMap<PoseV2Database, Boolean>())

    /**
     * Both statements use `CREATE TABLE IF NOT EXISTS`, so running this again on a database that
     * already has the tables changes nothing.
     */
    fun install(db: SupportSQLiteDatabase) {
        fun execSQL(sql: String) = db.execSQL(sql)
        execSQL("""CREATE TABLE IF NOT EXISTS `$TABLE` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `editedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))""")
        execSQL("""CREATE TABLE IF NOT EXISTS `$FLAGS` (`owner` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`owner`, `name`))""")
    }

    private fun sql(db: PoseV2Database): SupportSQLiteDatabase {
        val raw = db.openHelper.writableDatabase
        // The membership check and the add are separate locked steps, so two threads can both
        // reach `install`. The `IF NOT EXISTS` clauses let that second run pass without error.
        if (synchronized(installed) { db in installed }.not()) {
            install(raw)
            synchronized(installed) { installed.add(db) }
        }
        return raw
    }

    /**
     * `INSERT OR REPLACE` on the four-part key keeps one time per owner, clip and camera. A later
     * put overwrites it, and a negative `atMs` is stored as 0.
     */
    internal fun put(db: PoseV2Database, owner: String, key: TrimKey, atMs: Long) {
        sql(db).execSQL("INSERT OR REPLACE INTO `$TABLE` VALUES (?, ?, ?, ?, ?)",
            arrayOf<Any>(owner, key.clip.sessionId, key.clip.runId, key.cameraId, atMs.coerceAtLeast(0)))
    }

    /**
     * Returns null when no edit row exists for this owner, clip and camera.
     */
    internal fun of(db: PoseV2Database, owner: String, key: TrimKey): Long? =
        sql(db).query("SELECT `editedAtMs` FROM `$TABLE` WHERE `owner` = ? AND `sessionId` = ? AND `runId` = ? AND `cameraId` = ?",
            arrayOf(owner, key.clip.sessionId, key.clip.runId, key.cameraId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * Deletes the rows for every camera of the clip under this owner, not just one `TrimKey`.
     */
    internal fun clear(db: PoseV2Database, owner: String, clip: ClipKey) {
        sql(db).execSQL("DELETE FROM `$TABLE` WHERE `owner` = ? AND `sessionId` = ? AND `runId` = ?",
            arrayOf(owner, clip.sessionId, clip.runId))
    }

    /**
     * True exactly when a flag row for this owner and name exists.
     */
    internal fun done(db: PoseV2Database, owner: String, name: String): Boolean =
        sql(db).query("SELECT 1 FROM `$FLAGS` WHERE `owner` = ? AND `name` = ?", arrayOf(owner, name))
            .use { it.moveToFirst() }

    /**
     * `INSERT OR IGNORE` makes marking idempotent, so a second call leaves the single existing
     * row.
     */
    internal fun markDone(db: PoseV2Database, owner: String, name: String) {
        sql(db).execSQL("INSERT OR IGNORE INTO `$FLAGS` VALUES (?, ?)", arrayOf(owner, name))
    }
}
