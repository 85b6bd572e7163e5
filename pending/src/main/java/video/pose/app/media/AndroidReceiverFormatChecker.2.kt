package video.pose.app.media

import video.pose.core.media.PlaybackCatalog
import video.pose.core.media.ReceiverCapabilities

/** Timeout passed to each [ReceiverFormatChecker.check] batch. */
internal const val MAX_REQUEST_MS = 5000L

/**
 * Builds the receiver's capability declaration by probing the catalog
 * entries in batches of three, plus AAC. Returns the declaration and
 * whether every verdict was a real answer: an UNKNOWN video verdict, or
 * an AAC verdict that is neither SUPPORTED nor UNSUPPORTED, marks the
 * result incomplete.
 */
suspend fun ReceiverFormatChecker.declare(
    buildFingerprint: String,
    appVersionCode: Long,
): Pair<ReceiverCapabilities, Boolean> {
    val supported = ArrayList<String>()
    var aac: DecoderVerdict? = null
    var complete = true
    // chunked(3) leaves a shorter last batch, so seven entries are probed as 3, 3 and 1.
    for (chunk in PlaybackCatalog.entries.chunked(3)) {
        val verdicts = this.check(
            chunk.map { e ->
                DecoderVideoQuery(e.probeCodecString, e.codec.mime, e.width, e.height, e.fps, e.maxBitrateBps)
            },
            // Ask about AAC only until a batch has answered it.
            if (aac == null) PlaybackCatalog.AAC else null,
            MAX_REQUEST_MS,
        )
        // A batch with no AAC answer leaves an earlier verdict in place.
        verdicts.aacVerdict?.let { aac = it }
        // zip stops at the shorter list, so an entry with no verdict is neither listed as
        // supported nor marks the result incomplete.
        chunk.zip(verdicts.videoVerdicts).forEach { (entry, verdict) ->
            if (verdict == DecoderVerdict.SUPPORTED) supported.add(entry.id)
            if (verdict == DecoderVerdict.UNKNOWN) complete = false
        }
    }
    // aac is still null here if no batch answered it or the catalog is empty.
    if (aac != DecoderVerdict.SUPPORTED && aac != DecoderVerdict.UNSUPPORTED) complete = false
    return ReceiverCapabilities(
        1,
        // Sorted so the order is deterministic between runs.
        supported.sorted(),
        aac == DecoderVerdict.SUPPORTED,
        ReceiverCapabilities.fingerprint(buildFingerprint, appVersionCode),
    ) to complete
}
