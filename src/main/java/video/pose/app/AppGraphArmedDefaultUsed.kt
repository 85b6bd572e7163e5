/*
 * Exposes ArmedDefault.usedAsCamera as a suspend function taking a CoroutineScope, which passes
 * the mount's db and deviceId and returns the resulting Boolean.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.camera.ArmedDefault
import video.pose.app.media.originals.OriginalsMount

internal class AppGraphArmedDefaultUsed(
    private val mount: OriginalsMount,
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean = ArmedDefault.usedAsCamera(mount.db, mount.deviceId)
}
