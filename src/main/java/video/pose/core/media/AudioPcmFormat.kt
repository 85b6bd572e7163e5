/*
 * Immutable description of a PCM layout: format id, sample rate, channel count and bytes per
 * sample.
 */
package video.pose.core.media

data class AudioPcmFormat(
    val formatId:String,
    val sampleRateHz:Int,
    val channels:Int,
    val bytesPerSample:Int,
)
