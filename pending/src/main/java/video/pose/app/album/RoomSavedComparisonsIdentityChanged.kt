package video.pose.app.album

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RoomSavedComparisonsIdentityChanged(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    RoomSavedComparisons::class.java,
    "accountIdentityChanged",
    "accountIdentityChanged()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as RoomSavedComparisons).accountIdentityChanged()
    }
}
