/*
 * Adapts owner.offerCurrent into a suspending String-to-Boolean function.
 */
package video.pose.app.pairing

private class ScannerOfferCurrentRef(
    private val owner: ProductionPairingOwner
) : suspend (String) -> Boolean {
    override suspend fun invoke(credential: String): Boolean =
        owner.offerCurrent(credential)
}
