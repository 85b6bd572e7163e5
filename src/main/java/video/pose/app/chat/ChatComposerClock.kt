package video.pose.app.chat

/**
 * Default wall-clock stamp for composer rows: the `System::currentTimeMillis`
 * reference named, milliseconds since epoch.
 */
object ChatComposerClock {
    /**
     * This clock can step backwards when the system time is changed, so stamps may repeat or fall
     * out of order.
     */
    operator fun invoke(): Long = System.currentTimeMillis()
}
