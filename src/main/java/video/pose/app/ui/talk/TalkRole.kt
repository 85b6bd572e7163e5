package video.pose.app.ui.talk

/**
 * How deep a conversation's trust goes: a real account or a one-off invite.
 */
enum class TalkRole(val wire: String) {
	/**
	 * Each wire value reads back as its own entry through of().
	 */
	ACCOUNT("account"), INVITED("invited");

	companion object {
		/** "account" and "member" read as [ACCOUNT]; absent or unknown wire value reads as [INVITED]. */
		fun of(wire: String?): TalkRole =
			if (wire == "account" || wire == "member") ACCOUNT else INVITED
	}
}
