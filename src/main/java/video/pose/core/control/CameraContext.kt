/*
 * Describes and validates the context a camera plane runs under: a session, a controlling device,
 * an optional group with its generation, and up to 128 targets, each with its authority source.
 * The constructor checks every field and sorts the targets, and parse rebuilds a context from JSON
 * through that same constructor, so parsed and built contexts obey the same rules. The canonical
 * string of the JSON form drives equality, hashing and toString.
 */
package video.pose.core.control

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import video.pose.core.crypto.CanonicalJson

/**
 * The context the camera plane rides on: the session, the controller, an
 * optional group with its generation, and the targets with their sources.
 *
 * Ids, the group and generation pairing, the target count (1 to 128),
 * uniqueness of camera ids and every target's source are validated at
 * construction. Targets are kept in the policy's target order.
 */
class CameraContext(
    val sessionId: String,
    val controllerDeviceId: String,
    val groupId: String?,
    val generation: Long?,
    targets: List<CameraTarget>,
) {
    /**
     * Sorting here makes toJson and canonical independent of input order, so two contexts whose
     * targets differ only in order are equal.
     */
    val targets: List<CameraTarget> = targets.sortedWith(CameraAuthorityPolicy.targetOrder)

    init {
        require(CameraAuthorityPolicy.validId(sessionId) &&
            CameraAuthorityPolicy.validId(controllerDeviceId)
        ) { "invalid camera context ids" }
        require(
            groupId == null && generation == null ||
                groupId != null && CameraAuthorityPolicy.validId(groupId) &&
                generation != null && generation in 1..<(1L shl 53),
        ) { "invalid camera context group" }
        require(targets.size in 1..128) { "invalid camera context target count" }
        // Duplicate ids collapse in the set, e.g. targets [a, a] give a set of size 1 against a
        // list of size 2, which fails.
        require(targets.map { it.cameraId }.toSet().size == targets.size) {
            "duplicate camera context target"
        }
        for (target in targets) {
            require(CameraAuthorityPolicy.validId(target.cameraId)) { "invalid camera id" }
            // The source must agree with the target. Self must name the controller itself, while
            // Paired and Group must name another camera. A Group source must also repeat this
            // context's group id and generation.
            when (val source = target.source) {
                AuthoritySource.Self ->
                    require(target.cameraId == controllerDeviceId) { "Self source names another camera" }

                is AuthoritySource.Paired ->
                    require(
                        target.cameraId != controllerDeviceId &&
                            CameraAuthorityPolicy.validId(source.exchangeId) &&
                            CameraAuthorityPolicy.validFingerprint(source.peerKeyFingerprint),
                    ) { "invalid Paired source" }

                is AuthoritySource.Group ->
                    require(
                        target.cameraId != controllerDeviceId &&
                            groupId != null && source.groupId == groupId &&
                            generation != null && source.generation == generation &&
                            CameraAuthorityPolicy.validFingerprint(source.issuerKeyFingerprint) &&
                            CameraAuthorityPolicy.validFingerprint(source.cameraKeyFingerprint),
                    ) { "invalid Group source" }
            }
        }
    }

    /**
     * Returns the first target with this camera id, or null when none has it. Ids are unique, so
     * at most one can match.
     */
    fun target(cameraId: String): CameraTarget? = targets.firstOrNull { it.cameraId == cameraId }

    fun toJson(): JsonObject =
        buildJsonObject {
            put("sessionId", sessionId)
            put("controllerDeviceId", controllerDeviceId)
            // A null groupId or generation is written as JSON null, which parse maps back to
            // Kotlin null.
            put("groupId", groupId)
            put("generation", generation)
            put(
                "targets",
                buildJsonArray {
                    for (target in targets) {
                        add(
                            buildJsonObject {
                                put("cameraId", target.cameraId)
                                put("source", CameraAuthorityPolicy.sourceJson(target.source))
                            },
                        )
                    }
                },
            )
        }

    fun canonical(): String = CanonicalJson.encode(toJson())

    /**
     * The canonical encoding is rebuilt on every call, so equals and hashCode cost a full
     * serialization each time.
     */
    override fun equals(other: Any?): Boolean = other is CameraContext && other.canonical() == canonical()

    override fun hashCode(): Int = canonical().hashCode()

    override fun toString(): String = "CameraContext(${canonical()})"

    companion object {
        fun parse(element: JsonElement): CameraContext {
            val o = CameraAuthorityPolicy.exact(
                element, "sessionId", "controllerDeviceId", "groupId", "generation", "targets",
            )
            // A targets value that is not a JSON array is rejected here, before any target is
            // read.
            val array = o.getValue("targets") as? JsonArray
                ?: throw IllegalArgumentException("targets")
            val targets =
                array.map { item ->
                    val t = CameraAuthorityPolicy.exact(item, "cameraId", "source")
                    CameraTarget(
                        CameraAuthorityPolicy.string(t, "cameraId"),
                        CameraAuthorityPolicy.parseSource(t.getValue("source")),
                    )
                }
            // Only an explicit JSON null yields Kotlin null. Any other value goes through string
            // or long, and then through the constructor's group checks.
            val group = o.getValue("groupId")
            val generation = o.getValue("generation")
            return CameraContext(
                CameraAuthorityPolicy.string(o, "sessionId"),
                CameraAuthorityPolicy.string(o, "controllerDeviceId"),
                if (group is JsonNull) null else CameraAuthorityPolicy.string(o, "groupId"),
                if (generation is JsonNull) null else CameraAuthorityPolicy.long(o, "generation"),
                targets,
            )
        }
    }
}
