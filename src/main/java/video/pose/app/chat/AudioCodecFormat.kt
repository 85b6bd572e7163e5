package video.pose.app.chat

/** Sample rate, channel count and encoding of an audio stream. */
internal class AudioCodecFormat(val sampleRate: Int, val channelCount: Int, val encoding: Int)
