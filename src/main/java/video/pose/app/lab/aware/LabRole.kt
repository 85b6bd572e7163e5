package video.pose.app.lab.aware

/** The session role. */
enum class LabRole(val wire: String) { PUBLISH("publish"), SUBSCRIBE("subscribe") }
