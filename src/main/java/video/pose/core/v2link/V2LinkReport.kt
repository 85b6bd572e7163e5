package video.pose.core.v2link

/**
 * Report surface for the v2-link classes: an event name plus string details.
 */
interface V2LinkReport {
    fun report(event: String, details: Map<String, String>)
    /**
     * Default reporter; it discards every event and detail map.
     */
    companion object { val NONE = object : V2LinkReport { override fun report(event: String, details: Map<String, String>) {} } }
}
