/*
 * Each emitted Long reloads favorites on the model, and the value itself is ignored.
 */
package video.pose.app.ui.album

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.ui.media.MediaSearchModel

private class FavoritesRefreshCollector(
    private val model: MediaSearchModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.refreshFavorites()
    }
}
