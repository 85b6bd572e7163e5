/*
 * Lists lab commands, each with its wire string and leg count.
 */
package video.pose.app.lab.clock

enum class ClockLabCommand(val wire: String, val legs: Int) {
    CAMERAX("camerax", 3), SENSORBASE("sensorbase", 2),
    PROBE("probe", 2),
    CANCEL("cancel", 0),
}
