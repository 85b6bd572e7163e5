package video.pose.app.album

// Which line the sync strip shows.
enum class StripLine {
    ONE,
    SOME,
    MANY,
    WAITING_FOR,
    SLOW,
    SLOW_PEER,
    PLAYING_WITHOUT,
    NONE,
}
