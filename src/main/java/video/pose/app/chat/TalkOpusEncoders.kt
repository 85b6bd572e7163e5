package video.pose.app.chat

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

object TalkOpusEncoders {
    /**
     * Name of an Opus encoder that accepts the exact format of the wide
     * profile, not merely the mime type. Prefers
     * `c2.android.opus.encoder`, otherwise the first match. Returns null
     * below Android Q, when nothing fits, or when probing fails.
     */
    fun discover(sdk: Int = Build.VERSION.SDK_INT): String? {
        // Opus encoding is not probed below Q; any exception while building the format or listing
        // codecs yields null.
        if (sdk < Build.VERSION_CODES.Q) return null
        return runCatching {
            val format = MediaCodecOpusEncoder.format(TalkProfile.WIDE)
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filter { it.isEncoder && it.supportsOpus(format) }
                .map { it.name }
                // The preferred encoder if present, otherwise whatever is there.
                .let { names ->
                    names.firstOrNull { it == "c2.android.opus.encoder" }
                        ?: names.firstOrNull()
                }
        }.getOrNull()
    }

    /**
     * The inner runCatching counts a codec whose capability query throws as unsupported, so one
     * bad codec cannot abort the whole probe.
     */
    private fun MediaCodecInfo.supportsOpus(format: MediaFormat): Boolean =
        "audio/opus".let { opus ->
            supportedTypes.any { it.equals(opus, ignoreCase = true) }
        } &&
            runCatching { getCapabilitiesForType("audio/opus").isFormatSupported(format) }
                .getOrDefault(false)
}
