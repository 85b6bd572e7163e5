package video.pose.core.command

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The client-side realtime channel: login, channel subscriptions, publishing of [CommandHint]s
 * and the link state as a [StateFlow].
 */
interface RealtimeChannel {
    suspend fun login(appId: String, userId: String, token: String): Boolean

    /** Hands the channel a fresh token. */
    suspend fun renew(token: String): Boolean
    suspend fun subscribe(channels: Set<String>)
    suspend fun unsubscribe(channels: Set<String>)

    /** Publish [hint] to [channel]. */
    suspend fun publish(channel: String, hint: CommandHint): Boolean

    /** Publish a plain state text to [channel]; not supported by default. */
    suspend fun publishState(channel: String, text: String): Boolean = false

    suspend fun logout()
    val link: StateFlow<RealtimeLink>

    /** Emits when the current token nears expiry. Empty flow = no expiries are announced. */
    val tokenExpiring: Flow<Long> get() = emptyFlow()

    companion object {
        /** Default with no realtime engine: the link stays idle and every call is a no-op. */
        val NONE: RealtimeChannel = object : RealtimeChannel {
            // Never written, so link stays IDLE for the life of this object.
            private val idle = MutableStateFlow(RealtimeLink.IDLE)
            override val link: StateFlow<RealtimeLink> = idle.asStateFlow()
            // Login, renew and publish report false, so the channel never becomes usable.
            override suspend fun login(appId: String, userId: String, token: String) = false
            override suspend fun renew(token: String) = false
            // Subscription changes and logout do nothing, so repeated calls change no state.
            override suspend fun subscribe(channels: Set<String>) {}
            override suspend fun unsubscribe(channels: Set<String>) {}
            override suspend fun publish(channel: String, hint: CommandHint) = false
            // publishState and tokenExpiring keep their defaults: false and an empty flow.
            override suspend fun logout() {}
        }
    }
}
