package video.pose.app.calls

/** A transcript line's state: TENTATIVE while it may still change, KEPT or CORRECTED once final. */
enum class EntryState { TENTATIVE, CORRECTED, KEPT }
