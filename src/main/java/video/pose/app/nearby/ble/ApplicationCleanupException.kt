package video.pose.app.nearby.ble

import java.io.IOException
import video.pose.core.transfer.ControlLink

/**
 * Failure of a BLE acquisition, carrying the affected link and the cleanup
 * result observed for it.
 */
class ApplicationCleanupException(
    val link: ControlLink,
    val cleanupResult: ApplicationCleanupResult,
    cause: Throwable,
) :
    IOException(
        "BLE acquisition failed (${cleanupResult.ownership})",
        cause,
    )
