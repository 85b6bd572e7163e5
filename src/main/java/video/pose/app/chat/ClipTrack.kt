package video.pose.app.chat

/** Audio track format: MIME type, sample rate and channel count. */
class ClipTrack(val mime: String, val sampleRate: Int, val channelCount: Int)
