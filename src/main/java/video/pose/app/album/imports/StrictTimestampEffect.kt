package video.pose.app.album.imports

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.TimestampAdjustment

/** Keeps frame timestamps strictly increasing: a frame not after the one before it moves to 1 µs after it. */
internal class StrictTimestampEffect : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        var lastUs = Long.MIN_VALUE
        val map = TimestampAdjustment.TimestampMap { inputUs, output ->
            lastUs = if (lastUs == Long.MIN_VALUE) inputUs else maxOf(inputUs, lastUs + 1)
            output.onTimestamp(lastUs)
        }
        val speed = object : SpeedProvider {
            override fun getSpeed(timeUs: Long): Float = 1f
            override fun getNextSpeedChangeTimeUs(timeUs: Long): Long = C.TIME_UNSET
        }
        return TimestampAdjustment(map, speed).toGlShaderProgram(context, useHdr)
    }
}
