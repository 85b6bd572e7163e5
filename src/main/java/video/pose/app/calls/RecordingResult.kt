package video.pose.app.calls

// Outcome of a recording request.
enum class RecordingResult { DONE, LIVE, OFFLINE, FAILED }
