package video.pose.app.album.imports

/** Decoded 16-bit PCM: [frames] frames of [channels] interleaved samples at [sampleRate]. */
class PcmChunk(val samples: ShortArray, val frames: Int, val channels: Int, val sampleRate: Int)
