package video.pose.core.album

/**
 * The rider-album repository: keeps the signed-in identity's pairings and manifest checks and
 * projects them into the held album windows.
 */
class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val pairing: AlbumPairingPort,
    private val store: RiderAlbumStore,
) {
    /** Loads the manifest answer for one check token. */
    fun interface ManifestPort {
        suspend fun load(token: ManifestCheckToken): ManifestOutcome
    }

    /** The shareable part of an album version. */
    data class AlbumIntent(
        val trackUrl: String?,
        val sketchliftId: String?,
        val trackIds: List<String>,
        val membershipToken: String?,
    )

    /** One camera's current pairing as projected to the album. */
    data class ProjectedShare(
        val roomCode: String,
        val alias: String?,
        val pairingId: String,
        val generation: Long,
        val exchangeId: Long,
        val track: AlbumIntent?,
    )

    /** What one held window presents. */
    data class AlbumRead(
        val identity: String?,
        val self: String?,
        val token: String?,
        val cameras: List<AlbumCamera>,
        val access: AlbumMemberAccess,
        val sync: AlbumSyncStatus,
    )

    /** The only write authority a pairing holds on the shared album. */
    enum class AlbumMemberAccess { NO_ACTIVE_SHARE, CONTRIBUTE_ONLY }

    /** A camera in the held window. */
    data class AlbumCamera(
        val roomCode: String,
        val pairingId: String,
        val generation: Long,
        val exchangeId: Long,
        val alias: String?,
        val contributed: Boolean,
        val entries: List<AlbumEntry>,
        val entriesFresh: Boolean,
        val selectedTrackPresent: Boolean,
        val contributionPresent: Boolean,
    )

    /**
     * Manifests and entries are replaced in place when a check is recorded; the other fields stay
     * fixed.
     */
    private class Held(
        val id: String,
        val generation: Long,
        val access: AlbumMemberAccess,
        val sync: AlbumSyncStatus,
        val keys: Set<RiderContributionKey>,
        val names: Map<RiderContributionKey, String>,
        var manifests: Map<RiderContributionKey, ManifestCheck>,
        var entries: Map<RiderContributionKey, List<AlbumEntry>?>,
    )

    private class Mark(val generation: Long, val current: Boolean)

    private var self: String? = null
    private var loaded = false
    private var window: AlbumWindow? = null

    private var pairings: Map<String, LocalPairing?>? = null

    private var held: Held? = null
    private var heldUnresolved: Held? = null
    private var storageFailed = false
    private val checked = LinkedHashMap<RiderContributionKey, Mark>()

    private var applied = 0L
    private var epoch = 0L

    private suspend fun applied(
        token: ManifestCheckToken,
        outcome: ManifestOutcome,
        key: RiderContributionKey,
        denial: Boolean,
        out: Out?,
        adopted: Long,
    ): ManifestCheckResult {
        val installed = identity.installed()
        // Compared before adopt runs, so the test sees the identity held before this answer
        // arrived.
        val moved = installed != self || !loaded
        adopt(installed)
        if (moved) publish()
        // A denial flushes the token owner's state and reprojects.
        if (denial) {
            flush(token.self)
            project()
        }
        // The check is no longer outstanding or another adoption happened meanwhile: report
        // whether the answer still belongs to the installed identity.
        if (out == null || epoch != adopted) {
            // The outcome is dropped here; nothing is stored or marked.
            return if (token.self != self) {
                ManifestCheckResult.IDENTITY_CHANGED
            } else {
                ManifestCheckResult.UNKNOWN_TOKEN
            }
        }
        val me = token.self

        val summary: ManifestSummary?
        val refusal: ManifestRefusal?
        when (outcome) {
            // Returns before the pairing lookup and the store, so no check is recorded.
            ManifestOutcome.NoAnswer -> {
                project()
                return ManifestCheckResult.NOTHING_LEARNED
            }
            is ManifestOutcome.Served -> {
                summary = outcome.summary
                refusal = null
            }
            is ManifestOutcome.Refused -> {
                summary = null
                refusal = outcome.refusal
            }
        }

        // The token's pairing must still be in force for its exchange.
        val now = pairing.pairings(me)
        val local = now?.get(token.cameraId)
        val live = inForce(local, token.exchangeId)
        // Cached even when the lookup returns null.
        pairings = now
        // Only a served summary under a pairing still in force affirms the camera's fence.
        if (summary != null && live) {
            note(
                me,
                CameraAccessFence(token.cameraId).affirmed(
                    token.generation,
                    token.exchangeId,
                ),
            )
            project()
        }
        flush(me)

        // A stored check of the same or a newer generation wins.
        val stored = store.manifests(me, listOf(key))[key]
        // Read before the store lookup and write, so a mark from a newer generation, or an
        // outstanding check flagged as superseded, still counts as later.
        val later = out.superseded || checked[key]?.let { it.generation > token.generation } == true
        // Equal generations also win, so a repeated answer for the same generation never
        // overwrites what is stored.
        if (stored != null && stored.generation >= token.generation) {
            storageFailed = false
            project()
            return ManifestCheckResult.SUPERSEDED
        }

        val check = ManifestCheck(summary, refusal, token.generation, token.exchangeId, Freshness.FRESH)
        store.putManifest(me, key, check)
        // Both held windows are patched in place, and only those that hold the key.
        for (windowHeld in listOfNotNull(held, heldUnresolved)) {
            if (key in windowHeld.keys) windowHeld.manifests = windowHeld.manifests + (key to check)
        }
        // A later answer leaves the newer mark in place but is still stored and copied into the
        // windows.
        if (!later) mark(key, Mark(token.generation, true))
        // A newer mark or a pairing no longer in force records the check as not current.
        val result = if (!live || later) {
            ManifestCheckResult.RECORDED_NOT_CURRENT
        } else {
            ManifestCheckResult.RECORDED
        }
        // Reached only after putManifest returns.
        storageFailed = false
        project()
        return result
    }

    // Keeps at most 512 marks, evicting the oldest.
    private fun mark(key: RiderContributionKey, mark: Mark) {
        checked.remove(key)
        checked[key] = mark
        // Remove-then-put moves the key to the end of the insertion order, so the first key is the
        // one marked least recently. The 513th distinct key evicts it.
        while (checked.size > 512) checked.remove(checked.keys.first())
    }

    /**
     * Marks the key as not current, unless a newer generation already holds its mark.
     */
    private fun unconfirmed(key: RiderContributionKey, generation: Long) {
        // Only a strictly newer generation keeps its mark; an equal generation is overwritten with
        // a not-current mark.
        if (checked[key]?.let { it.generation > generation } != true) mark(key, Mark(generation, false))
    }

    private class Out(val token: ManifestCheckToken, var superseded: Boolean = false)

    companion object
}
