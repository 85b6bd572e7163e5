package video.pose.app.rider

import video.pose.app.pairing.ProductionPairingOwner

/**
 * The targets to sample: none while inactive; at home, every locally trusted paired
 * camera, sorted; otherwise only the selected camera, and only if it is trusted.
 */
internal class TrustedTargetSelector {
    suspend fun invoke(
        paired: Map<String, ProductionPairingOwner.PeerProgress>,
        target: String?,
        home: Boolean,
        active: Boolean,
    ): List<String> {
        // The set drops duplicate peers, so home lists each camera once.
        val trusted = paired.values.filter { it.locallyTrusted }.map { it.peer }.toSet()
        return when {
            // Inactive takes precedence over home, so nothing is sampled.
            !active -> emptyList()
            home -> trusted.sorted()
            // A null target is never in trusted, so this yields at most one id.
            target in trusted -> listOfNotNull(target)
            else -> emptyList()
        }
    }
}
