/*
 * Opens the production originals mount from the graph's app, config, directory sync, periodic
 * registration and upload setting, with timing steps recorded before and after the open. When an
 * identity must be created and no foreground token is held, which is checked under the foreground
 * lock, it returns null without opening or timing.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount
import video.pose.app.ui.media.MediaTiming

internal class OriginalsMountOpener(
    private val graph: AppGraph,
    private val createIdentity: Boolean,
    private val timing: MediaTiming,
) {
    suspend fun open(): OriginalsMount? {
        // A new identity is only created while something holds the foreground.
        if (createIdentity && synchronized(graph.foregroundLock) { graph.foregroundTokens.isEmpty() }) {
            return null
        }
        timing.step("mountOpenStart")
        // The end step is recorded only after openProduction returns, so a thrown exception skips
        // it.
        return OriginalsMount
            .openProduction(
                graph.app,
                graph.config,
                createIdentity,
                graph.directorySync,
                graph.registerPeriodic,
                wifiOrCharging = graph.appSettings.uploadWifiOrCharging,
            ).also {
                timing.step("mountOpenEnd")
            }
    }
}
