package video.pose.app.ui

/** What the permission collection knows, and the one way to ask for it. */
class PermissionState(
    val specs: List<PermissionSpec>,
    val missing: List<PermissionSpec>,
    /** Whether the permissions have already been requested. */
    val asked: Boolean,
    val request: () -> Unit,
) {
    /**
     * Also true when specs is empty, since then nothing is missing.
     */
    val allGranted: Boolean get() = missing.isEmpty()
    /**
     * Missing optional permissions are left out here.
     */
    val missingRequired: List<PermissionSpec> get() = missing.filter { it.required }
}
