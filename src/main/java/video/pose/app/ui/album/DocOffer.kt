package video.pose.app.ui.album

/** Which offer to write a doc is shown; [NONE] shows none. */
internal enum class DocOffer { NONE, FAILED, LATER }
