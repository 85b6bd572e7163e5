package video.pose.app.control

/**
 * Inbound routing lanes.
 */
public enum class InboundKind { STATE_HINT, COMMAND_DEFERRED }
