package video.pose.app

import video.pose.app.account.PhoneReset

/** Gathers the facts for a phone reset. */
class PhoneResetFacts(private val graph: AppGraph) {
    /**
     * Delegates to the logout facts; nothing reset-specific is gathered here.
     */
    suspend operator fun invoke(): PhoneReset.Facts = graph.logoutFacts()
}
