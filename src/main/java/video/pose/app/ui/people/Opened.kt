package video.pose.app.ui.people

/** What the person view is showing: a peer or the local identity. [group] is null when
 *  no group applies. */
internal data class Opened(val group: String?, val id: String)
