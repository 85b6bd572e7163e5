package video.pose.app.chat

import java.io.File

/**
 * The swappable on-device speech synthesis backend.
 */
interface TtsEngine {
    /**
     * Synthesizes [text] into [file] and reports the outcome for [id] through
     * [onResult]: `true` when the file was fully written, `false` otherwise.
     * [maxBytes] bounds the output size when positive.
     */
    fun synthesize(text: String, file: File, id: String, maxBytes: Long, onResult: (id: String, ok: Boolean) -> Unit)
    /** Halts the current utterance — best-effort, may be immediate. */
    fun stop()
    /**
     * Releases the engine. [onClosed] gets `true` when this engine can no longer
     * deliver any `onResult`, `false` when it may still call back.
     */
    fun shutdown(onClosed: (Boolean) -> Unit)
}
