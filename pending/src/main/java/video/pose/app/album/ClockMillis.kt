package video.pose.app.album

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function-valued clock that reads System.currentTimeMillis afresh on every call.
 */
internal object ClockMillis : FunctionReferenceImpl(0, System::class, "currentTimeMillis", "currentTimeMillis()J", 0), () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
