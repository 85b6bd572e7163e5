/*
 * Stores a camera context for a session once, as one binding row per target. Every row carries the
 * same canonical context JSON. Later attempts are compared against the first stored row by
 * canonical form. Only the context's own controller may freeze it.
 */
package video.pose.app.control

import kotlinx.serialization.json.Json

import video.pose.core.control.CameraAuthorityPolicy
import video.pose.core.control.CameraContext

/**
 * Freezes the session's context. An already stored binding yields a
 * duplicate or a conflict; otherwise one binding per target is written.
 */
internal suspend fun CameraAuthority.freezeWithBindings(context: CameraContext): CameraAuthority.Freeze {
    // Throws IllegalArgumentException when the context names a controller other than this
    // authority's owner.
    require(context.controllerDeviceId == owner) { "another controller" }
    val existing = dao.bindings(owner, context.sessionId)
    if (existing.isNotEmpty()) {
        val frozen =
            CameraContext.parse(
                Json.parseToJsonElement(existing.first().contextJson),
            )
        // Parsing only the first row is enough, because every row written below holds the
        // identical contextJson.
        return if (frozen.canonical() == context.canonical()) {
            CameraAuthority.Freeze.Duplicate(frozen)
        } else {
            CameraAuthority.Freeze.Conflict(frozen)
        }
    }
    val canonical = context.canonical()
    // One timestamp is shared by all rows of the batch.
    val now = clock()
    // An empty target list maps to an empty batch, so a later freeze of the session finds no
    // binding and writes again.
    dao.insertBindings(
        context.targets.map { target ->
            ControlAuthorityBindingRow(
                owner = owner,
                sessionId = context.sessionId,
                cameraId = target.cameraId,
                controllerDeviceId = context.controllerDeviceId,
                groupId = context.groupId,
                generation = context.generation,
                sourceJson = CameraAuthorityPolicy.canonicalSource(target.source),
                contextJson = canonical,
                createdAtMs = now,
            )
        },
    )
    return CameraAuthority.Freeze.Frozen(context)
}
