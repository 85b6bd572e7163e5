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

/** What a tap on the share button does. */
internal fun shareTap(presenting: Boolean, sharingScreen: Boolean, screenOn: Boolean): ShareTap = when {
    // An ongoing screen share takes precedence over everything else. The picker opens directly
    // only when nothing is presented and no screen option exists.
    sharingScreen -> ShareTap.STOP_SCREEN
    !presenting && !screenOn -> ShareTap.PICKER
    else -> ShareTap.SHEET
}
