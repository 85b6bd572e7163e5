package video.pose.app.control

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.v2link.RtmV2Link
import video.pose.core.command.RealtimeLink

/**
 * Owner of an RTM SDK instance: login, renewal, logout, release, and the realtime-link signal.
 */
interface OwnedRtmSdk {
    /**
     * As a StateFlow it always holds a current value, so a new collector gets the latest link
     * state at once.
     */
    val link: StateFlow<RealtimeLink>
    val messages: RtmV2Link
    val tokenExpiring: Flow<Long>

    /** Fence the instance dead. */
    fun fence()

    suspend fun logout()

    suspend fun login(
        appId: String,
        userId: String,
        token: String,
        admit: () -> Boolean,
    ): Boolean

    suspend fun release(): Boolean

    suspend fun renew(token: String, admit: () -> Boolean): Boolean

    suspend fun settleForRenewal()
}
