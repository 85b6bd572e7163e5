package video.pose.app.control

import video.pose.core.interval.IntervalCommandBackend
import video.pose.core.replication.FastStatePublisher
import video.pose.core.replication.StateBackend

/**
 * Transport backends used by control sync.
 */
public class ControlTransports(
    public val state: StateBackend,
    public val commands: IntervalCommandBackend,
    public val fast: FastStatePublisher,
)
