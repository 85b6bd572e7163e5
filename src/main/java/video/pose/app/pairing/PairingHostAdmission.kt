package video.pose.app.pairing

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.pairing.PairingV2Qr

/**
 * Inspectable host admission slot. Replacement and admission share one mutex.
 */
class PairingHostAdmission {
    private val mutex = Mutex()
    @Volatile private var current: PairingV2Qr? = null

    /**
     * Lock-free read; the offer may be replaced before the caller acts on it.
     */
    fun snapshot(): PairingV2Qr? = current

    /** Replace the current offer under the admission mutex. */
    suspend fun replace(qr: PairingV2Qr?) {
        mutex.withLock {
            current = qr
        }
    }

    /** Run [action] under the mutex with whether [expected] is still the current offer. */
    suspend fun <T> commit(expected: PairingV2Qr, action: suspend (Boolean) -> T): T = mutex.withLock {
        // Offers match by URI, not identity; with no current offer the action gets false.
        action(current?.toUri() == expected.toUri())
    }

    /**
     * Run [current] and then [action] with its result as one host-admission step
     * under the mutex.
     */
    suspend fun <T> commitOffered(
        current: suspend () -> Boolean = { true },
        action: suspend (Boolean) -> T,
    ): T = mutex.withLock {
        // This current is the parameter, not the field, and it runs inside the lock.
        action(current())
    }

}
