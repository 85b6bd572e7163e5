package video.pose.app.ui.album.player

/** One action row in the compare `⋮` menu's share submenu. */
class CompareShareAction(val row: CompareShareRow, val enabled: Boolean, val run: () -> Unit)
