package video.pose.app.camera

import video.pose.core.interval.CameraRecorderDriver

/**
 * All other driver calls go straight to the delegate.
 */
class AdmissionFencedRecorderDriver(
    private val delegate: CameraRecorderDriver,
    private val invalidateAdmission: () -> Unit,
) : CameraRecorderDriver by delegate {
    override fun emergencyStop() {
        // Admission is invalidated first; the delegate stops even if that throws.
        try {
            invalidateAdmission()
        } finally {
            // If this also throws, its exception replaces one from invalidateAdmission.
            delegate.emergencyStop()
        }
    }
}
