package video.pose.core.camera

import video.pose.core.resource.ResourceSnapshot

/** Reports the platform's current resource readings. */
interface ResourceSource {
    /**
     * Nullable, so callers must cope with no reading being available.
     */
    fun snapshot(): ResourceSnapshot?
}
