/*
 * Casts the receiver to RoomSavedComparisons and reports an account identity change to it; any
 * other receiver type throws a ClassCastException.
 */
package video.pose.app.album

internal class RoomSavedComparisonsIdentityChanged(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as RoomSavedComparisons).accountIdentityChanged()
    }
}
