package video.pose.app.media

import android.content.Context

import java.io.File

/**
 * Read-only scan of the app's on-disk footprint, grouped by ownership
 * kind. [Kind.cache] marks the kinds whose contents can be recreated or
 * dropped.
 */
object AppStorageUse {
    enum class Kind(val cache: Boolean) {
        /** Children of the media root other than demos/. */
        ORIGINALS(false),
        /** no_backup/album-copies. */
        VIDEO_COPIES(true),
        /** The media root's demos/ directory. */
        DEMO_COPIES(true),
        /** Everything under the app cache directory. */
        CACHE(true),
        /** no_backup/imports staging. */
        SCRATCH(false),
        DATABASE(false),
        /** Everything else under files/, no_backup/ and the external files directory. */
        APP_DATA(false),
        LOGS(true),
    }

    data class Entry(val kind: Kind, val label: String, val bytes: Long, val files: Int)

    /**
     * @param mediaRoot app-private content root; its children are reported
     * under "media/", and it is skipped when it appears under files/ or the
     * external files directory.
     */
    fun scan(context: Context, mediaRoot: File, databaseDir: File?): List<Entry> {
        /**
         * Application context, so the directories are the app-wide ones.
         */
        val app = context.applicationContext
        val out = mutableListOf<Entry>()
        /**
         * File equality compares paths, so root is made absolute to match the absolute children
         * listed under files/ and external.
         */
        val root = mediaRoot.absoluteFile
        /**
         * A missing or unreadable directory lists as null and is treated as empty. Sorting by name
         * keeps the entry order stable.
         */
        fun children(dir: File?): List<File> = dir?.listFiles()?.sortedBy { it.name }.orEmpty()
        fun addEntry(kind: Kind, label: String, file: File) {
            var bytes = 0L
            var files = 0
            // Unreadable subtrees are skipped and add nothing to the totals.
            file.walkTopDown().onFail { _, _ -> }.forEach { f ->
                if (f.isFile) {
                    // walkTopDown yields the start file itself, so a plain-file child counts as
                    // one file.
                    bytes += f.length()
                    files++
                }
            }
            // Entries are added even when they hold zero bytes.
            out += Entry(kind, label, bytes, files)
        }

        // Media root: demos/ holds demo copies, everything else is originals.
        children(root).forEach {
            val kind = if (it.name == "demos") Kind.DEMO_COPIES else Kind.ORIGINALS
            addEntry(kind, "media/${it.name}", it)
        }

        // External files: .log files are logs, the rest is app data.
        children(app.getExternalFilesDir(null))
            .filter { it.absoluteFile != root }
            .forEach {
                val kind = when {
                    // Only the top-level name is checked, so a directory ending in .log counts
                    // wholly as logs.
                    it.name.endsWith(".log") -> Kind.LOGS
                    else -> Kind.APP_DATA
                }
                addEntry(kind, "external/${it.name}", it)
            }

        // no_backup/: album-copies are video copies, imports are staging,
        // everything else is app data.
        children(app.noBackupFilesDir).forEach {
            val kind = when (it.name) {
                "album-copies" -> Kind.VIDEO_COPIES
                "imports" -> Kind.SCRATCH
                else -> Kind.APP_DATA
            }
            addEntry(kind, "no_backup/${it.name}", it)
        }

        // cacheDir wholesale.
        children(app.cacheDir).forEach { addEntry(Kind.CACHE, "cache/${it.name}", it) }

        // files/ minus the media root (already reported above).
        children(app.filesDir)
            .filter { it.absoluteFile != root }
            .forEach { addEntry(Kind.APP_DATA, "files/${it.name}", it) }

        // The database directory as a single entry.
        databaseDir?.let { addEntry(Kind.DATABASE, "databases", it) }
        /**
         * Entries stay grouped in scan order: media, external, no_backup, cache, files, databases.
         */
        return out
    }
}
