package video.pose.app.control

import androidx.room.withTransaction
import java.util.concurrent.ConcurrentHashMap
import video.pose.app.interval.PoseV2Database
import video.pose.core.control.AcceptedRunKey
import video.pose.core.control.AuthoritySource
import video.pose.core.control.CameraAdmissionLimits
import video.pose.core.control.CameraOperation
import video.pose.core.control.CameraResolution
import video.pose.core.crypto.Crypto
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.AuthorizedIssuer
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraCommandAuthorizer
import video.pose.core.interval.CameraJournal
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CameraReceiptSigningJournal
import video.pose.core.interval.CameraSnapshot
import video.pose.core.interval.CloseSession
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RunKey
import video.pose.core.interval.RunPlan
import video.pose.core.interval.V2Json
import video.pose.core.interval.key
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64
import video.pose.core.util.toHex

/**
 * Camera-side admission for intervals that run on this device: authorizes
 * commands against the camera authority, charges the admission limits once per
 * command, fences accepted runs until they end, and records the authority row
 * of every run accepted from another issuer.
 */
internal class StageECamera(
    val cameraId: String,
    private val cameraKey: video.pose.core.crypto.P256KeyPair,
    val authority: CameraAuthority,
    private val db: PoseV2Database,
    val limits: CameraAdmissionLimits,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * The authority an offered run started under: a group begin carries the
     * resolved permit, a paired begin the allow-others epoch it was offered at.
     */
    internal sealed interface StartAuthority {
        data class Group(val permit: CameraResolution.Permit) : StartAuthority
        data class Paired(val epoch: Long) : StartAuthority
    }

    /** Offers not yet anchored at the execution phase, keyed by the begin key. */
    private val candidates = object : LinkedHashMap<IntervalCommandKey, StartAuthority>() {
        // Entries are kept in insertion order and the oldest is dropped past CHARGED_MEMORY (512).
        // A run whose offer is dropped before acceptance gets no fence.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<IntervalCommandKey, StartAuthority>?,
        ): Boolean = size > CHARGED_MEMORY
    }

    /** key ⇒ start authority of runs admitted & accepted here, pending terminal. */
    private val fences = ConcurrentHashMap<RunKey, StartAuthority>()

    /**
     * The issuer key each begin resolved to while it was authorized, keyed by the
     * begin key; the anchoring commit takes it from here.
     */
    internal val resolvedKeys = ConcurrentHashMap<IntervalCommandKey, String>()

    /** Command keys already charged against the limits, so a replay is not charged again. */
    private val charged = object : LinkedHashMap<IntervalCommandKey, Unit>() {
        // Past 512 keys the oldest is forgotten, and a replay of that command is charged again.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<IntervalCommandKey, Unit>?,
        ): Boolean = size > CHARGED_MEMORY
    }

    /**
     * The reason an interval may not start on this camera, or null when it may.
     */
    val startGate: (IntervalExecution) -> String? = gate@{ interval ->
        if (interval.plan.riderDeviceId == cameraId) {
            // The rider's own runs never need a fence.
            return@gate null // the rider is this device
        }
        when (val fence = fences[interval.key]) {
            null -> UNAVAILABLE // no offer-time grant anchors this run
            // A group run keeps going while its permit still resolves.
            is StartAuthority.Group ->
                if (authority.recheck(fence.permit) !is CameraResolution.Permit) REVOKED else null
            // A paired run stops when allow-others is off or was turned off
            // after the run was offered.
            is StartAuthority.Paired -> {
                val facts = authority.current()
                // The check is strictly greater than the epoch. A run offered at allowOff epoch 3
                // keeps going while the epoch stays 3 and is revoked once it reaches 4.
                if (!facts.allowOthersAsCamera ||
                    facts.revocations.allowOff > fence.epoch
                ) {
                    REVOKED
                } else {
                    null
                }
            }
        }
    }

    /**
     * Charges the issuer's request budget, and the session budget for an
     * [OpenSession], once per command key. False when a budget refuses.
     */
    internal fun charge(command: IntervalCommand, issuer: String): Boolean {
        // The check and the insert happen under one lock, so concurrent deliveries of the same key
        // are charged at most once.
        synchronized(charged) {
            if (!charged.containsKey(command.key)) {
                if (!limits.request(issuer) ||
                    command is OpenSession && !limits.openSession(issuer, command.sessionId)
                ) {
                    return false
                }
                charged[command.key] = Unit
                return true
            }
        }
        // A key that was already charged passes without the limits being consulted again.
        return true
    }

    /** Fingerprint of a base64 SPKI, as the camera authority policy computes it. */
    internal fun fingerprint(spki: String) =
        video.pose.core.control.CameraAuthorityPolicy.fingerprint(spki)

    /**
     * The authorizer the interval executor consults: camera-bound begins and ends
     * resolve through their authority source, everything else through [legacy].
     */
    fun authorizer(legacy: CameraCommandAuthorizer): CameraCommandAuthorizer =
        object : CameraCommandAuthorizer {
            override suspend fun authorize(
                command: IntervalCommand,
                delivery: AuthenticatedDelivery,
            ): AuthorizedIssuer? {
                val issuer = when (command) {
                    is BeginInterval -> {
                        // A begin with no camera context, or none that targets this camera, goes
                        // to legacy.
                        val source = command.plan.cameraContext?.target(cameraId)?.source
                            ?: return legacy.authorize(command, delivery)
                        if (source == AuthoritySource.Self) return legacy.authorize(command, delivery)
                        // A source key that does not resolve refuses the begin.
                        val spki = sourceKey(source, command, delivery, legacy) ?: return null
                        if (source is AuthoritySource.Paired) {
                            // The allowOff epoch is taken at offer time, and the start gate
                            // compares later epochs against it.
                            offer(command, StartAuthority.Paired(authority.current().revocations.allowOff))
                        }
                        if (source is AuthoritySource.Group) {
                            // A group begin is offered under the permit its source key resolves to.
                            (command.plan.cameraContext?.let {
                                authority.resolve(it, command.issuerDeviceId, CameraOperation.ACCEPT_CONTROL, fingerprint(spki))
                            } as? CameraResolution.Permit)?.let { offer(command, StartAuthority.Group(it)) }
                        }
                        // acceptanceRow removes this entry when it builds the run's row.
                        resolvedKeys[command.key] = spki
                        AuthorizedIssuer(fromBase64(spki))
                    }
                    is EndInterval -> {
                        val source = command.plan.cameraContext?.target(cameraId)?.source
                            ?: return legacy.authorize(command, delivery)
                        endIssuer(command, source, command, delivery, legacy)
                    }
                    else -> legacy.authorize(command, delivery)
                } ?: return null
                // Only commands that authorized are charged. A refused command uses up no budget.
                return if (charge(command, command.issuerDeviceId)) issuer else null
            }
        }

    /** Records a begin's start authority until its run is accepted, unless the run is already fenced. */
    internal fun offer(command: BeginInterval, start: StartAuthority) {
        // A run that is already fenced records no new offer.
        if (fences.containsKey(command.plan.key)) return
        synchronized(candidates) {
            candidates[command.key] = start
        }
    }

    /**
     * The issuer key of a command under its authority source: a group source
     * resolves through current membership, a paired source through [legacy].
     * A self source resolves no key here.
     */
    internal suspend fun sourceKey(
        source: video.pose.core.control.AuthoritySource,
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        legacy: CameraCommandAuthorizer,
    ): String? = when (source) {
        is video.pose.core.control.AuthoritySource.Group ->
            authority.memberSpki(source.groupId, command.issuerDeviceId)
        is video.pose.core.control.AuthoritySource.Paired ->
            legacy.authorize(command, delivery)?.publicSpki?.let { toBase64(it) }
        video.pose.core.control.AuthoritySource.Self -> null
    }

    /**
     * The key accepted for this issuer's run, read from the in-memory authority
     * first and then from the persisted run authority row.
     */
    internal suspend fun acceptedKey(issuer: String, session: String, run: String): String? {
        authority.acceptedIssuerSpki(AcceptedRunKey(cameraId, issuer, session, run))?.let { return it }
        // The row is stored with this camera as both subject and source scope. A row whose issuer
        // differs from the asking issuer is ignored.
        return db.cameraAuthorityDao().runAuthority(cameraId, cameraId, session, run)
            ?.takeIf { it.issuerDeviceId == issuer }?.issuerPublicSpki
    }

    // The key the run was accepted under takes precedence, so an end still authorizes after the
    // issuer leaves the group. The current source key is used only when no accepted key is known.
    internal suspend fun endIssuer(
        command: EndInterval,
        source: video.pose.core.control.AuthoritySource,
        original: IntervalCommand,
        delivery: AuthenticatedDelivery,
        legacy: CameraCommandAuthorizer,
    ): AuthorizedIssuer? = acceptedKey(command.issuerDeviceId, command.sessionId, command.plan.key.runId)
        ?.let { AuthorizedIssuer(fromBase64(it)) }
        ?: sourceKey(source, original, delivery, legacy)?.let { AuthorizedIssuer(fromBase64(it)) }

    internal suspend fun closeIssuer(
        command: CloseSession,
        source: video.pose.core.control.AuthoritySource,
        delivery: AuthenticatedDelivery,
        legacy: CameraCommandAuthorizer,
    ): AuthorizedIssuer? {
        // The session slot is released only when the close's key resolves.
        val spki = sourceKey(source, command, delivery, legacy) ?: return null
        // The authorized close releases the issuer's session slot.
        limits.closeSession(command.issuerDeviceId, command.sessionId)
        return AuthorizedIssuer(fromBase64(spki))
    }

    /** Signs this camera's receipts and records the authority row of each
        run accepted from another issuer. */
    fun journal(inner: CameraJournal): CameraJournal =
        AcceptanceJournal(CameraReceiptSigningJournal(inner, cameraKey))

    /** The authority row of an accepted begin, or null when the begin names no
        authority source for this camera or its issuer key is unknown. */
    internal fun acceptanceRow(record: CommandRecord): CameraRunAuthorityRow? {
        val begin = record.command as BeginInterval
        val context = begin.plan.cameraContext ?: return null
        val target = context.target(cameraId) ?: return null
        val source = target.source ?: return null
        // The key resolved at authorization is used once. When it is gone, the accepted key the
        // authority holds is used instead.
        val key = resolvedKeys.remove(begin.key)
            ?: authority.acceptedIssuerSpki(
                AcceptedRunKey(cameraId, begin.issuerDeviceId, begin.sessionId, begin.runId),
            )
            ?: return null
        // A paired source leaves the group id and generation null.
        val group = source as? AuthoritySource.Group
        return CameraRunAuthorityRow(
            owner = cameraId,
            cameraId = cameraId,
            sessionId = begin.sessionId,
            runId = begin.runId,
            issuerDeviceId = begin.issuerDeviceId,
            sourceJson = video.pose.core.control.CameraAuthorityPolicy.canonicalSource(source),
            groupId = group?.groupId,
            generation = group?.generation,
            contextJson = context.canonical(),
            issuerPublicSpki = key,
            issuerKeyFingerprint = fingerprint(key),
            planDigest = digest(planCanonical(begin.plan)),
            beginCommandId = begin.commandId,
            beginDigest = digest(checkNotNull(record.issuerProof).canonicalCommand),
            acceptanceReceipt = V2Json.strict.encodeToString(CommandRecord.serializer(), record),
            acceptedAtMs = clock(),
            issuerName = null,
            groupName = null,
        )
    }

    private fun planCanonical(plan: RunPlan) =
        video.pose.core.interval.CameraReceipts.canonicalCameraRecord(
            V2Json.strict.encodeToJsonElement(RunPlan.serializer(), plan),
        )

    /** Hex SHA-256 of the UTF-8 text. */
    private fun digest(text: String) = Crypto.sha256(text.encodeToByteArray()).toHex()

    /** The rider's time-mapping authority when the rider has exactly one member key. */
    fun timeAuthority(rider: String): video.pose.core.interval.TimeMappingPeerAuthority? {
        val facts = authority.current()
        // There is no time authority for this camera itself or before the authority facts are
        // ready.
        if (!facts.ready || rider == cameraId) return null
        // A rider with no member key, or with more than one, yields no authority.
        val key = authority.memberKeys(rider).singleOrNull() ?: return null
        return video.pose.core.interval.TimeMappingPeerAuthority(
            null, key,
        )
    }

    /** Offers the sample to the store only when it carries no exchange id and a member key of its source. */
    suspend fun commitTime(
        sample: video.pose.core.interval.TrustedTimeMapping,
        time: video.pose.core.interval.TimeMappingPeerAuthority,
        store: video.pose.app.interval.RoomTrustedTimeMappingStore,
    ): Boolean = time.exchangeId == null &&
        time.issuerPublicKeyBase64 in authority.memberKeys(sample.sourceDeviceId) &&
        store.offer(sample)

    /** Group members with a known key, other than this camera, while allow-others is on. */
    fun timePeers(): Set<String> {
        val facts = authority.current()
        // No peers are returned until the facts are ready, and none while allow-others is off.
        if (!facts.ready || !facts.allowOthersAsCamera) return emptySet()
        return facts.groups.values.flatMapTo(HashSet()) { roster ->
            roster.members.filterValues { it.publicSpki != null }.keys
        } - cameraId
    }

    /** Whether other devices may use this device as their camera. */
    fun previewAllowed() = authority.current().allowOthersAsCamera

    // The check throws IllegalArgumentException during construction when the owner differs from
    // cameraId.
    init {
        // The authority must belong to this camera.
        require(authority.owner == cameraId) { "the authority is another identity's" }
    }

    /**
     * Journal wrapper that, in the same transaction as each update, stores the
     * authority rows of newly accepted begins, then fences their runs and
     * releases the fences of runs that ended.
     */
    internal inner class AcceptanceJournal(private val inner: CameraJournal) : CameraJournal {
        override suspend fun <T> update(block: (CameraSnapshot) -> Pair<CameraSnapshot, T>): T =
            record(null, block)

        override suspend fun <T> update(
            scope: CameraJournalScope,
            block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
        ): T = record(scope, block)

        internal suspend fun <T> record(
            scope: CameraJournalScope?,
            block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
        ): T {
            val accepted = ArrayList<IntervalCommandKey>()
            val ended = ArrayList<RunKey>()
            // The lists are cleared on every call, so if the journal runs the block more than
            // once, only the lists from its last run are used after the update.
            val wrapped: (CameraSnapshot) -> Pair<CameraSnapshot, T> = { before ->
                val result = block(before)
                accepted.clear()
                ended.clear()
                for ((key, record) in result.first.commands) {
                    val begin = record.command as? BeginInterval
                    if (begin == null ||
                        begin.issuerDeviceId == cameraId ||
                        !record.result.durable ||
                        record.result.disposition == CommandDisposition.REFUSED
                    ) {
                        continue
                    }
                    // Only begins that were not already durably accepted before this update.
                    val prior = before.commands[key]
                    // A begin that was already durably accepted and not refused before this update
                    // has a row already, so a replay inserts no second authority row.
                    if (prior != null &&
                        prior.result.disposition != CommandDisposition.REFUSED &&
                        prior.result.durable
                    ) {
                        continue
                    }
                    accepted.add(key)
                }
                for (interval in result.first.intervals.values) {
                    // Every run in a terminal status is listed, including runs that were already
                    // terminal. Removing a missing fence does nothing.
                    if (interval.status in TERMINAL) {
                        ended.add(interval.key)
                    }
                }
                result
            }
            val committed = ArrayList<CameraRunAuthorityRow>()
            // The authority rows commit in the same transaction as the journal update, so a
            // rolled-back update stores no row and a failed insert rolls the update back.
            val value = db.withTransaction {
                val result = if (scope == null) inner.update(wrapped) else inner.update(scope, wrapped)
                if (accepted.isNotEmpty()) {
                    // The rows are built from the snapshot after the update, so each row holds the
                    // command record as it was stored.
                    val snapshot = if (scope == null) inner.read() else inner.read(scope)
                    for (key in accepted) {
                        val row = snapshot.commands[key]?.let { acceptanceRow(it) } ?: continue
                        db.cameraAuthorityDao().insertRunAuthority(row)
                        committed.add(row)
                    }
                }
                result
            }
            // The in-memory authority and the fences change only after the transaction has
            // committed, so a failed update leaves both unchanged.
            for (row in committed) {
                authority.acceptedRunCommitted(row)
            }
            for (key in accepted) {
                // Only keys with a recorded offer become fences. An accepted key whose offer was
                // never recorded or was evicted gets no fence, and its run is refused as
                // unavailable at start.
                val start = synchronized(candidates) { candidates.remove(key) } ?: continue
                val runId = key.runId ?: continue
                // A run that is already fenced keeps the start authority it was first given.
                fences.putIfAbsent(RunKey(key.sessionId, runId), start)
            }
            // Ended runs are released after accepted runs are fenced. A run that is accepted and
            // ends in the same update is left without a fence.
            for (run in ended) {
                fences.remove(run)
            }
            return value
        }

        override suspend fun read(): CameraSnapshot = inner.read()

        override suspend fun read(scope: CameraJournalScope): CameraSnapshot = inner.read(scope)
    }

    companion object {
        /** Start refusal: the run's start authority was revoked. */
        const val REVOKED = "camera_authority_revoked"

        /** Start refusal: no start authority is known for the run. */
        const val UNAVAILABLE = "camera_authority_unavailable"

        // Capacity of the charged-command and candidate memories.
        private const val CHARGED_MEMORY = 512

        // Statuses that end a run and release its fence.
        private val TERMINAL = setOf(
            IntervalStatus.CANCELLED, IntervalStatus.ENDED, IntervalStatus.EXPIRED,
            IntervalStatus.INTERRUPTED, IntervalStatus.FAILED,
        )

        /** An authorizer for when camera authority is off: begins that name a
        camera context are refused, every other command goes to [legacy]. */
        fun disabled(legacy: CameraCommandAuthorizer): CameraCommandAuthorizer =
            object : CameraCommandAuthorizer {
                override suspend fun authorize(
                    command: IntervalCommand,
                    delivery: AuthenticatedDelivery,
                ): AuthorizedIssuer? = if (command is BeginInterval && command.plan.cameraContext != null) {
                    null
                } else {
                    legacy.authorize(command, delivery)
                }
            }
    }
}
