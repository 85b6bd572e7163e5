package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import video.pose.app.interval.PoseV2Database

/**
 * The account each of a device's local album records was made under. [CALLBACK] keeps the stamp
 * table and its triggers: a new cue card or album copy is stamped with the device's account in
 * force, and a local metadata edit takes the stamp of the account it is made under (none while
 * signed out). [load] sets the account in force and reads the stamps back.
 */
object AccountStamps {
    private const val TABLE = "account_stamps_v1"
    private const val CURRENT = "account_stamp_current_v1"
    const val CUE = "cue"
    const val COPY = "copy"
    const val METADATA = "metadata"

    val CALLBACK = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = install(db)

        // Every open makes sure the tables and triggers exist; each statement is idempotent.
        override fun onOpen(db: SupportSQLiteDatabase) = install(db)
    }

    // The DAOs write with INSERT OR REPLACE, which overrides a trigger's own conflict clause, so a
    // stamp is only added where none is held.
    private fun stampFrom(owner: String, kind: String, id: String, rev: String = "0") =
        "SELECT $owner, '$kind', $id, `account`, $rev FROM `$CURRENT` WHERE `owner` = $owner AND `account` IS NOT NULL " +
            "AND NOT EXISTS (SELECT 1 FROM `$TABLE` WHERE `owner` = $owner AND `kind` = '$kind' AND `id` = $id)"

    fun install(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `$TABLE` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `id` TEXT NOT NULL, `account` TEXT NOT NULL, `rev` INTEGER NOT NULL, PRIMARY KEY(`owner`, `kind`, `id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `$CURRENT` (`owner` TEXT NOT NULL, `account` TEXT, PRIMARY KEY(`owner`))")
        // A card or copy keeps the account it was first made under.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `account_stamp_cue` AFTER INSERT ON `cue_cards_v1` BEGIN " +
            "INSERT INTO `$TABLE` ${stampFrom("NEW.owner", CUE, "NEW.id")}; END")
        val copyId = "NEW.sessionId || '/' || NEW.runId || '/' || NEW.cameraId"
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `account_stamp_copy` AFTER INSERT ON `album_copies_v2` BEGIN " +
            "INSERT INTO `$TABLE` ${stampFrom("NEW.owner", COPY, copyId)}; END")
        // Each local edit of a metadata item (a new revision) is restamped; a write that keeps the
        // revision keeps the stamp.
        val metadataId = "NEW.sessionId || '/' || NEW.runId || '/' || NEW.item"
        val restamp = "DELETE FROM `$TABLE` WHERE `owner` = NEW.owner AND `kind` = '$METADATA' AND `id` = $metadataId AND `rev` <> NEW.rev; " +
            "INSERT INTO `$TABLE` ${stampFrom("NEW.owner", METADATA, metadataId, "NEW.rev")};"
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `account_stamp_metadata_put` AFTER INSERT ON `clip_metadata_sync_v1` WHEN NEW.dirty = 1 BEGIN $restamp END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS `account_stamp_metadata_edit` AFTER UPDATE OF `rev` ON `clip_metadata_sync_v1` WHEN NEW.dirty = 1 BEGIN $restamp END")
    }

    /** The stamps of [owner] as read at one moment, with the account in force then. */
    class Snapshot internal constructor(val current: String?, private val stamps: Map<Pair<String, String>, String>) {
        fun stamp(kind: String, id: String): String? = stamps[kind to id]

        /**
         * Whether [account] takes over a pending edit of [item] on [key]: one made under it, or one
         * made signed out when no account held the device before ([previous] null).
         */
        fun adopts(account: String, key: ClipKey, item: String, previous: String?): Boolean {
            val stamp = stamp(METADATA, "${key.sessionId}/${key.runId}/$item")
            return stamp == account || (stamp == null && previous == null)
        }
    }

    private fun sql(db: PoseV2Database): SupportSQLiteDatabase = db.openHelper.writableDatabase

    /** Puts [account] in force for [owner]'s new records and reads [owner]'s stamps. */
    internal fun load(db: PoseV2Database, owner: String, account: String?): Snapshot {
        val raw = sql(db)
        raw.execSQL("INSERT OR REPLACE INTO `$CURRENT` (`owner`, `account`) VALUES (?, ?)", arrayOf<Any?>(owner, account))
        val stamps = HashMap<Pair<String, String>, String>()
        raw.query("SELECT `kind`, `id`, `account` FROM `$TABLE` WHERE `owner` = ?", arrayOf<Any?>(owner)).use { c ->
            while (c.moveToNext()) stamps[c.getString(0) to c.getString(1)] = c.getString(2)
        }
        return Snapshot(account, stamps)
    }

    /** An anonymous account merged into [to] hands it every record stamped [from]. */
    internal fun merge(db: PoseV2Database, from: String, to: String) {
        val raw = sql(db)
        raw.execSQL("UPDATE `$TABLE` SET `account` = ? WHERE `account` = ?", arrayOf<Any?>(to, from))
        raw.execSQL("UPDATE `$CURRENT` SET `account` = ? WHERE `account` = ?", arrayOf<Any?>(to, from))
    }

    /** True when the copy was made under an account other than [account]. */
    internal fun otherAccountCopy(db: PoseV2Database, owner: String, key: CopyKey, account: String?): Boolean {
        val stamp = sql(db).query(
            "SELECT `account` FROM `$TABLE` WHERE `owner` = ? AND `kind` = '$COPY' AND `id` = ?",
            arrayOf<Any?>(owner, "${key.sessionId}/${key.runId}/${key.cameraId}"),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        return stamp != null && stamp != account
    }
}
