/*
 * Second no-argument suspending callable whose empty body has no effect.
 */
package video.pose.app.pairing

internal class ProductionPairingOwnerSuspendNoopAlt {
    suspend operator fun invoke() {
    }
}
