/*
 * Decides whether a camera operation between this device and a peer is allowed, using a snapshot
 * of authority facts, and converts the authority source kept on each camera target to and from
 * JSON. resolve checks readiness, the controller and camera roles, the global toggles, and then
 * the pairing or group roster keys for the target's source. A success is a Permit stamped with the
 * facts epoch. advance records a revocation epoch for each change between two fact snapshots, and
 * recheck compares a permit's epoch against those records before resolving again. newContext and
 * newPreviewContext pick one source per camera through choose and groupSource, and sourceJson and
 * parseSource move sources through JSON objects with exact key sets.
 */
package video.pose.core.control

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.core.crypto.CanonicalJson
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toHex
import kotlin.comparisons.compareValues
import kotlin.text.Regex

/** Pure camera authority policy and canonical source helpers. */
object CameraAuthorityPolicy {
    /**
     * 2^53 - 1, the largest integer a JSON double holds exactly; long() accepts values from
     * -MAX_SAFE up to this value.
     */
    const val MAX_SAFE = 9_007_199_254_740_991L
    const val MAX_TARGETS = 128

    /**
     * One to 512 characters drawn from ASCII letters, digits, underscore, dot, colon and hyphen;
     * the trailing hyphen in the class is literal.
     */
    private val id = Regex("^[A-Za-z0-9_.:-]{1,512}$")
    /**
     * Exactly 64 lowercase hex characters, the length of a 32-byte SHA-256 digest written as hex.
     */
    private val fp = Regex("^[a-f0-9]{64}$")

    fun validId(value: String): Boolean = id.matches(value)
    fun validFingerprint(value: String): Boolean = fp.matches(value)
    /**
     * Base64 decoding happens before hashing, so malformed input fails inside fromBase64 and no
     * fingerprint is returned.
     */
    fun fingerprint(spkiBase64: String): String = fingerprintDer(spkiBase64.fromBase64())
    fun fingerprintDer(spki: ByteArray): String = Crypto.sha256(spki).toHex()

    /**
     * Compares cameraId only, so two targets with the same camera id but different sources compare
     * as equal.
     */
    val targetOrder: Comparator<CameraTarget> = Comparator { a, b ->
        compareValues(a.cameraId, b.cameraId)
    }

    fun resolve(
        facts: AuthorityFacts,
        context: CameraContext,
        peer: String,
        operation: CameraOperation,
        authenticatedKeyFingerprint: String,
    ): CameraResolution {
        if (!facts.ready) return CameraResolution.Denied(CameraDenial.NOT_READY)
        // Outbound means this device controls the peer's camera; inbound means the peer controls
        // this device. Example: self "A", peer "B", outbound gives controller A and camera B;
        // inbound gives controller B and camera A.
        val controller = if (operation.outbound) facts.self else peer
        val camera = if (operation.outbound) peer else facts.self
        if (context.controllerDeviceId != controller) return CameraResolution.Denied(CameraDenial.NOT_PARTICIPANT)
        // The camera must be listed among the context's targets, otherwise the peer is treated as
        // outside the context.
        val target = context.target(camera) ?: return CameraResolution.Denied(CameraDenial.NOT_PARTICIPANT)

        when (target.source) {
            AuthoritySource.Self -> {
                // A Self source is valid only when the peer is this device, and it skips every
                // toggle and key check below.
                if (peer != facts.self) return CameraResolution.Denied(CameraDenial.NOT_PARTICIPANT)
                return resolvePermit(context, camera, peer, operation, target, authenticatedKeyFingerprint, facts)
            }
            else -> {
                // A paired or group source can never be used with this device as its own peer.
                if (peer == facts.self) return CameraResolution.Denied(CameraDenial.NOT_PARTICIPANT)
            }
        }

        if (operation == CameraOperation.SEND_CONTROL && !facts.controlOtherCameras) {
            return CameraResolution.Denied(CameraDenial.CONTROL_OFF)
        }
        if (!operation.outbound && !facts.allowOthersAsCamera) return CameraResolution.Denied(CameraDenial.ALLOW_OFF)
        // publishedCameraOk returns a nullable Boolean; only an explicit false denies, while null
        // passes.
        if (operation.outbound && facts.publishedCameraOk(camera) == false) {
            return CameraResolution.Denied(CameraDenial.CAMERA_OFF)
        }

        return when (val source = target.source) {
            // Self sources always return earlier, so this branch exists only to make the when
            // exhaustive.
            AuthoritySource.Self -> error("handled above")
            is AuthoritySource.Paired -> {
                val pairing = facts.pairings[peer]
                    ?: return CameraResolution.Denied(CameraDenial.NO_PAIRING)
                // The current pairing must be the same exchange that was recorded when the target
                // was built; a re-pairing with a new exchangeId is denied.
                if (pairing.exchangeId != source.exchangeId) {
                    return CameraResolution.Denied(CameraDenial.NO_PAIRING)
                }
                // The stored fingerprint is the camera side's key: the peer's key for outbound,
                // this device's own key for inbound. Separately, the authenticated key must equal
                // the paired peer's key in both directions.
                val cameraKey = if (operation.outbound) pairing.peerKeyFingerprint else facts.selfKeyFingerprint
                if (source.peerKeyFingerprint != cameraKey || authenticatedKeyFingerprint != pairing.peerKeyFingerprint) {
                    CameraResolution.Denied(CameraDenial.KEY_MISMATCH)
                } else {
                    resolvePermit(context, camera, peer, operation, target, authenticatedKeyFingerprint, facts)
                }
            }
            is AuthoritySource.Group -> {
                val roster = facts.groups[source.groupId]
                // A roster whose generation differs from the recorded one is treated as absent.
                if (roster == null || roster.generation != source.generation) {
                    return CameraResolution.Denied(CameraDenial.NO_ROSTER)
                }
                val issuer = roster.members[controller]
                val member = roster.members[camera]
                if (issuer == null || member == null) return CameraResolution.Denied(CameraDenial.NOT_MEMBER)
                // peerKey is the key of the remote party: the camera member when outbound, the
                // issuing controller when inbound. A member without a key denies.
                val peerKey = if (operation.outbound) member.keyFingerprint else issuer.keyFingerprint
                // All four must hold: issuer and camera keys still match the recorded source, this
                // device's roster key matches its own key, and the authenticated key is the remote
                // party's roster key.
                if (peerKey == null || issuer.keyFingerprint != source.issuerKeyFingerprint ||
                    member.keyFingerprint != source.cameraKeyFingerprint ||
                    roster.members.getValue(facts.self).keyFingerprint != facts.selfKeyFingerprint ||
                    authenticatedKeyFingerprint != peerKey
                ) {
                    CameraResolution.Denied(CameraDenial.KEY_MISMATCH)
                } else if (operation.outbound && !member.cameraOk) {
                    CameraResolution.Denied(CameraDenial.CAMERA_OFF)
                } else {
                    resolvePermit(context, camera, peer, operation, target, authenticatedKeyFingerprint, facts)
                }
            }
        }
    }

    /**
     * Builds the grant, stamped with the current epoch so recheck can tell later which revocations
     * came after it.
     */
    private fun resolvePermit(
        context: CameraContext,
        camera: String,
        peer: String,
        operation: CameraOperation,
        target: CameraTarget,
        authenticatedKeyFingerprint: String,
        facts: AuthorityFacts,
    ) = CameraResolution.Permit(
        context = context,
        cameraId = camera,
        peer = peer,
        operation = operation,
        source = target.source,
        authenticatedKeyFingerprint = authenticatedKeyFingerprint,
        epoch = facts.epoch,
    )

    /**
     * Within the same epoch the permit is returned as is. Otherwise revocations are checked first,
     * then resolve runs in full; on success the original permit keeps its original epoch, so later
     * rechecks still compare against the grant time.
     */
    fun recheck(facts: AuthorityFacts, permit: CameraResolution.Permit): CameraResolution {
        if (facts.epoch == permit.epoch) return permit
        revoked(facts, permit)?.let { return CameraResolution.Denied(it) }
        return resolve(facts, permit.context, permit.peer, permit.operation, permit.authenticatedKeyFingerprint).let {
            if (it is CameraResolution.Permit) permit else it
        }
    }

    /**
     * Returns the first denial whose revocation epoch is later than the permit's epoch, testing
     * toggles, then camera-off, then the source-specific records, or null if none apply.
     */
    private fun revoked(facts: AuthorityFacts, permit: CameraResolution.Permit): CameraDenial? {
        val source = permit.source
        // Self permits are never revoked by recorded epochs.
        if (source is AuthoritySource.Self) return null
        val r = facts.revocations
        if (!permit.operation.outbound && r.allowOff.after(permit)) return CameraDenial.ALLOW_OFF
        if (permit.operation == CameraOperation.SEND_CONTROL && r.controlOff.after(permit)) return CameraDenial.CONTROL_OFF
        if (permit.operation.outbound && r.cameraOff[permit.cameraId].after(permit)) return CameraDenial.CAMERA_OFF
        return when (source) {
            is AuthoritySource.Paired ->
                if (r.pairings[permit.peer].after(permit)) CameraDenial.REVOKED else null
            is AuthoritySource.Group -> {
                // Per-member revocations for this group; covers both the controller and the
                // camera.
                val members = r.members[source.groupId].orEmpty()
                if (r.groups[source.groupId].after(permit) ||
                    members[permit.context.controllerDeviceId].after(permit) ||
                    members[permit.cameraId].after(permit)
                ) CameraDenial.REVOKED else null
            }
            AuthoritySource.Self -> null
        }
    }

    /**
     * Null means never revoked. Example: permit epoch 4 with a revocation at 5 gives true; a
     * revocation at 4 gives false.
     */
    private fun Long?.after(permit: CameraResolution.Permit): Boolean = this != null && this > permit.epoch

    /**
     * The new epoch is one above the larger input epoch, for example 3 and 3 give 4. Revocation
     * maps are built from before's records plus this step's changes, and they replace whatever
     * revocations after carries.
     */
    fun advance(before: AuthorityFacts, after: AuthorityFacts): AuthorityFacts {
        val epoch = maxOf(before.epoch, after.epoch) + 1
        val groups = before.revocations.groups.toMutableMap()
        val members = before.revocations.members.toMutableMap()
        before.groups.forEach { (groupId, old) ->
            val now = after.groups[groupId]
            // A group that disappeared or changed generation is revoked as a whole instead of
            // member by member.
            if (now == null || now.generation != old.generation) {
                groups[groupId] = epoch
            } else {
                // A member counts as changed when it left the roster, lost its key or got a different key.
                old.members.filter { (id, oldMember) ->
                    val key = now.members[id]?.keyFingerprint
                    key == null || key != oldMember.keyFingerprint
                }.keys.takeIf { it.isNotEmpty() }?.let { changed ->
                    members[groupId] = members[groupId].orEmpty() + changed.associateWith { epoch }
                }
            }
        }
        // A pairing counts as changed when it is absent from after or unequal to the old one.
        // Pairings that exist only in after are not recorded.
        val pairingChanges = before.pairings.filter { (peer, was) -> after.pairings[peer] != was }.keys
            .associateWith { epoch }
        // Only devices that appear in some roster before or after are considered. One is recorded
        // when its published camera flag is now false but was not false before.
        val cameraChanges = (before.groups.values + after.groups.values)
            .flatMap { it.members.keys }
            .toSet()
            .filterTo(linkedSetOf()) {
                after.publishedCameraOk(it) == false && before.publishedCameraOk(it) != false
            }
            .associateWith { epoch }
        // The allow and control toggles record a new epoch only on a true-to-false change;
        // otherwise they keep the earlier epoch.
        return after.copy(
            epoch = epoch,
            revocations = Revocations(
                allowOff = if (before.allowOthersAsCamera && !after.allowOthersAsCamera) epoch else before.revocations.allowOff,
                controlOff = if (before.controlOtherCameras && !after.controlOtherCameras) epoch else before.revocations.controlOff,
                groups = groups,
                members = members,
                pairings = before.revocations.pairings + pairingChanges,
                cameraOff = before.revocations.cameraOff + cameraChanges,
            ),
        )
    }

    /**
     * Ends a run only when this device is the camera. The stored accepted key must equal both the
     * capability's claimed key and the key that actually authenticated.
     */
    fun resolveEnd(facts: AuthorityFacts, capability: AcceptedRunEnd, authenticatedKeyFingerprint: String): CameraResolution {
        if (!facts.ready) return CameraResolution.Denied(CameraDenial.NOT_READY)
        if (capability.cameraId != facts.self) return CameraResolution.Denied(CameraDenial.NOT_PARTICIPANT)
        val key = AcceptedRunKey(
            capability.cameraId,
            capability.issuerId,
            capability.sessionId,
            capability.runId,
        )
        val accepted = facts.acceptedRuns[key] ?: return CameraResolution.Denied(CameraDenial.NOT_ACCEPTED)
        return if (accepted == capability.acceptedKeyFingerprint && authenticatedKeyFingerprint == accepted) {
            CameraResolution.EndPermit(capability, facts.epoch)
        } else {
            CameraResolution.Denied(CameraDenial.KEY_MISMATCH)
        }
    }

    /**
     * Priority order: this device as Self, then refusal if the camera's published flag is false,
     * then an existing pairing, and only then the explicit group.
     */
    fun choose(facts: AuthorityFacts, explicitGroup: String?, camera: String): AuthoritySource? = when {
        camera == facts.self -> AuthoritySource.Self
        facts.publishedCameraOk(camera) == false -> null
        else -> facts.pairings[camera]?.let {
            AuthoritySource.Paired(it.exchangeId, it.peerKeyFingerprint)
        } ?: explicitGroup?.let { groupSource(facts, it, camera) }
    }

    /**
     * Requires this device in the roster with its own current key, and the camera in the roster
     * with a key and cameraOk. The issuer key recorded is this device's key.
     */
    fun groupSource(facts: AuthorityFacts, groupId: String, camera: String): AuthoritySource.Group? {
        val roster = facts.groups[groupId] ?: return null
        val issuer = roster.members[facts.self] ?: return null
        val member = roster.members[camera] ?: return null
        val cameraKey = member.keyFingerprint ?: return null
        if (camera == facts.self || !member.cameraOk || issuer.keyFingerprint != facts.selfKeyFingerprint) return null
        return AuthoritySource.Group(groupId, roster.generation, facts.selfKeyFingerprint, cameraKey)
    }

    fun newContext(
        facts: AuthorityFacts,
        sessionId: String,
        explicitGroup: String?,
        cameras: Collection<String>,
    ): NewContext {
        // When not ready, every requested camera is listed as refused, duplicates collapsed.
        if (!facts.ready) return NewContext.Refused(cameras.toSet())
        val refused = linkedSetOf<String>()
        // Duplicates are dropped, keeping the first occurrence, so each camera gets one target.
        val targets = cameras.distinct().mapNotNull { camera ->
            if (camera != facts.self && !facts.controlOtherCameras) {
                refused.add(camera)
                return@mapNotNull null
            }
            val source = choose(facts, explicitGroup, camera)
            if (source == null) {
                refused.add(camera)
                null
            } else {
                CameraTarget(camera, source)
            }
        }
        // All or nothing: one refused camera refuses the whole context, and an empty camera list
        // gives Refused with an empty set.
        if (refused.isNotEmpty() || targets.isEmpty()) return NewContext.Refused(refused)
        // The context records only the first Group target's group id and generation.
        val group = targets.mapNotNull { (it.source as? AuthoritySource.Group) }.firstOrNull()
        return NewContext.Ready(
            CameraContext(sessionId, facts.self, group?.groupId, group?.generation, targets),
            facts.epoch,
        )
    }

    fun newPreviewContext(
        facts: AuthorityFacts,
        sessionId: String,
        explicitGroup: String?,
        camera: String,
    ): NewContext {
        // A preview is never built for this device's own camera.
        if (!facts.ready || camera == facts.self) return NewContext.Refused(setOf(camera))
        val source = choose(facts, explicitGroup, camera) ?: return NewContext.Refused(setOf(camera))
        val group = source as? AuthoritySource.Group
        return NewContext.Ready(
            CameraContext(sessionId, facts.self, group?.groupId, group?.generation, listOf(CameraTarget(camera, source))),
            facts.epoch,
        )
    }

    /** True when [groupId] gives a current group authority for [device] as camera. */
    fun groupCameraEligible(facts: AuthorityFacts, groupId: String?, device: String): Boolean =
        groupId != null && groupSource(facts, groupId, device) != null

    /**
     * Self writes only "type"; the other kinds add exactly the fields parseSource later requires.
     */
    fun sourceJson(source: AuthoritySource): JsonObject = buildJsonObject {
        put("type", source.type)
        when (source) {
            AuthoritySource.Self -> Unit
            is AuthoritySource.Paired -> {
                put("exchangeId", source.exchangeId)
                put("peerKeyFingerprint", source.peerKeyFingerprint)
            }
            is AuthoritySource.Group -> {
                put("groupId", source.groupId)
                put("generation", source.generation)
                put("issuerKeyFingerprint", source.issuerKeyFingerprint)
                put("cameraKeyFingerprint", source.cameraKeyFingerprint)
            }
        }
    }

    /**
     * The canonical string is the CanonicalJson encoding of sourceJson's object, so equal sources
     * give equal strings.
     */
    fun canonicalSource(source: AuthoritySource): String = CanonicalJson.encode(sourceJson(source))

    /** Parses the exact source profile. Valid generation is an integer JSON number in [1, 2^53). */
    fun parseSource(element: JsonElement): AuthoritySource = when (((element as? JsonObject)?.get("type")
        as? JsonPrimitive)?.takeIf { it.isString }?.content) {
        "Self" -> {
            // Self must have no key besides "type".
            exact(element, "type")
            AuthoritySource.Self
        }
        "Paired" -> {
            val o = exact(element, "type", "exchangeId", "peerKeyFingerprint")
            AuthoritySource.Paired(string(o, "exchangeId"), string(o, "peerKeyFingerprint")).also {
                // Both values are validated after construction, so a malformed id or fingerprint
                // fails even when present and typed as a string.
                require(validId(it.exchangeId) && validFingerprint(it.peerKeyFingerprint)) { "invalid Paired source" }
            }
        }
        "Group" -> {
            val o = exact(element, "type", "groupId", "generation", "issuerKeyFingerprint", "cameraKeyFingerprint")
            AuthoritySource.Group(
                string(o, "groupId"),
                long(o, "generation"),
                string(o, "issuerKeyFingerprint"),
                string(o, "cameraKeyFingerprint"),
            ).also {
                // Generation must be at least 1, and long() already limits it to below 2^53.
                require(
                    validId(it.groupId) && it.generation in 1 until (1L shl 53) &&
                        validFingerprint(it.issuerKeyFingerprint) && validFingerprint(it.cameraKeyFingerprint),
                ) { "invalid Group source" }
            }
        }
        else -> throw IllegalArgumentException("unknown source")
    }

    /**
     * The object's key set must equal the given keys exactly; missing or extra keys both fail.
     */
    internal fun exact(element: JsonElement, vararg keys: String): JsonObject {
        val o = element as? JsonObject ?: throw IllegalArgumentException("not an object")
        require(o.keys == keys.toSet()) { "unexpected keys ${o.keys}" }
        return o
    }
    /**
     * The value must be a JSON string; numbers, booleans and null fail even when their text would
     * pass.
     */
    internal fun string(o: JsonObject, name: String): String =
        (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)

    /**
     * Quoted numbers are rejected, as is any literal with a decimal point or exponent, so 1.0 and
     * 1e3 fail even though their value is an integer.
     */
    internal fun long(o: JsonObject, name: String): Long {
        val v = o[name] as? JsonPrimitive ?: throw IllegalArgumentException(name)
        if (v.isString || v.content.contains('.') || v.content.contains('e') || v.content.contains('E')) {
            throw IllegalArgumentException(name)
        }
        // Allowed range is -MAX_SAFE through 2^53 - 1. Values that do not fit a Long become null
        // and fail.
        return v.longOrNull?.takeIf { it in -MAX_SAFE..<(1L shl 53) } ?: throw IllegalArgumentException(name)
    }

    /**
     * Outcome of building a context: Ready carries it with the epoch it was built at.
     */
    sealed interface NewContext {
        data class Ready(val context: CameraContext, val epoch: Long) : NewContext

        /**
         * Holds the cameras that could not get a source; this set may be empty.
         */
        data class Refused(val cameras: Set<String>) : NewContext
    }
}
