package video.pose.app.ui.album

/** ← → 是否可点、点了做什么。 */
class MarkNav(val hasPrev: Boolean, val hasNext: Boolean, val onPrev: () -> Unit, val onNext: () -> Unit)
