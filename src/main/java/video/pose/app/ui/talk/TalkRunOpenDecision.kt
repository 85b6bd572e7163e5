package video.pose.app.ui.talk

/**
 * What a call-run bubble CAN do, separated from how it is shown.
 *
 * @property openableLocally Our own record exists on this device.
 * @property joinable The run can be joined.
 * @property deleted The message was deleted.
 * @property unavailable Neither deleted nor openable: reported as unavailable.
 */
data class TalkRunOpenDecision(val openableLocally: Boolean, val joinable: Boolean, val deleted: Boolean, val unavailable: Boolean = false) {
	/**
	 * The deleted flag does not change this: a deleted run stays tappable when openable locally or
	 * joinable.
	 */
	val tappable get() = openableLocally || joinable

	/** What to label the button. */
	val showsOpen get() = openableLocally || joinable
}
