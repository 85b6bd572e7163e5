/*
 * Either a page of channels with a nullable next value, or one of four outcomes that carry no
 * data.
 */
package video.pose.app.chat

sealed interface PublicChannelsAnswer {
    data class Page(val channels: List<PublicChannel>, val next: String?) : PublicChannelsAnswer

    data object RateLimited : PublicChannelsAnswer
    data object NeedNetwork : PublicChannelsAnswer
    data object NeedAccount : PublicChannelsAnswer
    data object Unavailable : PublicChannelsAnswer
}
