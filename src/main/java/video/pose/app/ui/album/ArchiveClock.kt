package video.pose.app.ui.album

/**
 * Maps a sequence of archive files back to one continuous rider clock.
 *
 * Without a positive duration for every file, expose no exact seek map
 * instead of inventing one.
 */
object ArchiveClock {
    fun timed(files: List<ArchivePlayerFile>): Boolean =
        files.isNotEmpty() && files.all { it.durationMs > 0 }

    fun totalMs(files: List<ArchivePlayerFile>): Long =
        if (timed(files)) files.sumOf { it.durationMs } else 0L

    fun positionMs(
        files: List<ArchivePlayerFile>,
        index: Int,
        localMs: Long,
    ): Long =
        files.take(index.coerceAtLeast(0)).sumOf { it.durationMs} +
            localMs.coerceAtLeast(0)


    fun locate(
        files: List<ArchivePlayerFile>,
        logicalMs: Long,
    ): Pair<Int, Long>? {
        if (!timed(files)) return null
        // Files 1000 and 2000 ms long: 1500 maps to (1, 500), and 5000 clamps to (1, 1999).
        var remaining = logicalMs.coerceAtLeast(0)
        files.forEachIndexed { index, file ->
            if (remaining < file.durationMs || index == files.lastIndex) {
                // The last file absorbs any overshoot, clamped to its final millisecond so the
                // seek stays inside that file.
                return index to remaining.coerceIn(0, file.durationMs - 1)
            }
            remaining -= file.durationMs
        }
        return files.lastIndex to 0L
    }
}
