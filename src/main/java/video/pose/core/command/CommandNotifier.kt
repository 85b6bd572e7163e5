package video.pose.core.command

/**
 * Optional notification about a command and its accepted projection.
 * [NONE] does nothing.
 */
fun interface CommandNotifier {
    suspend fun notify(record: ControlCommandRecord, accepted: CommandProjection)

    companion object {
        // Ignores both arguments, for callers that want no notification.
        val NONE: CommandNotifier = CommandNotifier { _, _ -> }
    }
}
