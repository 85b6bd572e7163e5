package video.pose.core.media

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Collections

import kotlin.text.Charsets

internal fun requireFact(condition: Boolean, reason: AudioEvidenceReason) {
    if (!condition) throw Rejected(reason)
}

// Lowercase hex SHA-256 digest.
internal fun hash(value: String) = value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Length counts UTF-16 chars, not bytes; an unpaired surrogate fails UTF-8 encoding, so the id is
 * rejected.
 */
internal fun id(value: String) = value.isNotBlank() && value.length <= 128 &&
    try {
        Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
        true
    } catch (e: CharacterCodingException) {
        false
    }

internal fun validAsset(asset: AudioSourceAsset) = id(asset.assetId) && hash(asset.sha256) && asset.sizeBytes > 0

private fun AudioCaptureId.fields() = listOf(cameraId, streamId, executionId.toString(),
    bootId, physicalEpoch, codecEpoch)

private fun AudioSourceAsset.fields() = listOf(assetId, sha256, sizeBytes.toString())
/**
 * Copying first means later changes to the caller's collection do not show through the read-only
 * view.
 */
internal fun <T> immutable(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

/**
 * Only the Part and Decode lists are frozen; other facts are returned as they are.
 */
internal fun freezeFact(fact: AudioSourceFact): AudioSourceFact = when (fact) {
    is AudioSourceFact.Part -> fact.copy(binding = fact.binding.copy(orderedAuRefs =
        immutable(fact.binding.orderedAuRefs)))
    is AudioSourceFact.Decode -> fact.copy(summary = fact.summary.copy(decodedFramesPerAu =
        immutable(fact.summary.decodedFramesPerAu)))
    else -> fact
}
