package video.pose.app.chat

import video.pose.app.account.AccountServerPrincipal

/** A dispatch task's privacy context — the principal it authenticates
 * as, the group it fills, and its disclosure generation. */
class ChatDispatchContext(
	val principal: AccountServerPrincipal,
	val group: String,
	val generation: Long,
	/** Admission check: true while the context is still admitted.
	 * Errors fail closed. */
	private val current: () -> Boolean = { false },
) {
	// Any Exception from the check counts as not admitted. The default check returns false, so a
	// context built without one is never admitted.
	internal fun admitted(): Boolean = try { current() } catch (_: Exception) { false }
}
