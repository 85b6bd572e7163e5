package video.pose.app.chat

/**
 * What a message is being carried into a picked chat as.
 */
internal sealed interface ForwardSource {
    /** A text message. */
    data class Text(val text: String) : ForwardSource

    /** A picture. */
    data class Picture(val picture: ChatComposer.PreparedPicture) : ForwardSource

    /** A run, with an optional caption and thumbnail. */
    data class Run(
        val run: ChatEnvelope.Run,
        val caption: String?,
        val thumb: ChatComposer.PreparedPicture?,
    ) : ForwardSource

    /** A link, with an optional caption and cover. */
    data class Link(
        val link: ChatEnvelope.Link,
        val caption: String?,
        val cover: ChatComposer.PreparedPicture?,
    ) : ForwardSource
}
