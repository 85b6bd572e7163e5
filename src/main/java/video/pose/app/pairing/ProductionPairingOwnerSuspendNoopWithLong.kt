/*
 * Suspending callable that takes a String and a Long, ignores both and does nothing.
 */
package video.pose.app.pairing

internal class ProductionPairingOwnerSuspendNoopWithLong {
    suspend operator fun invoke(text: String, number: Long) {
    }
}
