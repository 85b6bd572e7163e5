package video.pose.app.control

/** The last battery telemetry sent: its level and when (see [telemetryDue]). */
data class TelemetrySent(val percent: Int?, val atMs: Long)
