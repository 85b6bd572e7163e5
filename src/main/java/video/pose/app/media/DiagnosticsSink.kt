/*
 * Lets a session report diagnostics to the host through a plain two-argument function.
 */
package video.pose.app.media

/**
 * The session's diagnostics sink: forwards each entry to the host's log (`logDiagnostics`).
 */
internal class DiagnosticsSink private constructor(
    private val log: (String, Map<String, Any?>) -> Unit,
) : (String, Map<String, Any?>) -> Unit {
    constructor(host: Camera2CaptureHost) : this(host::logDiagnostics)

    /** Lets the host's logger be handed over as a plain function. */
    constructor(host: CameraXCaptureHost) : this(host::logDiagnostics)

    override fun invoke(name: String, values: Map<String, Any?>) = log(name, values)
}
