package video.pose.app.album.imports

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File

/**
 * Решение «это видео можно отдать без перекодирования?».
 */
object ImportRemux {
    /** Гоп-потолок (<=8 МБ), иначе не «можно копировать». */
    const val MAX_GOP_BYTES = 8L * 1024 * 1024

    /** Потолок битрейта видео для копирования без перекодирования. */
    const val MAX_VIDEO_BPS = 8_000_000L

    /** Допуск на звук сверх потолка видео. */
    private const val SOUND_ALLOWANCE_BPS = 320_000L

    /** Звук, как его прочитали из исходника. */
    class Sound(val mime: String, val sampleRate: Int, val channels: Int)

    /**
     * Видео обязано быть ровно плановым повторением: ни даунскейла, ни сменённого fps.
     * Без аудио-трека годится только план с выключенным звуком.
     */
    fun eligible(probe: ImportProbe, plan: ImportPlan, sound: Sound?, quality: ImportQuality = ImportQuality.COMPRESS): Boolean {
        if (probe.media != ImportMedia.VIDEO || plan.media != ImportMedia.VIDEO) return false
        if (probe.videoCodecMime != MediaFormat.MIMETYPE_VIDEO_AVC) return false
        if (probe.hdr || probe.tenBit || probe.drm) return false
        if (plan.width != probe.width || plan.height != probe.height || plan.fps != probe.fps) return false
        /**
         * A zero or negative duration or size is rejected, so the rate below is always computed
         * from positive values.
         */
        if (probe.durationUs <= 0 || probe.sizeBytes <= 0) return false
        /**
         * Whole-file rate in bits per second, audio included: 100 MiB over 60 s is about 13.98
         * Mbps, above the 8.32 Mbps limit.
         */
        if (quality == ImportQuality.COMPRESS &&
            probe.sizeBytes.toDouble() * 8 * 1_000_000 / probe.durationUs > MAX_VIDEO_BPS + SOUND_ALLOWANCE_BPS
        ) return false

        /**
         * With no audio track, a copy matches the plan only if the plan has sound off.
         */
        if (probe.audioTrackCount == 0) return !plan.audioEnabled
        /**
         * The source has an audio track, but it has no usable decoder here or the plan drops the
         * sound.
         */
        if (sound == null || !plan.audioEnabled) return false
        return sound.mime == MediaFormat.MIMETYPE_AUDIO_AAC &&
            sound.sampleRate == 48_000 &&
            sound.channels in 1..2
    }

    /**
     * Звуковой трек исходника в нормализованных полях, или null если трека нет.
     * Фильтр по декодеру тот же что у [ImportTrackSelect.pick]: трек без декодера не
     * считается «источником звука».
     */
    fun soundOf(file: File): Sound? = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            val index = ImportTrackSelect.pick(formats, ImportTrackSelect::decoderExists).audio ?: return null
            formats[index].let {
                // Missing keys become "" or 0, which then fail the checks in eligible.
                Sound(
                    it.getString(MediaFormat.KEY_MIME) ?: "",
                    if (it.containsKey(MediaFormat.KEY_SAMPLE_RATE)) it.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0,
                    if (it.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) it.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0,
                )
            }
        } finally {
            // Released on every path; runCatching turns any extractor exception into null.
            extractor.release()
        }
    }.getOrNull()

    /** Проверяет сэмплы по ходу remux и бросает причину отказа при первом же нарушении. */
    class Guard {
        private var first = true
        private var lastPtsUs = Long.MIN_VALUE
        private var gopBytes = 0L

        fun video(ptsUs: Long, sync: Boolean, size: Int) {
            if (first && !sync) throw NotCopyable("first_not_sync")
            first = false
            // PTS must strictly increase, so a repeated PTS fails too; MIN_VALUE lets the first
            // sample pass.
            if (ptsUs <= lastPtsUs) throw NotCopyable("pts_order")
            lastPtsUs = ptsUs
            // Counts bytes from the latest keyframe, inclusive: a 6 MiB keyframe plus 3 MiB of
            // following samples exceeds 8 MiB.
            if (sync) gopBytes = 0
            gopBytes += size
            if (gopBytes > MAX_GOP_BYTES) throw NotCopyable("gop_too_large")
        }
    }

    /** Причина отказа в копировании — короткий код. */
    class NotCopyable(val why: String) : Exception(why)
}
