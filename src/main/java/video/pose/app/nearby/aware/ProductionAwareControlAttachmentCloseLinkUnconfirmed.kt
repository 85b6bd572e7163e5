/*
 * Closes the link and reports cleanup as unconfirmed.
 */
package video.pose.app.nearby.aware

import video.pose.app.nearby.ble.ApplicationCleanupResult
import video.pose.core.transfer.ControlLink

private suspend fun closeLinkUnconfirmed(link: ControlLink): ApplicationCleanupResult {
    link.close()
    return ApplicationCleanupResult.unconfirmed()
}
