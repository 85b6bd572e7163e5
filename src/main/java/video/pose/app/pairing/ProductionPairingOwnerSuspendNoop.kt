/*
 * Suspending callable with no arguments that does nothing and returns Unit.
 */
package video.pose.app.pairing

internal class ProductionPairingOwnerSuspendNoop {
    suspend operator fun invoke() {
    }
}
