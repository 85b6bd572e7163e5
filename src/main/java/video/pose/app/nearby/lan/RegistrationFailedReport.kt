/*
 * Under the refresh gate, releases the failed registration listener and logs the error code with
 * whether anything was freed.
 */
package video.pose.app.nearby.lan

import android.net.nsd.NsdManager.RegistrationListener
import kotlinx.coroutines.sync.withLock

internal class RegistrationFailedReport(
    private val link: LanLink,
    private val errorCode: Int,
    private val failedRegistration: RegistrationListener,
) {
    suspend fun run() {
        link.refreshGate.withLock {
            val freed = link.registration.failed(failedRegistration)
            link.report("event=lan registration failed code=$errorCode freed=$freed")
        }
    }
}
