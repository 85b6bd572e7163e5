/*
 * Keeps one scratch file at a time and counts the bytes written to it. While the file exists, the
 * file is also recorded in a ResourceLedger under NAME. open creates the file and acquires the
 * entry, write appends through a buffered stream, and close deletes the file. All methods lock the
 * instance.
 */
package video.pose.app.lab.clock

import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * A scratch file a leg writes and then deletes inside [directory]. A failed
 * write closes the stream and is otherwise ignored.
 */
class ClockLabScratch(private val directory: File) {

    private var file: File? = null
    private var out: OutputStream? = null
    private var bytes = 0L

    /** Deletes every file left in the directory. */
    @Synchronized
    fun purge() {
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun open(leg: String, ledger: ResourceLedger) {
        // A file whose delete failed stays set here, so a later open throws.
        check(file == null) { "scratch file already open" }
        directory.mkdirs()
        val made = File(directory, "$leg-${SystemClock.elapsedRealtimeNanos()}.scratch")
        out = BufferedOutputStream(FileOutputStream(made))
        file = made
        bytes = 0
        // Acquired only after the stream opens, so a FileNotFoundException leaves nothing held.
        ledger.acquire(NAME)
    }

    @Synchronized
    fun write(data: ByteArray) {
        val o = out ?: return
        try {
            o.write(data)
            bytes += data.size
        } catch (_: Exception) {
            runCatching { o.close() }
            // Later writes return early, so bytes stops counting.
            out = null
        }
    }

    @Synchronized
    fun close(leg: String, ledger: ResourceLedger): Long {
        val f = file ?: return 0
        runCatching { out?.close() }
        out = null
        f.delete()
        if (!f.exists()) {
            file = null
            // Released only when deletion succeeded, so a leftover file stays held in the ledger.
            ledger.release(NAME)
        }
        return bytes
    }

    companion object {
        const val DIRECTORY = "sensor-clock-lab"
        const val NAME = "scratch_file"
    }
}
