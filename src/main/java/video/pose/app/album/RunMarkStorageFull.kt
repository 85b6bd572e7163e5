package video.pose.app.album

/** Thrown when shared mark storage is full. */
class RunMarkStorageFull : IllegalStateException("shared mark storage is full")
