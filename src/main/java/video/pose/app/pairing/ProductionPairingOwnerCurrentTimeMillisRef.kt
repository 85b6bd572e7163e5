/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package video.pose.app.pairing

internal object ProductionPairingOwnerCurrentTimeMillisRef : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
