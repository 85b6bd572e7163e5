package video.pose.app.ui

private class Entry {
    val eta = ProgressEta()
    /**
     * Stays null until a percentage is set.
     */
    var percent: Int? = null
}
