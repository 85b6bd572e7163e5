/*
 * Fixed string reason codes, each with a distinct value, that can fill the reason of a Refused
 * result.
 */
package video.pose.app.album

object SavedComparisonReasons {
    /**
     * Callers see the string value, not the constant name, so renaming a constant does not change
     * its code.
     */
    const val PAUSED = "paused_draft"
    const val MISSING = "missing"
    const val DELETED = "deleted_requires_restore"
    const val CROSS_PRINCIPAL = "cross_principal"
    const val ID_COLLISION = "identity_collision"
    const val INVALIDATOR_REQUIRED = "identity_invalidator_required"
    const val INVALID_DESCRIPTOR = "invalid_descriptor"
    const val DESCRIPTOR_TOO_LARGE = "descriptor_too_large"
    const val INVALID_TITLE = "invalid_title"
    const val OUTBOX_BUSY = "outbox_busy"
    const val STALE_REVISION = "stale_revision"
    const val NOT_BOUND = "not_bound"
}
