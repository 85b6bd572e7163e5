package video.pose.app.lab.aware

// How DATA frames are sent.
enum class Pattern(val wire: String) {
    UNTHROTTLED("unthrottled"),

    PACED("paced"),
}
