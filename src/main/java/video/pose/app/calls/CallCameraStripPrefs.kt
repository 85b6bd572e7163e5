package video.pose.app.calls

interface CallCameraStripPrefs {
    /** Whether the strip is collapsed. */
    fun collapsed(): Boolean
    fun save(collapsed: Boolean)

    /** Where the strip sits. Defaults to the bottom-end corner. */
    fun corner(): String = "BOTTOM_END"
    /**
     * By default nothing is stored, so corner() keeps returning BOTTOM_END.
     */
    fun saveCorner(corner: String) = Unit

    /** Whether data saver is on; off by default. */
    fun dataSaver(): Boolean = false
    fun saveDataSaver(on: Boolean) = Unit
}
