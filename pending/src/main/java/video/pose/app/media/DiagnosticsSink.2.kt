package video.pose.app.media

/** Forwards diagnostics events to the host's `logDiagnostics`. */
internal class DiagnosticsSink(private val host: CameraXCaptureHost) : (String, Map<String, Any?>) -> Unit {
    /**
     * Lets the host's logger be handed over as a plain function.
     */
    override fun invoke(
        name: String,
        fields: Map<String, Any?>,
    ) = host.logDiagnostics(name, fields)
}
