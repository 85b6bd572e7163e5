package video.pose.app.ui.album.player

/** Per-pair state slot. */
internal enum class PairSlot { Pane0, Pane1, Playback, Stepper, Lock }
