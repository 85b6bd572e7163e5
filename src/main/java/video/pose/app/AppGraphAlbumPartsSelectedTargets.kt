/*
 * Exposes AppGraph's selected targets, a map from String keys to saved settings, as a suspend
 * function.
 */
package video.pose.app

import video.pose.app.target.TargetSettings

internal class AppGraphAlbumPartsSelectedTargets(
    private val receiver: AppGraph,
) : suspend () -> Map<String, TargetSettings.SavedTarget> {
    override suspend operator fun invoke() = receiver.selectedTargets()
}
