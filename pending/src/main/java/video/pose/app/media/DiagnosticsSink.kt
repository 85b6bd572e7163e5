/*
 * Lets a session report diagnostics to the host through a plain two-argument function.
 */
package video.pose.app.media

/**
 * The session's diagnostics sink: forwards each entry to the host's log.
 */
internal class DiagnosticsSink(private val host: Camera2CaptureHost) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, values: Map<String, Any?>) = host.logDiagnostics(name, values)
}
