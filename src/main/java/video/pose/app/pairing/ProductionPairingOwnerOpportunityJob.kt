package video.pose.app.pairing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Executa um único passo de membership. Falhas (inclusive timeout) são
 *  absorvidas; CancellationException ordinária é re-lançada (cooperativa). */
internal class ProductionPairingOwnerOpportunityJob(private val owner: ProductionPairingOwner) {
    suspend operator fun CoroutineScope.invoke() {
        // TimeoutCancellationException is a CancellationException, so it must be excluded
        // explicitly or timeouts would escape.
        try {
            owner.membershipStep()
        } catch (failure: Exception) {
            // CancellationException ordinária propaga; a exceção de timeout
            // é tratada como falha comum e absorvida.
            if (failure is CancellationException && failure !is TimeoutCancellationException) {
                throw failure
            }
            // Rethrows if this coroutine itself was cancelled, so an absorbed failure cannot hide
            // cancellation.
            currentCoroutineContext().ensureActive()
        }
    }
}
