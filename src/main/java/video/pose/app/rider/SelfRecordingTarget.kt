package video.pose.app.rider

import video.pose.app.AppGraph
import video.pose.app.ui.t

/** This phone as a rider target, available while its own recording pipeline is open. */
class SelfRecordingTarget(
    val deviceId: String,
    /** Whether the owned recording pipeline is still open. */
    private val available: () -> Boolean,
) {
    /** This phone as a camera candidate, or null while it is unavailable. */
    fun candidate(): RiderControl.Camera? =
        if (available()) RiderControl.Camera(id = deviceId, name = LABEL, acceptsFrustum = true) else null

    /** Builds this target from the app graph and holds its display name. */
    companion object {
        /**
         * Returns null unless the control bindings, their camera and the mount all exist.
         */
        fun from(graph: AppGraph): SelfRecordingTarget? {
            val bindings = graph.existingControlBindings() ?: return null
            val controller = bindings.existingCamera() ?: return null
            val owned   = graph.existingMount() ?: return null
            // Availability is re-read on every candidate() call rather than captured here.
            return SelfRecordingTarget(owned.deviceId) {
                !bindings.state.isClosed && !controller.isClosed
            }
        }

        val LABEL: String get() = t("This phone", "本机")
    }

    /**
     * A null target never matches.
     */
    fun covers(target: String?): Boolean = target != null && target == deviceId

    /**
     * An empty set gives false, so having no targets never counts as self-only.
     */
    fun isEveryTargetSelf(targets: Set<String>): Boolean = targets.isNotEmpty() && targets.all(::covers)
}
