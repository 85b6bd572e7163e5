/*
 * Receives named per-stream diagnostic events with fields; NONE ignores every event.
 */
package video.pose.core.media

fun interface MediaDiagnostics {
    fun event(streamId: String, name: String, fields: Map<String, Any?>)

    companion object {
        val NONE = MediaDiagnostics { _, _, _ -> }
    }
}
