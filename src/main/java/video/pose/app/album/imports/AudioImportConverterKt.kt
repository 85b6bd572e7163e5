@file:JvmName("AudioImportConverterKt")

package video.pose.app.album.imports

import kotlin.math.min

// Downmixes to mono by averaging the first two channels, or takes the first two channels otherwise.
fun mapChannels(chunk: PcmChunk, channels: Int): ShortArray {
    // Returns the source array itself when no mapping is needed.
    if (chunk.channels == channels) return chunk.samples
    val out = ShortArray(chunk.frames * channels)
    for (f in 0 until chunk.frames) {
        val base = f * chunk.channels
        if (channels == 1) {
            // The sum is an Int, so 32767 + 32767 cannot overflow; a mono source is averaged with
            // itself.
            out[f] = ((chunk.samples[base] + chunk.samples[base + min(1, chunk.channels - 1)]) / 2).toShort()
        } else {
            out[f * channels] = chunk.samples[base]
            out[f * channels + 1] = chunk.samples[base + min(1, chunk.channels - 1)]
        }
    }
    return out
}
