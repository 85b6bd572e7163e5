package video.pose.core.interval

interface CameraRecorderDriver {
    /** Sensor probe; defaults to [SensorProbe.UNKNOWN]. */
    fun probeSensor(): SensorProbe = SensorProbe.UNKNOWN

    /** Requests a recorder start for [executionId] under [permit]. */
    fun requestStart(executionId: Long, permit: RecorderStartPermit)

    /** Requests a recorder stop for [executionId]. */
    fun requestStop(executionId: Long)

    /** Fail-closed end: best-effort boundary stop, immediate release. */
    fun emergencyStop()

    /** Stop used during recovery; the default delegates to [emergencyStop]. */
    fun recoveryStop() {
        // Unless overridden, recovery takes the same fail-closed path: a best-effort stop, then
        // immediate release.
        emergencyStop()
    }
}
