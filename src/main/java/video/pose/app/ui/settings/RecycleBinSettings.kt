package video.pose.app.ui.settings

/** Recycle bin entry. */
class RecycleBinSettings(val count: Int, val onOpen: () -> Unit)
