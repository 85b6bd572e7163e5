package video.pose.app.ui.media

// Recent search queries port.
internal interface MediaRecents {
    fun list(): List<String>
    /**
     * The prefs implementation moves a re-added query to the front instead of duplicating it.
     */
    fun add(q: String)
    fun remove(q: String)
    fun clear()
}
