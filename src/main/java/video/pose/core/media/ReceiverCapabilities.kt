/*
 * Describes which playback catalog entries a receiver can decode. Its fields are checked on
 * construction, and `supports` then checks each entry. The companion builds the fingerprint as
 * SHA-256 hex of the build, app version, catalog version and catalog revision, joined by newlines.
 */
package video.pose.core.media

import kotlinx.serialization.Serializable
import video.pose.core.crypto.Crypto
import video.pose.core.util.toHex

@Serializable
data class ReceiverCapabilities(
    val catalogVersion: Int,
    val supported: List<String>,
    val aac: Boolean,
    val fingerprint: String,
) {
    init {
        require(catalogVersion >= 1 && supported.size <= MAX_ENTRIES)
        require(supported.all { it.length in 1..MAX_ID_CHARS && ID.matches(it) })
        // Ids must already be sorted and free of duplicates, so [b, a] or [a, a] throws.
        require(supported == supported.distinct().sorted())
        require(FINGERPRINT.matches(fingerprint))
    }

    /**
     * Only catalog version 1 matches, and audio entries also need aac.
     */
    fun supports(entryId: String, audio: Boolean): Boolean =
        catalogVersion == 1 && supported.contains(entryId) && (!audio || aac)

    companion object {
        const val MAX_ENTRIES = 32
        const val MAX_ID_CHARS = 48
        private val ID = Regex("[a-z0-9]+(?:[-/][a-z0-9]+)*")
        private val FINGERPRINT = Regex("[0-9a-f]{64}")

        /** SHA-256 hex of the build, app version, catalog version and catalog declaration revision. */
        fun fingerprint(buildFingerprint: String, appVersionCode: Long, catalogVersion: Int = 1): String =
            (buildFingerprint + "\n" + appVersionCode + "\n" + catalogVersion + "\n" +
                PlaybackCatalog.declarationRevision).encodeToByteArray()
                .let(Crypto::sha256).toHex()
    }
}
