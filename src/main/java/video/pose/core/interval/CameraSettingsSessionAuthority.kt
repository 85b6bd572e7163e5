/*
 * Decides, while suspending, whether a settings command from a delivery has an authorized issuer.
 * UNAVAILABLE always returns null.
 */
package video.pose.core.interval

interface CameraSettingsSessionAuthority {
    suspend fun authorize(command: SetCameraSettings, delivery: AuthenticatedDelivery): AuthorizedIssuer?

    companion object {
        val UNAVAILABLE = object : CameraSettingsSessionAuthority {
            override suspend fun authorize(command: SetCameraSettings, delivery: AuthenticatedDelivery) = null
        }
    }
}
