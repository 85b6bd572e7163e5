package video.pose.app.media

/**
 * One observed capture session: its identity (device generation plus session generation) with
 * the timestamp metadata recorded for it.
 */
data class SensorClockSession(
    val deviceGeneration: Long,
    val sessionGeneration: Long,
    val timestampBase: Int?,
    val readoutTimestampsDisabled: Boolean?,
    val api: Int,
) {
    /**
     * True only when the declared base is exactly the sensor base and readout timestamps are not
     * declared enabled; an undeclared (null) readout-timestamp state is accepted.
     */
    val sensorBase: Boolean
        get() = timestampBase == TIMESTAMP_BASE_SENSOR && readoutTimestampsDisabled != false

    /**
     * sensorBase is true only when timestampBase equals this exact value. Any other declared base,
     * or a null one, fails.
     */
    companion object {
        const val TIMESTAMP_BASE_SENSOR = 1
    }
}
