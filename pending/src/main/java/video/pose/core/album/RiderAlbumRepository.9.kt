package video.pose.core.album

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderAlbumRepository(
    private val store: RiderAlbumStore,
    private val pairing: AlbumPairingPort,
    private val identity: AlbumIdentityPort
) {
    // One passport, one holder.
    private val gate: Mutex = Mutex()
    private var self: String? = null
    private val outstanding: LinkedHashMap<Long, Out> = LinkedHashMap()
    private var pairings: Map<String, LocalPairing>? = null

    // An admitted manifest check, keyed in outstanding by its generation.
    private class Out(val token: ManifestCheckToken, var superseded: Boolean = false)

    // ---- the admission-token seam -----------------------------------------------
    /**
     * Admit or refuse a manifest check.
     *
     * Under the holder gate the installed identity is adopted, the holder, capacity
     * and pairing are checked, a generation is allocated and the check is recorded
     * as outstanding before the gate is released.
     */
    suspend fun beginManifestCheck(
        run: AlbumRunId,
        cameraId: String,
        exchangeId: String
    ): ManifestCheckAdmission = gate.withLock {
        fun refused(reason: ManifestCheckRefusal): ManifestCheckAdmission.Refused =
            ManifestCheckAdmission.Refused(reason)

        try {
            val installed = identity.installed()
            adopt(installed)
            val bound = self ?: return@withLock refused(ManifestCheckRefusal.NO_IDENTITY)
            if (bound != run.riderDeviceId) {
                return@withLock refused(ManifestCheckRefusal.NOT_THIS_IDENTITY)
            }
            // Counted before pairing is consulted: with 63 outstanding the check is admitted, with
            // 64 it is refused.
            if (outstanding.size >= 64) {
                return@withLock refused(ManifestCheckRefusal.AT_CAPACITY)
            }
            // A null map means pairings are not loaded, which is refused separately from an absent
            // camera entry, which inForce receives as null.
            val all = pairing.pairings(bound) ?: return@withLock refused(ManifestCheckRefusal.PAIRING_NOT_LOADED)
            if (!inForce(all[cameraId], exchangeId)) {
                return@withLock refused(ManifestCheckRefusal.EXCHANGE_NOT_IN_FORCE)
            }

            val generation = store.allocate(bound)
            val token = ManifestCheckToken(
                bound,
                run,
                cameraId,
                exchangeId,
                generation,
            )
            val scope = AlbumCheckScope.Manifest(run, cameraId)
            store.beginCheck(bound, token.generation, scope)
            // Recorded only after store.beginCheck returns, so a check the store never began is
            // never outstanding; a throw after allocate leaves that generation out of the map.
            outstanding[token.generation] = Out(token)
            ManifestCheckAdmission.Admitted(token)
        } catch (error: Exception) {
            failed(error)
            refused(ManifestCheckRefusal.STORAGE_FAILED)
        }
    }
}
