package video.pose.core.interval

/** The result of probing whether the sensor is running. */
enum class SensorProbe { STOPPED, ACTIVE, UNKNOWN }
