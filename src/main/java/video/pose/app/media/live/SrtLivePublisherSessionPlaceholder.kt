package video.pose.app.media.live

/**
 * Declares no members, so its instances carry no state.
 */
public class SrtLivePublisherSessionPlaceholder
