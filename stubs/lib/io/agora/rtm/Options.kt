// Stand-in for the Agora RTM 2 SDK (io.agora.rtm): configuration, options, events and callbacks,
// only the members video.pose.app calls.
package io.agora.rtm

class RtmLogConfig {
    var level = RtmConstants.RtmLogLevel.INFO
        private set

    /**
     * The level is only stored: nothing in this stub writes a log, whereas the real SDK uses its
     * log config to decide what goes into its log file.
     */
    fun setLevel(level: RtmConstants.RtmLogLevel) {
        this.level = level
    }
}

class RtmConfig private constructor(
    val appId: String,
    val userId: String,
    val eventListener: RtmEventListener?,
    val logConfig: RtmLogConfig?,
) {
    class Builder(private val appId: String, private val userId: String) {
        private var listener: RtmEventListener? = null
        private var log: RtmLogConfig? = null

        fun eventListener(listener: RtmEventListener) = apply { this.listener = listener }

        fun logConfig(config: RtmLogConfig) = apply { log = config }

        fun build() = RtmConfig(appId, userId, listener, log)
    }
}

class SubscribeOptions {
    var withMessage = true
        private set

    fun setWithMessage(on: Boolean) {
        withMessage = on
    }
}

class PublishOptions {
    var channelType = RtmConstants.RtmChannelType.MESSAGE
        private set
    var customType = ""
        private set

    fun setChannelType(type: RtmConstants.RtmChannelType) {
        channelType = type
    }

    fun setCustomType(type: String) {
        customType = type
    }
}

class RtmMessage(val data: Any?)

class MessageEvent(
    val channelType: RtmConstants.RtmChannelType?,
    val channelName: String,
    val publisherId: String,
    val customType: String?,
    val message: RtmMessage?,
)

class LinkStateEvent(
    val currentState: RtmConstants.RtmLinkState,
    val previousState: RtmConstants.RtmLinkState,
    val reason: String?,
    val affectedChannels: List<String>,
)

interface RtmEventListener {
    fun onLinkStateEvent(event: LinkStateEvent) {}

    fun onMessageEvent(event: MessageEvent) {}

    fun onTokenPrivilegeWillExpire(channelName: String?) {}
}

class ErrorInfo(val errorCode: Int, val reason: String, val operation: String) {
    override fun toString() = "$operation failed ($errorCode): $reason"
}

interface ResultCallback<T> {
    fun onSuccess(responseInfo: T?)

    fun onFailure(errorInfo: ErrorInfo?)
}
