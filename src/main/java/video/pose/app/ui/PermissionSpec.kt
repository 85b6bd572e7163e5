package video.pose.app.ui

/**
 * Specs with required = false may stay missing; see PermissionState.missingRequired.
 */
data class PermissionSpec(
    val permission: String,
    /** Why the app wants this, shown to the user. */
    val why: String,
    /** Whether this permission is required rather than optional. */
    val required: Boolean,
)
