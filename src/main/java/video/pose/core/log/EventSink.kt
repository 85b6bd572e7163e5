package video.pose.core.log

/** Where events go. */
fun interface EventSink {
    /**
     * EventLog.log calls this directly on the caller's thread, once per event.
     */
    fun emit(event: LogEvent)
}
