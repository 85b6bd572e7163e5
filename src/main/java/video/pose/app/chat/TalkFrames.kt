package video.pose.app.chat

/**
 * Contract that takes a Boolean step callback on start until stop; devicePaced defaults false.
 */
interface TalkFrames {
    val devicePaced: Boolean get() = false
    fun start(step: () -> Boolean)
    fun stop()
}
