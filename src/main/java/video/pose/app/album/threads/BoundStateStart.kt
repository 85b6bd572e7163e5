package video.pose.app.album.threads

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The per-handle engine body: while the handle has subscribers, registers it in `open`,
 *  drops its stale `opened` entries and publishes [RoomVideoComments.stateFlow] into it
 *  under the handle's lock. */
internal suspend fun RoomVideoComments.boundStateStart(state: RoomVideoComments.BoundState) {
    // collectLatest cancels the running publish loop whenever activity flips, so an inactive
    // handle stops publishing.
    state.mutable.subscriptionCount.map { it > 0 }.distinctUntilChanged().collectLatest { active ->
        if (active && state.valid) {
            open[state.sk] = state.key to state.scope
            // Entries prefixed with this handle's sk and '#' are dropped as stale on each reopen.
            opened.keys.removeAll { it.startsWith("${state.sk}#") }
            // Ask the flow to re-derive now, so the first deliverable reflects the current state.
            poke()
            stateFlow(state.key, state.scope, state.p)
                .collect {
                    synchronized(state.lock) {
                        // Re-check the principal under the lock, at publish time.
                        if (state.valid && currentPrincipal() == state.p) {
                            // beforePublish runs under the lock, immediately ahead of the value
                            // change.
                            beforePublish()
                            state.mutable.value = it
                        }
                    }
                }
        } else {
            // The last subscriber left, so this handle is no longer open.
            open.remove(state.sk)
        }
    }
}
