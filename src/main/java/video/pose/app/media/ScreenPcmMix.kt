/*
 * Treats both buffers as 16-bit little-endian samples at 48 kHz. It walks the playback samples
 * and, for each, finds the microphone chunk covering its timestamp. The two values are averaged
 * into a copy of the playback buffer, and samples with no covering chunk keep their playback
 * value.
 */
package video.pose.app.media

/** Keeps the playback timebase and adds the time-aligned microphone PCM. */
object ScreenPcmMix {
    fun mix(playback: TimedScreenPcm, microphone: List<TimedScreenPcm>): ByteArray {
        val out = playback.pcm.copyOf()
        var activeMic: TimedScreenPcm? = null
        repeat(out.size / 2) { sample ->
            val sourceNs = playback.startNs + sample * 1_000_000_000L / 48_000L
            // The current chunk is reused while the time stays inside it, and the list is searched
            // only after leaving it.
            if (activeMic == null || sourceNs < activeMic.startNs || sourceNs >= activeMic.endNs)
                activeMic = microphone.firstOrNull { sourceNs in it.startNs until it.endNs }
            activeMic?.let { mic ->
                val index = (((sourceNs - mic.startNs) * 48_000L /
                    1_000_000_000L).toInt()) * 2
                // A chunk shorter than its time span leaves the tail samples unmixed.
                if (index + 1 < mic.pcm.size) {
                    val mixed = ((playback.pcm.read(sample * 2) + mic.pcm.read(index)) / 2).coerceIn(-32_768, 32_767)
                    out[sample * 2] = mixed.toByte(); out[sample * 2 + 1] = (mixed shr 8).toByte()
                }
            }
        }
        return out
    }
    private fun ByteArray.read(index: Int): Int = (this[index].toInt() and 0xff or (this[index + 1].toInt() shl 8)).toShort().toInt()
}
