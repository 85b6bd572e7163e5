package video.pose.app.album

/**
 * Decides who DRIVES the dial. Pure: every device evaluates the same record
 * the same way.
 */
object SyncAuthority {

    /** After this long since the request, a presenter may take over the schedule. */
    const val TAKEOVER_MS = 8_000L

    /** After this long since the request, the lowest ready required participant may take over. */
    const val TAKEOVER_ANY_MS = 12_000L

    /**
     * A null or empty `by` falls back to the presenter flag. A set `by` matches only that account;
     * a null myAccount never matches it.
     */
    fun isCommander(sync: WatchSync?, presenter: Boolean, myAccount: String?): Boolean =
        sync?.by?.takeIf { it.isNotEmpty() }?.let { it == myAccount } ?: presenter

    /**
     * Whether this device schedules the pending [sync]: the commander always does;
     * otherwise a presenter after [TAKEOVER_MS], or - after [TAKEOVER_ANY_MS] - the
     * lowest-id required participant that is ready, if that is [selfId].
     */
    fun isScheduler(
        sync: WatchSync?,
        presenter: Boolean,
        myAccount: String?,
        participants: List<SyncParticipant> = emptyList(),
        serverNowMs: Long = 0L,
        selfId: String? = null,
    ): Boolean {
        if (sync == null) return presenter
        if (isCommander(sync, presenter, myAccount)) return true
        // With the default serverNowMs of 0, age is normally negative and neither takeover fires.
        val age = serverNowMs - sync.requestedAtMs
        if (presenter && age >= TAKEOVER_MS) return true
        if (selfId != null && age >= TAKEOVER_ANY_MS) {
            // minOrNull compares ids as strings. With no ready required participant it gives null,
            // which never equals a non-null selfId.
            return sync.required.filter { PresenterSync.isReady(sync, it, participants) }.minOrNull() == selfId
        }
        return false
    }

}
