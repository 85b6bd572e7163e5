package video.pose.app.interval

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.interval.TimeMappingMath
import video.pose.core.interval.TimeMappingPeerAuthority
import video.pose.core.interval.TrustedTimeMapping
import video.pose.core.interval.TrustedTimeMappingStore
import video.pose.core.interval.TrustedTimeMappingWriter

/**
 * Durable store for trusted mappings between peer clocks and this camera's elapsed timeline.
 *
 * Policy: multiple mappings per (peer, cameraBoot) may coexist; [bound] reports the one with
 * the minimum uncertainty. A stored mapping is only replaced by a better sample.
 */
internal class RoomTrustedTimeMappingStore(
    private val db: PoseV2Database,
    private val driftPpm: Int = 100,
) : TrustedTimeMappingStore, TrustedTimeMappingWriter {
    private val dao get() = db.trustedTimeMappingDao()
    private val mutex = Mutex()
    /**
     * One entry per (source device, source boot, camera boot); bound() scans every source boot of
     * a device.
     */
    @Volatile private var cache: Map<MappingKey, TrustedTimeMapping> = emptyMap()
    @Volatile private var loaded = false

    init {
        // Drift is in parts per million, so 10_000 caps it at 1%.
        require(driftPpm in 0..10_000)
    }

    suspend fun load() = mutex.withLock {
        // Cleared first so isLoaded reads false until the database snapshot has replaced the
        // cache.
        loaded = false
        cache = dao.all().associate { row ->
            MappingKey(row.sourceDeviceId, row.sourceBootId, row.cameraBootId) to row.toMapping()
        }
        loaded = true
    }

    val isLoaded: Boolean get() = loaded

    override fun find(
        sourceDeviceId: String,
        sourceBootId: String,
        cameraBootId: String,
    ): TrustedTimeMapping? = cache[MappingKey(sourceDeviceId, sourceBootId, cameraBootId)]

    /** Strongest known bound on peer→camera uncertainty at [cameraElapsedMs]. */
    fun bound(sourceDeviceId: String, cameraBootId: String, cameraElapsedMs: Long): Long? =
        cache.values
            .filter { it.sourceDeviceId == sourceDeviceId && it.cameraBootId == cameraBootId }
            .minOfOrNull { TimeMappingMath.uncertaintyAt(it, cameraElapsedMs, driftPpm) }

    override suspend fun offer(sample: TrustedTimeMapping): Boolean = mutex.withLock {
        val accepted = persist(sample)
        if (accepted) cacheSample(sample)
        accepted
    }

    /**
     * Offers a mapping only if the transport peer recorded for its source device matches the
     * authorized exchange and issuer key. The peer check, the uncertainty comparison, and the
     * upsert occur inside one Room transaction.
     */
    suspend fun offerForPeer(
        sample: TrustedTimeMapping,
        authority: TimeMappingPeerAuthority,
    ): Boolean = mutex.withLock {
        val accepted = db.withTransaction {
            // A source device with no recorded transport peer is rejected outright.
            val transportPeer = db.trustedPeerDao().transportPeer(sample.sourceDeviceId) ?: return@withTransaction false
            if (transportPeer.exchangeId != authority.exchangeId ||
                transportPeer.peerPublicSpkiBase64 != authority.issuerPublicKeyBase64
            ) {
                return@withTransaction false
            }
            persist(sample)
        }
        // The cache changes only after the transaction returns, so a rejected or rolled-back write
        // never appears in it.
        if (accepted) cacheSample(sample)
        accepted
    }

    private suspend fun persist(sample: TrustedTimeMapping): Boolean {
        val key = MappingKey(sample.sourceDeviceId, sample.sourceBootId, sample.cameraBootId)
        val current = dao.find(key.sourceDeviceId, key.sourceBootId, key.cameraBootId)?.toMapping()
        // Compares against the stored row rather than the cache, so the decision holds even before
        // load() has run.
        if (!TimeMappingMath.better(sample, current, driftPpm)) return false
        dao.upsert(sample.toRow())
        return true
    }

    private fun cacheSample(sample: TrustedTimeMapping) {
        // Builds a new map instead of mutating in place, so lock-free readers of the volatile
        // field always see a complete snapshot; writers are serialized by the mutex.
        cache = cache + (MappingKey(sample.sourceDeviceId, sample.sourceBootId, sample.cameraBootId) to sample)
    }
}

/**
 * Field-for-field copy; keep in step with toRow so a stored mapping reads back unchanged.
 */
internal fun TrustedTimeMappingRow.toMapping(): TrustedTimeMapping =
    TrustedTimeMapping(
        sourceDeviceId = sourceDeviceId,
        sourceBootId = sourceBootId,
        cameraBootId = cameraBootId,
        cameraMinusSourceMs = cameraMinusSourceMs,
        uncertaintyMs = uncertaintyMs,
        measuredAtCameraElapsedMs = measuredAtCameraElapsedMs,
    )

/**
 * Inverse of toMapping; a new field must be added to both.
 */
internal fun TrustedTimeMapping.toRow(): TrustedTimeMappingRow =
    TrustedTimeMappingRow(
        sourceDeviceId = sourceDeviceId,
        sourceBootId = sourceBootId,
        cameraBootId = cameraBootId,
        cameraMinusSourceMs = cameraMinusSourceMs,
        uncertaintyMs = uncertaintyMs,
        measuredAtCameraElapsedMs = measuredAtCameraElapsedMs,
    )
