package video.pose.app.ui.debug

/** Imperative affordances the debug screen wires into. */
data class DebugActions(
    val simulateDisconnect: (() -> Unit)? = null,
    val simulateReconnect: (() -> Unit)? = null,
    val simulateLowStorage: ((Boolean) -> Unit)? = null,
    val lowStorageOn: Boolean = false,
    val logPairingUri: (() -> Unit)? = null,
    val pairingUri: String? = null,
    val copyLogs: (String) -> Unit,
)
