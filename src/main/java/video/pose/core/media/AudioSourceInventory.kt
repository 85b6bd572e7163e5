/*
 * Pairs an init asset with ordered parts and hashes both, with a capture id, into one digest
 * string.
 */
package video.pose.core.media

data class AudioSourceInventory(
    val init: AudioSourceAsset,
    val orderedParts: List<AudioSourceAsset>,
) {
    fun digest(capture: AudioCaptureId): String {
        // More than 4096 parts throws IllegalArgumentException.
        require(orderedParts.size <= 4096)
        return AudioEvidenceHash.digest(buildList {
            add("audio-e1-inventory-v1")
            addAll(capture.fields())
            addAll(init.fields())
            // The count precedes the parts, so inventories with different part counts yield
            // different hash inputs.
            add(orderedParts.size.toString())
            orderedParts.forEach { addAll(it.fields()) }
        })
    }
}
