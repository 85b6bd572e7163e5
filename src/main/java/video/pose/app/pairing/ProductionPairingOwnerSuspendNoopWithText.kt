/*
 * Suspending callable that takes one String, ignores it and returns Unit.
 */
package video.pose.app.pairing

internal class ProductionPairingOwnerSuspendNoopWithText {
    suspend operator fun invoke(text: String) {
    }
}
