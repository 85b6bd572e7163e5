package video.pose.app.album.threads

/** The kinds of comment draft: a comment draft and a voiceover draft share one shape. */
enum class DraftKind { MARK, VOICEOVER }
