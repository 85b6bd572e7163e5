/*
 * Suspending callable that ignores its String argument and always returns false.
 */
package video.pose.app.pairing

internal class ProductionPairingOwnerSuspendFalse {
    suspend operator fun invoke(number: String): Boolean = false
}
