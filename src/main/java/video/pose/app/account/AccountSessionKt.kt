@file:JvmName("AccountSessionKt")

package video.pose.app.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

private const val SIGNED_OUT: String = "signed_out"

/**
 * Waits for a non-blank credential, refreshes once and records the hint.
 * While the state is still [AccountState.Unknown], waits for the network to
 * drop and come back, then refreshes again if the state has not resolved.
 */
suspend fun AccountSession.refreshOnceEnrolled(
    credential: Flow<String?>,
    network: Flow<Boolean>,
) {
    // Null and blank values are skipped; this suspends until a non-blank one arrives.
    credential.first { !it.isNullOrBlank() }

    refresh()
    recordHintIfNeeded()

    while (state.value == AccountState.Unknown) {
        // A drop must come first; otherwise an online network would return at once and refresh
        // repeatedly.
        network.first { !it }
        network.first { it }

        if (state.value != AccountState.Unknown) {
            return
        }
        // Network is back but state hasn't resolved: fetch.
        refresh()
    }
}
