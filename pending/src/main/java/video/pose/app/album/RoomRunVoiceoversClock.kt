package video.pose.app.album

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wall-clock milliseconds, not monotonic, so successive readings can go backward.
 */
internal object RoomRunVoiceoversClock : FunctionReferenceImpl(
    0,
    System::class.java,
    "currentTimeMillis",
    "currentTimeMillis()J",
    0,
), () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
