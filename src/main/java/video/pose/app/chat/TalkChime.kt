package video.pose.app.chat

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 短い通知音(880Hz の sine, -12dBFS, 150ms)の int16 PCM を作る.
 */
internal object TalkChime {
    const val HZ = 880.0
    const val RAMP_MS = 10
    const val MILLIS = 150

    /** 出力レベル(dBFS). */
    const val DBFS = -12.0

    /** 通知音1回分 = HZ の sine, MILLIS, DBFS dBFS, int16 PCM(mono). */
    fun pcm(sampleRate: Int = 48_000): ShortArray = tone(HZ, MILLIS, sampleRate)

    /**
     * sine tone(先頭/末尾 [RAMP_MS] の線形 ramp = click抑止). [hz] 任意.
     */
    internal fun tone(
        hz: Double,
        millis: Int,
        sampleRate: Int = 48_000,
    ): ShortArray {
        // At 48000 Hz and 150 ms this is 7200 samples. The integer division truncates any
        // remainder.
        val count = sampleRate * millis / 1000
        // 10 ms at 48000 Hz is 480 samples. It is at least 1, so the ramp division never divides
        // by zero.
        val rampN = (sampleRate * RAMP_MS / 1000).coerceAtLeast(1)
        // -12 dBFS is 10^(-0.6), about 0.251 of full scale, which is roughly 8230 of 32767.
        val amplitude = 10.0.pow(DBFS / 20.0).toFloat() * Short.MAX_VALUE
        return ShortArray(count) { i ->
            val ramp =
                minOf(
                    1f,
                    minOf(i.toFloat() / rampN, (count - 1 - i).toFloat() / rampN),
                ).coerceAtLeast(0f)
            val angle = 2.0 * PI * hz * i / sampleRate
            (sin(angle) * amplitude * ramp)
                .roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
    }
}
