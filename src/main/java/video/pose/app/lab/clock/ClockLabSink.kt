package video.pose.app.lab.clock

/** Where one run's records are emitted; [detail] marks a record as detail. */
interface ClockLabSink {
    /**
     * The runner emits all its own records with the default.
     */
    fun emit(record: ClockLabRecord, detail: Boolean = false)
}
