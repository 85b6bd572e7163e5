/*
 * Implements second-order IIR filters whose coefficients are pre-divided by a0, so the per-sample
 * recurrence needs no division. The factory methods compute coefficients for a fixed 48 kHz rate.
 * Each instance keeps two delay values between process calls, so one instance should filter one
 * stream.
 */
package video.pose.app.media

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Minimal biquad (RBJ cookbook) direct-form-II-transposed filter at 48 kHz. Cascade
 * [highPass]+[lowPass] for a band-pass, or use [bandPass] directly (one section, 2nd order).
 */
internal class Biquad(private val b0: Double, private val b1: Double, private val b2: Double,
                      private val a1: Double, private val a2: Double) {
    private var z1 = 0.0; private var z2 = 0.0
    /**
     * The output needs only the current input plus z1, and the state is then updated from that
     * output.
     */
    fun process(x: Double): Double { val y = b0 * x + z1; z1 = b1 * x - a1 * y + z2; z2 = b2 * x - a2 * y; return y }
    fun reset() { z1 = 0.0; z2 = 0.0 }

    companion object {
        private const val Q = 0.7071067811865476 // Butterworth (flat passband)
        @JvmOverloads fun highPass(hz: Double, q: Double = Q) = design(hz, q, true)
        @JvmOverloads fun lowPass(hz: Double, q: Double = Q) = design(hz, q, false)

        fun bandPass(lo: Double, hi: Double): Biquad {
            // The centre is the geometric mean: with lo=300 and hi=3000, f0 is about 949 Hz, and
            // the effective Q (f0/(hi-lo)) is about 0.35.
            val f0 = sqrt(lo * hi); val w0 = 2 * PI * f0 / 48000
            val alpha = sin(w0) / (2 * (f0 / (hi - lo)))   // constant 0 dB peak
            val a0 = 1 + alpha
            return Biquad(alpha / a0, 0.0, -alpha / a0, -2 * cos(w0) / a0, (1 - alpha) / a0)
        }

        private fun design(hz: Double, q: Double, highPass: Boolean): Biquad {
            val w0 = 2 * PI * hz / 48000
            val alpha = sin(w0) / (2 * q)
            val cw = cos(w0); val a0 = 1 + alpha
            val b0: Double; val b1: Double; val b2: Double
            // For high-pass, b1 is -2·b0, so the coefficients sum to zero and DC is fully
            // rejected; for low-pass, b1 is 2·b0, which rejects Nyquist instead.
            if (highPass) { b0 = (1 + cw) / 2; b1 = -(1 + cw); b2 = (1 + cw) / 2 }
            else { b0 = (1 - cw) / 2; b1 = 1 - cw; b2 = (1 - cw) / 2 }
            return Biquad(b0 / a0, b1 / a0, b2 / a0, -2 * cw / a0, (1 - alpha) / a0)
        }
    }
}
