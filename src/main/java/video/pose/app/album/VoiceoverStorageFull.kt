package video.pose.app.album

/** Thrown when the voice-over storage is full. */
class VoiceoverStorageFull : IllegalStateException("voice-over storage is full")
