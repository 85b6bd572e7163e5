/*
 * Guards the camera with a single-slot reservation under one lock. tryAcquire issues a lease with
 * a fresh generation, and invalidate makes isCurrent false while the slot stays held.
 * confirmedRelease frees the slot only for the owning lease and a receipt built for it whose kind
 * matches its use.
 */
package video.pose.app.camera

/**
 * One exclusive local reservation for the camera.
 *
 * Stopping a use invalidates its lease, but does not free this slot.  The slot
 * clears only after a release reports the exact lease and a receipt kind that
 * matches the lease's use.
 */
internal class CameraUseReservations {
    enum class Use { SCANNER, PROBE, CAPTURE, FACE }

    class Lease(val use: Use, val generation: Long)

    /**
     * The private constructor limits receipts to the factory functions, each binding one kind to
     * one lease, and faceClosed can be called only inside the module.
     */
    class ReleaseReceipt private constructor(
        internal val lease: Lease,
        val kind: Kind,
    ) {
        enum class Kind {
            NEVER_STARTED,
            SCANNER_MANAGER_EMPTY,
            PROBE_SETTLED,
            CAPTURE_RETIRED,
            FACE_CLOSED,
        }

        companion object {
            fun neverStarted(lease: Lease): ReleaseReceipt = ReleaseReceipt(lease, Kind.NEVER_STARTED)
            fun scannerManagerEmpty(lease: Lease): ReleaseReceipt = ReleaseReceipt(lease, Kind.SCANNER_MANAGER_EMPTY)
            fun probeSettled(lease: Lease): ReleaseReceipt = ReleaseReceipt(lease, Kind.PROBE_SETTLED)
            fun captureRetired(lease: Lease): ReleaseReceipt = ReleaseReceipt(lease, Kind.CAPTURE_RETIRED)
            internal fun faceClosed(lease: Lease): ReleaseReceipt = ReleaseReceipt(lease, Kind.FACE_CLOSED)
        }
    }

    enum class State { AVAILABLE, BUSY, RETIRING }
    data class Snapshot(val state: State, val use: Use?, val generation: Long?)

    private val lock = Any()
    private var generation: Long = 0L
    private var owned: Lease? = null
    private var retainedOwner: Any? = null
    private var invalidated: Boolean = false

    fun tryAcquire(use: Use): Lease? = synchronized(lock) {
        // Stopping at Long.MAX_VALUE keeps the counter from overflowing, so each lease gets a
        // larger number than the last; for example, after generation 3 the next lease is 4.
        if (owned != null || generation == Long.MAX_VALUE) return null
        generation += 1L
        invalidated = false
        Lease(use, generation).also { owned = it }
    }

    internal fun retainOwner(lease: Lease, owner: Any): Boolean = synchronized(lock) {
        // Succeeds at most once per live lease and fails for a stale lease, an invalidated lease
        // or one that already has an owner.
        if (owned != lease || invalidated || retainedOwner != null) return false
        retainedOwner = owner
        true
    }

    fun isCurrent(lease: Lease): Boolean = synchronized(lock) {
        owned == lease && !invalidated
    }

    fun invalidate(lease: Lease): Boolean = synchronized(lock) {
        if (owned != lease) return false
        invalidated = true
        true
    }

    fun confirmedRelease(lease: Lease, receipt: ReleaseReceipt): Boolean = synchronized(lock) {
        // Lease is not a data class, so matching uses identity: a new Lease with the same use and
        // generation does not match.
        if (owned != lease || receipt.lease != lease) return false
        val allowed = when (receipt.kind) {
            // NEVER_STARTED frees any use, and every other kind frees only its own use; for
            // example, PROBE_SETTLED on a CAPTURE lease returns false and keeps the slot.
            ReleaseReceipt.Kind.NEVER_STARTED -> true
            ReleaseReceipt.Kind.SCANNER_MANAGER_EMPTY -> lease.use == Use.SCANNER
            ReleaseReceipt.Kind.PROBE_SETTLED -> lease.use == Use.PROBE
            ReleaseReceipt.Kind.CAPTURE_RETIRED -> lease.use == Use.CAPTURE
            ReleaseReceipt.Kind.FACE_CLOSED -> lease.use == Use.FACE
        }
        if (!allowed) return false
        owned = null
        retainedOwner = null
        invalidated = false
        true
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        val current = owned
        Snapshot(
            when {
                current == null -> State.AVAILABLE
                // An invalidated lease shows as RETIRING until its release is confirmed.
                invalidated -> State.RETIRING
                else -> State.BUSY
            },
            current?.use,
            current?.generation,
        )
    }
}
