package video.pose.app.media

/** Two cascaded biquads; the factories build a fourth-order Butterworth filter. */
internal class Filter4(private val first: Biquad, private val second: Biquad) {
    fun process(x: Double): Double = second.process(first.process(x))
    fun reset() {
        first.reset()
        second.reset()
    }

    companion object {
        // Q factors of the two sections of a fourth-order Butterworth filter.
        private const val Q1 = 0.541196100146197
        /**
         * Q1 = 1/(2cos(π/8)) ≈ 0.5412 and Q2 = 1/(2cos(3π/8)) ≈ 1.3066.
         */
        private const val Q2 = 1.306562964876377

        fun lowPass(hz: Double) = Filter4(Biquad.lowPass(hz, Q1), Biquad.lowPass(hz, Q2))
        fun highPass(hz: Double) = Filter4(Biquad.highPass(hz, Q1), Biquad.highPass(hz, Q2))
    }
}
