package video.pose.app.album

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.json.Json

/**
 * Append-only JSONL journal. A raw append could leave a torn write on crash, so [read] skips blank
 * lines, drops the trailing partial line, and stops at the first line that fails to parse.
 * [sync] = write + flush + [fsync].
 */
class VoiceoverJournal(
    file: File,
    private val fsync: (FileOutputStream) -> Unit = { it.fd.sync() },
) : AutoCloseable {
    private val out = FileOutputStream(file, true)
    private val pending = ConcurrentLinkedQueue<String>()
    private val io = Any()

    @Volatile
    private var closed = false

    fun append(e: VoiceoverEvent) {
        if (!closed) pending.add(e.encode() + "\n")
    }

    /** Append a face-event line verbatim; [read] skips these lines. */
    fun faceLine(line: String) {
        if (!closed) pending.add("$line\n")
    }

    fun sync() {
        synchronized(io) {
            if (closed) return
            val sb = StringBuilder()
            while (true) {
                sb.append(pending.poll() ?: break)
            }
            if (sb.isNotEmpty()) out.write(sb.toString().toByteArray(Charsets.UTF_8))
            out.flush()
            fsync(out)
        }
    }

    override fun close() = synchronized(io) {
        if (closed) return@synchronized
        try {
            sync()
        } finally {
            closed = true
            runCatching { out.close() }
        }
        Unit
    }

    companion object {
        fun read(file: File): List<VoiceoverEvent> {
            if (!file.isFile) return emptyList()
            val text = file.readText(Charsets.UTF_8)
            val complete = text.substring(0, text.lastIndexOf('\n') + 1)
            val rows = mutableListOf<VoiceoverEvent>()
            for (line in complete.split('\n')) {
                if (line.isEmpty()) continue
                if (line.startsWith("[\"face\",") || line.startsWith("[\"faceEnd\",")) continue // face rows are not decoded here
                val event = runCatching { VoiceoverEvent.fromJson(Json.parseToJsonElement(line)) }.getOrNull() ?: break
                rows.add(event)
            }
            return rows
        }
    }
}
