package video.pose.app.album.imports

/**
 * Converts interleaved 16-bit PCM from [inRate] to [outRate] by linear interpolation, keeping the
 * last input frame between calls so consecutive chunks join without a gap.
 */
class LinearResampler(private val inRate: Int, private val outRate: Int, private val channels: Int) {
    private val last = ShortArray(channels)
    private var primed = false
    // Position of the next output frame, in input frames counted from the held last frame.
    private var position = 0.0

    /** Resamples [frames] frames of [input]; returns the output samples and their frame count. */
    fun process(input: ShortArray, frames: Int): Pair<ShortArray, Int> {
        if (inRate == outRate) return input to frames
        if (frames == 0) return ShortArray(0) to 0
        val step = inRate.toDouble() / outRate
        // Frame i of the joined stream: -1 is the held frame, 0 until frames are the input.
        fun sample(i: Int, c: Int): Int = if (i < 0) last[c].toInt() else input[i * channels + c].toInt()
        if (!primed) {
            for (c in 0 until channels) last[c] = input[c]
            primed = true
            position = 1.0
        }
        val out = ArrayList<Short>()
        // Output frames lie between the held frame (at 0) and the last input frame (at frames).
        while (position <= frames) {
            val base = position.toInt()
            val frac = position - base
            for (c in 0 until channels) {
                val a = sample(base - 1, c)
                val b = if (base < frames) sample(base, c) else a
                out += (a + (b - a) * frac).toInt().toShort()
            }
            position += step
        }
        position -= frames
        for (c in 0 until channels) last[c] = input[(frames - 1) * channels + c]
        return out.toShortArray() to out.size / channels
    }
}
