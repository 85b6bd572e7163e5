/*
 * Collects encoder output from a probe run and turns it into a pass/fail verdict. Each sample's
 * size and sync flag are recorded, but bytes are kept only for a window that opens at the first
 * sync frame. Callers set csdPresent and sawEos before calling result().
 */
package video.pose.app.media

import video.pose.core.media.EncodedSample
import video.pose.core.media.ProbeEncodeResult
import video.pose.core.media.ProbeSample

class ProbeAccumulator(private val keepBytesForUs: Long = 1_500_000) {
    val samples = ArrayList<ProbeSample>()
    val leading = ArrayList<EncodedSample>()
    var csdPresent = false
    var sawEos = false

    fun add(ptsUs: Long, sync: Boolean, bytes: ByteArray, outputNs: Long) {
        samples += ProbeSample(ptsUs, bytes.size, sync)
        val first = leading.firstOrNull()
        // Bytes are kept once a sync frame opens the window, and then for any sample within
        // keepBytesForUs of it. With a first sync frame at pts 0, a sample at 1,499,999 is kept
        // but one at 1,500,000 is not.
        if ((first == null && sync) ||
            (first != null && ptsUs - first.ptsElapsedUs < keepBytesForUs)
        ) {
            leading += EncodedSample(ptsUs, sync, bytes, outputNs)
        }
    }

    val syncFrames: Int get() = samples.count { it.sync }

    fun result(
        failure: String?,
        initOk: Boolean = false,
        packagedPartOk: Boolean = false,
        timescale: Long? = null,
    ): ProbeEncodeResult {
        // A failure passed in by the caller overrides every check. Otherwise the first failing
        // check, in this order, gives the reason, and null means ok.
        val reason = failure ?: when {
            samples.isEmpty() -> "no encoded samples"
            !samples.first().sync -> "first sample is not a sync frame"
            !csdPresent -> "no codec-specific data"
            !sawEos -> "end of stream not reached"
            else -> null
        }
        return ProbeEncodeResult(
            ok = reason == null,
            reason = reason,
            csdPresent = csdPresent,
            syncFrames = syncFrames,
            samples = samples.toList(),
            initOk = initOk,
            packagedPartOk = packagedPartOk,
            timescale = timescale,
        )
    }
}
