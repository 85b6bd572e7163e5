package video.pose.app

import video.pose.app.chat.HttpChat
import video.pose.app.media.originals.OriginalsMount

/** Publishes the zone with the record's current credential; without one nothing is sent. */
internal class PublishLocaleAction(private val mount: OriginalsMount, private val graph: AppGraph) {
    suspend operator fun invoke(first: String, zone: String): Boolean {
        // The credential is read once, so the chat's provider keeps returning that same value.
        val credential = mount.record.credential ?: return false
        return HttpChat(graph.config.originalsEndpoint, { credential }).publishLocale(zone)
    }
}
