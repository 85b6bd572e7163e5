/*
 * Repairs a fragmented MP4 by keeping its longest valid prefix. It walks boxes from offset 0:
 * `ftyp` only at the start and the first `moov` form the init section, and after `moov` each
 * `moof` must be followed by an `mdat` that `Fmp4.checkPart` accepts. Scanning stops at the first
 * box that fits neither role, then the file is truncated after the last accepted fragment and
 * synced. The result gives the kept length and the playable duration.
 */
package video.pose.app.album

import java.io.File
import java.io.RandomAccessFile
import video.pose.core.media.Fmp4

object VoiceoverFaceFile {
    /**
     * Byte length kept and the decode end time of the last kept fragment, in ms.
     */
    data class Prefix(val bytes: Long, val durationMs: Long)

    /**
     * Truncates the file after the last valid moof/mdat fragment that follows the init boxes.
     * Returns null when no fragment is valid.
     */
    fun cut(file: File): Prefix? {
        if (!file.isFile) return null
        return RandomAccessFile(file, "rw").use { f ->
            var pos = 0L
            // Stays 0 until a fragment is accepted, so 0 means the file is left untouched and null
            // is returned.
            var cut = 0L
            var cutDuration = 0L
            var hasMoov = false
            // Each fragment must start at or after the previous one's end, so decode time never
            // runs backwards.
            var prevEndDecodeTicks = 0L
            while (pos < f.length()) {
                val startPos = pos
                var boxType = ""
                var boxSize = 0L
                var inInit = false
                // Follow the normal ftyp/moov/moof/mdat order without requiring whole-file indexing.
                while (pos < f.length()) {
                    val head = cutBox(f, pos) ?: break
                    boxType = head.first
                    boxSize = head.second
                    // A second `moov`, or `ftyp` anywhere but offset 0, is treated as an unknown
                    // box and ends the scan.
                    if ((boxType == "ftyp" && pos == 0L) || boxType == "moov" && !hasMoov) {
                        inInit = true
                        break
                    }
                    if (hasMoov && boxType == "moof") {
                        val media = cutBox(f, pos + boxSize)
                        // Caps `moof` + `mdat` at 64 MiB before allocating, which also keeps the
                        // `toInt()` size from overflowing.
                        if (media?.first != "mdat" || boxSize + media.second > 67_108_864L) break
                        val bytes = ByteArray((boxSize + media.second).toInt())
                        f.seek(pos)
                        f.readFully(bytes)
                        val part = Fmp4.checkPart(bytes)
                        // Each kept fragment must be valid and begin with a sync sample.
                        if (!part.valid || !part.firstSync || part.baseDecodeTicks < prevEndDecodeTicks) break
                        prevEndDecodeTicks = part.baseDecodeTicks + part.durationTicks
                        pos += boxSize + media.second
                        cut = pos
                        // Decode ticks run at 90 kHz.
                        cutDuration = prevEndDecodeTicks * 1000L / 90_000L
                        continue
                    }
                    break
                }
                // Reached when the inner loop stops on anything but an init box, so later bytes
                // are dropped by the truncation.
                if (!inInit) break
                hasMoov = hasMoov || boxType == "moov"
                pos = startPos + boxSize
            }
            if (cut == 0L) null else {
                // Truncates first, then syncs the descriptor so the shorter length reaches storage
                // before returning.
                f.setLength(cut)
                f.fd.sync()
                Prefix(cut, cutDuration)
            }
        }
    }

    /**
     * Reads a 32-bit big-endian size as unsigned plus a 4-byte type. It gives null when the header
     * runs past the end, the size is below 8 (covers 0 and the 64-bit form 1), or the box overruns
     * the file.
     */
    private fun cutBox(f: RandomAccessFile, pos: Long): Pair<String, Long>? {
        if (pos + 8 > f.length()) return null
        f.seek(pos)
        val size = f.readInt().toLong() and 0xFFFFFFFFL
        val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.US_ASCII)
        return (type to size).takeIf { size >= 8 && pos + size <= f.length() }
    }
}
