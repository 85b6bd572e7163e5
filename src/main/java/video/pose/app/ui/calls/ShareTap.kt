package video.pose.app.ui.calls

/** what a press on the screen share option leads to: stopping the share, our own picker, or the system's sheet */
internal enum class ShareTap {
	/**
	 * Ends the running screen share instead of opening either picker.
	 */
	STOP_SCREEN,
	PICKER,
	SHEET
}
