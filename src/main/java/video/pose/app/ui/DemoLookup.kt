/*
 * Looks up a published demo entry by id in the list given at construction.
 */
package video.pose.app.ui

import video.pose.app.album.demos.DemoEntry

internal class DemoLookup(
    private val demoChoices: List<DemoEntry.Published>,
) : suspend (String) -> DemoEntry? {
    /**
     * The first matching id wins, and the result is null when nothing matches.
     */
    override suspend operator fun invoke(id: String): DemoEntry? =
        demoChoices.firstOrNull { demo -> demo.id == id }
}
