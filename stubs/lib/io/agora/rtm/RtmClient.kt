// Stand-in for the Agora RTM 2 SDK (io.agora.rtm), which no registry serves. Clients created in
// this process with the same app id reach each other: a login with a token connects the client,
// message channels deliver to every connected client subscribed with messages (the publisher
// included), user channels to the connected clients of the target user id. Results and events
// arrive on one SDK thread, as the real SDK calls back on its own thread.
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmChannelType
import io.agora.rtm.RtmConstants.RtmLinkState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class RtmClient private constructor(private val config: RtmConfig) {
    @Volatile private var state = RtmLinkState.IDLE
    @Volatile private var released = false
    private val subscriptions = ConcurrentHashMap<String, Boolean>()

    fun login(token: String, callback: ResultCallback<Void>) = sdk {
        when {
            released -> fail(callback, "login", "client released")
            state == RtmLinkState.CONNECTED -> callback.onSuccess(null)
            // Any non-blank token connects here without being checked, unlike the real SDK, which
            // verifies the token with Agora's servers before the client connects.
            token.isBlank() -> {
                move(RtmLinkState.FAILED, "invalid token")
                fail(callback, "login", "invalid token")
            }
            else -> {
                move(RtmLinkState.CONNECTING, "login")
                move(RtmLinkState.CONNECTED, "login success")
                callback.onSuccess(null)
            }
        }
    }

    fun renewToken(token: String, callback: ResultCallback<Void>) = sdk {
        // Renewal also accepts any non-blank token without checking it.
        if (state != RtmLinkState.CONNECTED || token.isBlank()) fail(callback, "renewToken", "not logged in or invalid token")
        else callback.onSuccess(null)
    }

    fun subscribe(channelName: String, options: SubscribeOptions, callback: ResultCallback<Void>) = sdk {
        if (state != RtmLinkState.CONNECTED) fail(callback, "subscribe", "not logged in")
        else {
            subscriptions[channelName] = options.withMessage
            callback.onSuccess(null)
        }
    }

    fun unsubscribe(channelName: String, callback: ResultCallback<Void>) = sdk {
        if (state != RtmLinkState.CONNECTED || subscriptions.remove(channelName) == null) {
            fail(callback, "unsubscribe", "not subscribed")
        } else callback.onSuccess(null)
    }

    fun publish(channelName: String, message: String, options: PublishOptions, callback: ResultCallback<Void>) = sdk {
        if (state != RtmLinkState.CONNECTED) return@sdk fail(callback, "publish", "not logged in")
        // Receivers are only clients created in this process, whereas the real SDK delivers
        // through Agora's servers to clients on any device.
        val receivers = clients.filter {
            it.state == RtmLinkState.CONNECTED && it.config.appId == config.appId &&
                when (options.channelType) {
                    RtmChannelType.USER -> it.config.userId == channelName
                    else -> it.subscriptions[channelName] == true
                }
        }
        if (options.channelType == RtmChannelType.USER && receivers.isEmpty()) {
            return@sdk fail(callback, "publish", "user offline")
        }
        callback.onSuccess(null)
        receivers.forEach {
            it.config.eventListener?.onMessageEvent(
                MessageEvent(options.channelType, channelName, config.userId, options.customType, RtmMessage(message))
            )
        }
    }

    fun logout(callback: ResultCallback<Void>) = sdk {
        subscriptions.clear()
        if (state != RtmLinkState.IDLE) move(RtmLinkState.IDLE, "logout")
        callback.onSuccess(null)
    }

    fun release(): Int {
        released = true
        state = RtmLinkState.IDLE
        subscriptions.clear()
        clients.remove(this)
        return 0
    }

    private fun move(next: RtmLinkState, reason: String) {
        val was = state
        state = next
        config.eventListener?.onLinkStateEvent(LinkStateEvent(next, was, reason, subscriptions.keys.toList()))
    }

    /**
     * Every failure here carries error code -1, while the real SDK reports a distinct code for
     * each kind of error.
     */
    private fun fail(callback: ResultCallback<Void>, operation: String, reason: String) =
        callback.onFailure(ErrorInfo(-1, reason, operation))

    private fun sdk(block: () -> Unit) {
        thread.execute(block)
    }

    companion object {
        private val clients = CopyOnWriteArrayList<RtmClient>()
        private val thread = Executors.newSingleThreadExecutor { Thread(it, "rtm-sdk").apply { isDaemon = true } }

        @JvmStatic
        fun create(config: RtmConfig): RtmClient {
            require(config.appId.isNotBlank() && config.userId.isNotBlank()) { "appId and userId are required" }
            return RtmClient(config).also { clients += it }
        }
    }
}
