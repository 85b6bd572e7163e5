package video.pose.app.media

/**
 * Emits `AV_SYNC_DIAG …` lines capturing the video PTS basis and the audio
 * track's PTS inputs, so the offset between the two can be read off directly.
 *
 * Pure decision + formatting — Android-free.
 *
 * Emission points:
 * - once the first video frame has arrived (and, when sound is expected,
 *   audio has arrived or a short wait has passed);
 * - every 10s afterwards;
 * - at the end of the recording.
 */
class AvSyncDiagnostic(
    /** Session token, printed on every line. */
    private val token: Long,
    /** Whether sound is expected; off-mode lines drop the audio side. */
    private val soundExpected: Boolean,
) {
    /** Audio state, updated on each output. */
    private var audioPtsNs: Long? = null
    private var audioOutNs: Long = 0L
    private var audioSamples: Long = 0L

    /** Video state, updated on each output. */
    private var videoPtsNs: Long? = null
    private var videoOutNs: Long = 0L
    private var videoSamples: Long = 0L
    private var firstVideoNs: Long? = null
    private var lastLineNs: Long = 0L

    /** Name of the time base that stamps [videoOutNs]; set by the caller. */
    var videoClock: String = "unknown"

    /**
     * Flips once and stays set, so the start line is emitted at most once.
     */
    private var started = false

    /**
     * Record the latest video output; returns a log line when an emission
     * point has been reached and the caller should log it.
     */
    fun onVideo(
    recordedUs: Long,
    outputNs: Long,
    nowNs: Long,
    audio: AudioClockSnapshot?,
): String? { videoPtsNs = recordedUs * 1_000L; videoOutNs = outputNs; videoSamples++; if (firstVideoNs == null) firstVideoNs = nowNs; return due(nowNs, audio) }

/**
 * Audio outputs never set firstVideoNs, so audio alone cannot trigger the start line.
 */
fun onAudio(
    ptsUs: Long,
    outputNs: Long,
    nowNs: Long,
    audio: AudioClockSnapshot?,
): String? { audioPtsNs = ptsUs * 1_000L; audioOutNs = outputNs; audioSamples++; return due(nowNs, audio) }

    /**
     * Emit a final line on stop so the last partial window is
     * always reported.
     */
    fun end(nowNs: Long, audio: AudioClockSnapshot?): String? { if (videoPtsNs == null) return null; return line("end", nowNs, audio) }

    /**
     * Nothing is emitted before the first video frame. When sound is expected, the start line
     * waits for audio for at most START_WAIT_NS after that frame. Later lines come at least
     * PERIOD_NS after the previous one.
     */
    private fun due(nowNs: Long, audio: AudioClockSnapshot?): String? { val first = firstVideoNs ?: return null; if (!started) { if (soundExpected && audioPtsNs == null && nowNs - first < START_WAIT_NS) return null; started = true; lastLineNs = nowNs; return line("start", nowNs, audio) }; if (nowNs - lastLineNs < PERIOD_NS) return null; lastLineNs = nowNs; return line("periodic", nowNs, audio) }

    /**
     * avLatestPtsDeltaNs is video minus audio PTS, so a positive value means the video track is
     * ahead. audioOutNs prints "none" until an audio PTS exists, because its default of zero would
     * be misleading.
     */
    private fun line(
    at: String,
    nowNs: Long,
    a: AudioClockSnapshot?,
): String { val sound = if (!soundExpected) "audio=off" else "audio=on audioPtsNs=${audioPtsNs ?: "none"} audioOutNs=${if (audioPtsNs == null) "none" else audioOutNs} audioSamples=$audioSamples audioAnchor=${a?.anchor ?: "none"} audioAnchorNs=${a?.anchorElapsedNs ?: "na"} audioFrames=${a?.framesWritten ?: "na"} audioRate=${a?.sampleRate ?: "na"} audioQueuedPtsNs=${a?.let { it.lastQueuedPtsUs * 1_000L } ?: "na"} audioTsFrame=${a?.tsFramePosition ?: "na"} audioTsBootNs=${a?.tsBootNs ?: "na"} audioTsPtsNs=${a?.tsRecordedPtsNs ?: "na"} audioPtsMinusBootNs=${a?.ptsMinusBootNs ?: "na"} audioTsAgeNs=${a?.let { nowNs - it.takenElapsedNs } ?: "na"} audioPtsSource=audiorecord_boottime_anchor_plus_frame_count expectedOffsetNs=0 avLatestPtsDeltaNs=${if (audioPtsNs == null || videoPtsNs == null) "na" else videoPtsNs!! - audioPtsNs!!}"; return "$PREFIX token=$token at=$at clock=elapsedRealtime nowNs=$nowNs videoClock=$videoClock videoPtsNs=${videoPtsNs ?: "none"} videoOutNs=$videoOutNs videoSamples=$videoSamples $sound" }

    companion object {
        const val PREFIX = "AV_SYNC_DIAG"
        const val AUDIO_PTS_SOURCE = "audiorecord_boottime_anchor_plus_frame_count"
        const val START_WAIT_NS = 2_000_000_000L

        const val PERIOD_NS = 10_000_000_000L
    }
}
