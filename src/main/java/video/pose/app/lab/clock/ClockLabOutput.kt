package video.pose.app.lab.clock

import android.util.Log
import java.io.File
import java.io.Writer

/**
 * Writes each record of a run as a JSONL line to [file] and, unless it is detail, as a
 * log line. After [close] only the log line is still emitted.
 */
class ClockLabOutput(
    private val run: Long,
    private val file: Writer?,
    private val log: (String) -> Unit = { Log.i("PoseClockLab", it) },
) : ClockLabSink {
    private var closed = false
    /** The first file write that throws flips this and the file stops for good;
     *  logging continues for the rest of the run. */
    private var fileFailed = false

    override fun emit(record: ClockLabRecord, detail: Boolean) {
        synchronized(this) {
            // The run goes in first. A "run" key in the record's own fields replaces its value,
            // because the right-hand map wins.
            val numbered = ClockLabRecord(record.type, linkedMapOf("run" to run) + record.fields)
            // A throwing logger must not stop the file write.
            if (!detail) runCatching { log(numbered.logLine()) }
            // The log line was already emitted, so a closed or failed file only loses the JSONL
            // line.
            if (file == null || closed || fileFailed) return
            try {
                file.write(numbered.jsonLine())
                file.write("\n")
                file.flush()
            } catch (e: Exception) {
                fileFailed = true
                runCatching { log("file_failed run=$run reason=\"${e.message ?: e.javaClass.simpleName}\"") }
            }
        }
    }

    fun close() {
        synchronized(this) {
            // A second close does nothing, and an error from closing the writer is ignored.
            if (closed) return
            closed = true
            runCatching { file?.close() }
        }
    }

    companion object {
        const val DIRECTORY = "sensor-clock-lab"

        /**
         * For example, run 7 with PROBE gives sensor-clock-lab/run-7-probe.jsonl.
         */
        fun fileFor(externalFiles: File, run: Long, command: ClockLabCommand): File =
            File(File(externalFiles, DIRECTORY), "run-$run-${command.wire}.jsonl")
    }
}
